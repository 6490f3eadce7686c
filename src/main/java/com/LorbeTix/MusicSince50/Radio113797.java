/*
 * Shows a list of radio and audio tracks and keeps a control bar (play, pause, stop, title,
 * elapsed time) in step with a separately running playback service. onCreate builds the playlist
 * directly from resource arrays, or for an expandable list asks a playlist manager service to load
 * it from disk; PlaylistManagerReceiver then takes the manager's playlist, pushes it into the
 * playback service and redraws the RecyclerView. Taps, option items and context menu items become
 * intents or direct calls on the bound AudioService, while AudioServiceReceiver turns the
 * service's local broadcasts into title, time, button and blinking updates. The service binding
 * and all three receivers are set up in onStart and torn down in onStop, so audioService-driven UI
 * updates only happen between those calls. Track details come from a two-dialog flow: a progress
 * dialog starts a background info task whose callback fills the trackInfo fields and then opens
 * the details dialog.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the click and adapter listener interfaces so the PlaylistAdapter can report row taps
 * and long-press menu creation back to this activity, which owns the playlist and the service
 * references.
 */
public class Radio113797
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //
    // Private constants
    //
    // Intent extras
    private static final String EXTRA_TRACK_INDEX = "com.LorbeTix.MusicSince50.extra.TRACK_INDEX";
    /**
     * Every intent built in this class that carries this extra puts the value 3, the same value
     * written to audioService.playerType.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.LorbeTix.MusicSince50.extra.PLAYER_TYPE";
    // Instance state
    private static final String ISI_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String ISI_LAST_BAD7_HTML = "LastBad7Html";
    private static final String ISI_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String ISI_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String ISI_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String ISI_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String ISI_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String ISI_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ISI_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String ISI_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String ISI_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String ISI_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String ISI_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String ISI_STATUS_TEXT = "StatusText";

    /**
     * Context menu group ids: each menu item's item id is the playlist position and its group id
     * selects the action in onContextItemSelected. They must not clash with the permission codes 1
     * to 3 or the literal share group 4, which share the same switch.
     */
    private static final int CMAI_GROUP_TRACK_INFO = 6;
    private static final int CMAI_DOWNLOAD_FOR_PLAYING_OFFLINE = 11;
    private static final int CMAI_DOWNLOAD_FOR_OFFLINE = 12;
    private static final int CMAI_DELETE_FROM_CACHE = 13;
    private static final int CMAI_PLAY_FROM_CACHE = 14;
    private static final int CMAI_PLAY_FROM_NETWORK = 15;
    private static final int CMAI_PAUSE_FROM_CACHE = 16;
    private static final int CMAI_STOP_FROM_CACHE = 17;
    private static final int CMAI_REMOVE_FROM_PLAYLIST = 18;
    private static final int CMAI_FORCE_REDOWNLOAD = 19;
    // Permissions
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //
    // Private variables
    //
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not yet set; onCreate replaces it with the theme index from ColorHelper, which is
     * later passed to ColorHelper.getAppName for the share fallback text.
     */
    int stationIconRes = -1;
    // If not -1, this is a request to set a ringtone/notification sound/alarm, waiting for permission
    private int pendingPermissionType = -1;
    /**
     * List position of the track waiting for a permission; reset to -1 together with
     * pendingPermissionType whenever the request finishes, is refused or is cancelled.
     */
    private int pendingPermissionPosition = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast is kept and reused by showToast so a new message replaces the one on screen rather
     * than queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for the control bar icons and text; applyToolbarColors overwrites these defaults from
     * the toolbar theme or the palette swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService is called, so a second onStart while the connection
     * is still pending does not bind again; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All three start false, so onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries and onContextItemSelected ignores those groups unless the flags are switched on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread; used to
     * move dialog work out of task callbacks and out of onPrepareDialog.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track position requested by the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever runs first with both a playlist and a service, onServiceConnected or refreshList,
     * consumes it and sets it back to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Needs audioService assigned just above; with it still null, updateNowPlaying returns
            // without doing anything.
            updateNowPlaying();

            // A paused service playing this playlist is shown by blinking the elapsed time.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            // Nothing to reconcile until a playlist exists; refreshList repeats the auto-play step
            // if the playlist arrives later.
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    // When the service already has this playlist, the activity adopts the
                    // service's instance and hands it to the adapter, so rows show the service's
                    // current metadata and state.
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        // Take the service's playlist to make sure we have the current metadata
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    // Our playlist is not set up in the audio service
                    audioService.setPlaylist(playlist);
                    // After installing this playlist, autoplay is switched off in the service so
                    // that only the checks below decide whether playback starts.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play only if the service is stopped, or paused on a different playlist.
                // Example: paused on another station's list gives true; paused on this list gives
                // false, so reopening the screen does not restart a track the user paused.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins over the start-of-list default; both
                // flags are cleared even when playback is not allowed, so the request is not
                // retried later.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart)
                {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through a reference field; cacheBound mirrors
            // serviceBound for this connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio113797_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // metadataHolder is dropped along with the cache connection.
            metadataHolder = null;
        }
    };
    /**
     * Each tick toggles the elapsed-time view; startBlinking and stopBlinking drive it from the
     * Paused and Playing/Stopped states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view may not have been looked up yet; ticks before that do nothing.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar (when present) and the time text, and
     * reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
     * own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int pos;

            // Runs after onDestroy clears audioService are ignored.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                pos = audioService.getPosition();
                // A position of -1 means the service has none, so the text shows "0:00" instead of
                // a formatted time.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // Without a seek bar only the time text is updated, and the view itself is used to
                // schedule the next run.
                pos = audioService.getPosition();
                if (pos != -1)
                {
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Text shown in the track-info dialog; filled by showTrackInfo or the TrackInfoCallback, saved
     * in onSaveInstanceState and restored in onCreate. Empty or null artist, album, year,
     * Shoutcast and description sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Root of the inflated track-info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    private String statusText;
    /**
     * Vertical scroll offset of the details dialog; set to 0 for each new result and restored by a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown, saved
     * as a Parcelable so the fetch restarts after recreation, and cleared once a result or
     * cancellation arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Task to get track metadata in the background
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last stream whose info request failed with error code -3 or -1; isNewHtml
     * compares against it so that stream is not requested again. Volatile so a write from the task
     * callback is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list can be expanded by the playlist manager, as decided by
     * Playlist.isExpandable from the track type and file arrays; when true, onStop saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from the notification; tells onServiceConnected or
     * refreshList to start track 0 once.
     */
    private boolean autoPlayOnStart;
    /**
     * True while the details dialog should be on screen; its buttons and cancel clear it, so a
     * recreated activity knows whether to reopen it.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when a configuration-change instance is retained, cleared again in onPause.
     */
    private boolean retainingInstance;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private MetadataLoader metadataHolder;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when the menu has none or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before refreshMenuItem existed;
     * onCreateOptionsMenu expands the item once it is available.
     */
    private boolean progressRefreshPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds "radio_event" by lower-casing "Radio" and appending "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent screens, read from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" key to decide whether the parent
        // screen is reachable.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Inflates the shared audio layout; the radio-specific controls are swapped into its
        // music_controls stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio113797_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113797_activity_title);

        // The controls stub is given the radio layout and inflated here. NO_ID keeps the inflated
        // root's own id from its layout; if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons exist only after the stub above is inflated, so these lookups must come
        // after it; each button found gets this activity as its click listener.
        if ((playButton == null) && (findViewById(R.id.play) != null))
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if ((pauseButton == null) && (findViewById(R.id.pause) != null))
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if ((stopButton == null) && (findViewById(R.id.stop) != null))
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout is expected to contain the recycler; a fixed-size recycler skips re-measuring
        // itself when adapter content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once; a recreated instance starts at -1 again and recomputes it.
        if (stationIconRes == -1)
            stationIconRes = ColorHelper.getThemeIndex(this);

        // True if the track info dialog is showing or track info is still being fetched
        boolean trackInfoPending = false;
        // Restores the dialog, fetch, status and menu state saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(ISI_SHOWING_TRACK_INFO);
            // A showing dialog or a restored pendingTrackItem marks track info as pending, which
            // changes the max age passed to loadPlaylist below.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(ISI_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(ISI_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(ISI_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ISI_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ISI_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ISI_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ISI_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ISI_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ISI_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(ISI_STATUS_TEXT);
            // Puts the restored status text back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            // Restored before onCreateOptionsMenu runs, so the refresh progress can be shown as
            // soon as the item exists.
            progressRefreshPending = savedInstanceState.getBoolean(ISI_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(ISI_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(ISI_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play track is read only on a fresh launch, so a rotation does not play it
            // again.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: first launch from the launcher gives true; launch from the notification or any
        // recreation gives false.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, the list is either loaded from disk
        // (expandable) or built right away from the resource arrays.
        if (!Radio113797_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113797_track_types, R.array.Radio113797_track_files);
            if (playlistExpandable)
            {
                // Max age is 0 when the track-info dialog is showing or pending, and otherwise
                // TimeUnit.DAYS.toMillis(1) = 86,400,000 ms; the loaded result arrives later
                // through PlaylistManagerReceiver.
                needRefreshAction = true;
                // Load the expanded list from disk
                loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : TimeUnit.DAYS.toMillis(1));
            }
            else
            {
                // Builds the fixed playlist from the file, title, description and type arrays,
                // with repeat off, the saved shuffle order and the class name as id; that id is
                // also used for the expanded playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio113797/radio_playlist_24";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio113797_track_files,
                    R.array.Radio113797_track_titles, R.array.Radio113797_track_descriptions,
                    R.array.Radio113797_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.playbackOrder = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Creates the adapter and may start auto-play if the service is already bound.
                refreshList();
            }
        }
        else
        {
            // Still loading
            if (savedInstanceState == null)
            {
                // Only a fresh launch recomputes these while loading; after recreation the
                // restored values stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113797_track_types,
                    R.array.Radio113797_track_files);
            }

            // If the manager is already expanding, the refresh progress is requested;
            // showRefreshMenu records it as pending until the menu exists.
            if (Radio113797_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyToolbarColors take its color from the toolbar theme; onToolbarSwatchReady
        // may override it later.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is forced onto the action bar with its own icon; otherwise it is
        // removed from the menu.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and its reference is stored so
        // showRefreshMenu and hideRefreshMenu can expand and collapse it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the progress that was requested before this menu existed.
            if (progressRefreshPending)
                showRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options item is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here fall through to the base class.
        boolean handled = false;

        switch (item.getItemId())
        {
            // Unconditionally reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // Share text comes from the service when it is active, otherwise from the playlist's
            // current item, and as a last resort names the app.
            case R.id.share:
            {
                String nowPlaying = "";

                // If the player is active, share info about the now playing track. Otherwise, just share the
                // current track
                if ((audioService != null) && audioService.isActive())
                {
                    // The service's now-playing text is used unless it is empty or equals the
                    // no_track placeholder.
                    String status = audioService.getNowPlayingText();
                    if ((status != null) && (status.length() > 0) && !status.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, status);

                    // For a remote item the URI is appended, separated by one space from any text.
                    // Example: status "Song A" gives the listening_to text for "Song A", a space,
                    // then the item URI.
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + item1.uri;
                    }
                }
                else
                {
                    // Without an active service, the playlist's selected item is described, if one
                    // is selected.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        nowPlaying = describeItem(selectedItem);
                    }
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ColorHelper.getAppName(this, stationIconRes));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The scroll position is saved first so refreshList can return to it when the expanded
            // list arrives.
            case R.id.refresh:
            {
                // Remember the current position, then expand the playlist
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The three repeat items count as handled only when a playlist exists; otherwise they
            // go on to the base class.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            // Shuffle changes do not set handled, so the base class also sees these items.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }

            // Stop goes to the service as an intent using the service's own stop action and class.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, Radio113797.this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;
            }

            default:
            {
                break;
            }
        }

        // True when handled here or by the base class.
        if (handled || super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState reach into it after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog by OK or by cancel clears the flag, so it is not
                            // reopened after the next recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate progress dialog shown while details are fetched; onPrepareDialog
                // starts the fetch each time it is shown.
                ProgressDialog pd = new ProgressDialog(Radio113797.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and forgets the item; removeDialog
                        // makes the next showDialog build a fresh dialog and run onPrepareDialog
                        // again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, which creates the service if it is not running; the
        // connection callback finishes the setup.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent i = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, Radio113797.this,
                AudioService.class);
            i.putExtra(EXTRA_PLAYER_TYPE, 3);

            bindService(i, playerServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // inside this app arrive; the null checks stop a second registration.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Has no effect until onServiceConnected has set audioService.
        updateNowPlaying();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the list position, player state and current track each time the screen leaves the
        // foreground.
        saveScrollPosition();

        // Cleared so the flag only covers the retain that happens in the same configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are written back on stop unless the manager is already saving.
        if (playlistExpandable && !Radio113797_PlaylistManager.isSaving(this))
            savePlaylist();

        // The cache sync is cancelled first; its loop checks isCancelled on every item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound and resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart can register a fresh one.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces fresh lookups; updateNowPlaying only rewrites the title
        // while trackTitleView is null, so this also makes the title refresh on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info task and drops the references to the item and the service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that this instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending item is saved only while a fetch is in progress; onCreate uses its presence to
        // treat track info as pending.
        if (pendingTrackItem != null)
            outState.putParcelable(ISI_GETTING_TRACK_INFO, pendingTrackItem);

        outState.putString(ISI_LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(ISI_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the details dialog is showing; otherwise the
        // stored trackInfoScrollY is saved as is, unless it is missing.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(ISI_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // All detail strings are saved even when no dialog is open, so a reopened dialog shows the
        // same data.
        outState.putString(ISI_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(ISI_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(ISI_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(ISI_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(ISI_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(ISI_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Menu progress and expandability flags are saved so the refresh action looks the same
        // after recreation.
        outState.putBoolean(ISI_START_PROGRESS_WHEN_ACTION_READY, progressRefreshPending);
        outState.putBoolean(ISI_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(ISI_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(ISI_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called on every showDialog: the details dialog is refilled from the fields, and the progress
     * dialog starts the matching background fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // No filling when the flag was cleared or the view is missing.
                if (!showingTrackInfo || (trackInfoView == null))
                    return;

                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title string.
                if (textView != null)
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                {
                    // Each section below follows one rule: empty or null text hides its heading,
                    // divider line and text view; otherwise all three are shown and the text is
                    // set.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling earlier would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // The item is copied into a final local so the callbacks below can use it after
                // pendingTrackItem is cleared.
                final AudioItem item = pendingTrackItem;
                // With no item the progress dialog is removed in a posted runnable, which runs
                // after this prepare call has returned.
                if (item == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // Live streams query their remote status page unless this URI failed last time, in
                // which case basic details are shown with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        // Both outcomes end in showTrackInfo, which closes the progress dialog and
                        // opens the details dialog.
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
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                        return;
                    }

                    // Previous call returned unexpected HTML, just show the basic track info
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // For non-stream items the callback copies the item's title and description and
                // the fetched artist, album and year, then opens the details dialog directly.
                pendingTrackItem = item;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        // A null result leaves artist, album and year empty.
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor instead of a URI.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try
                    {
                        String assetPath = item.uri;
                        String playlistFolder = (playlist != null) ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed. Example: folder "radio" and uri
                        // "a.mp3" open "radio/a.mp3".
                        if ((playlistFolder != null) && !"".equals(playlistFolder))
                            assetPath = playlistFolder + "/" + assetPath;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the fetch state is cleared and basic
                        // details are shown with empty metadata, posted to the main handler.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Remaining items are fetched by URI in the background.
                FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(callback);
                trackInfoTask = fetchTask;
                fetchTask.execute(item.uri);
            }
            break;

            default:
            {
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the PERMISSION_* values; a grant sets the matching RingtoneManager
        // type for the remembered position, and a denial does nothing.
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including request codes handled by the
        // base class.
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Write-settings access allows the next step, the storage permission check; without it
            // the pending request is dropped.
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionPosition != -1))
                    setRingtoneAfterPermission(pendingPermissionType, pendingPermissionPosition);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning from the background re-reads the manager's saved status: EXPANDED restarts
     * expansion and SAVED reloads with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded or re-expanded; the ad refresh also only runs in
        // this case.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio113797_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color; then only the text color is applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.next:
            {
                // When the service is not playing this list, the local playlist advances and the
                // rows are redrawn; otherwise the service's next action moves the playing track.
                if (!isCurrentPlaylistPlaying())
                {
                    if (playlist != null)
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // The playlist is active, send the action to the service
                    Intent i = new Intent(audioService.getNextAction(), null, Radio113797.this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            // Play puts this playlist into the service and starts at its current index, or at 0
            // when there is no playlist.
            case R.id.play:
            {
                if ((audioService != null))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(i);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            // Pause is sent as the service's own pause action; nothing happens before the service
            // is bound.
            case R.id.pause:
            {
                if ((audioService != null))
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, Radio113797.this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            // Mirrors next: a local step back when idle, otherwise the service's previous action.
            case R.id.prev:
            {
                if (!isCurrentPlaylistPlaying())
                {
                    if (playlist != null)
                        playlist.previous();
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // The playlist is active, send the action to the service
                    Intent i = new Intent(audioService.getPreviousAction(), null, Radio113797.this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            // Toggles between SEQUENTIAL and SHUFFLE, based on the current playback order, and
            // shows a toast naming the new mode.
            case R.id.indicator_shuffle:
            {
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a playlist
            // the cycle starts from OFF.
            case R.id.indicator_repeat:
            {
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Sets the order on both the activity's and the service's playlist, so the change applies
     * whichever is playing, stores its enum name under "PLAYLIST_MODE", and shows the message if
     * given.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder shuffleMode, final String message)
    {
        if (playlist != null)
            playlist.playbackOrder = shuffleMode;

        Playlist currentPlaylist = null;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
            currentPlaylist.playbackOrder = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same pattern for repeat: service and local playlist, then the "REPEAT_MODE" preference
     * written with a synchronous commit, then the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void showToast(String message)
    {
        if ((message == null) || (message.length() == 0))
            return;

        // The toast is created once with empty text; later calls only swap its text.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Named preferences for playback modes, separate from getPreferences, which holds this
     * activity's scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the order from the local playlist, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode()
    {
        Playlist.PlaybackOrder mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.playbackOrder;
            else if (audioService != null)
                mode = audioService.getPlaybackOrder();
            else
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    private void applyToolbarColors(int color)
    {
        // -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
        // activeColor keeps its previous value.
        if (color == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // The accent starts as the active color and is replaced by the themed accent when a
        // toolbar theme exists.
        accentColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        // Tints the play, pause and stop icons and colors the title and time text; missing views
        // are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(activeColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the playlist manager service to expand the playlist from the resource arrays and save
     * the result to Radio113797_playlist.json.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio113797_PlaylistManager.class);
        // An empty playlist with the same name and id is handed to the manager through a static
        // setter before the intent is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio113797/radio_playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio113797_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113797_track_files);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113797_track_titles);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio113797_track_descriptions);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio113797_track_types);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113797_playlist.json");
        // Saving after expansion lets the next onCreate load the list from disk instead of
        // expanding again.
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshMenu();
    }

    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter; later calls only give the existing adapter the new
        // playlist, so rows pick up metadata changes.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113797));
        else
        {
            // Just refresh the existing adapter to include any metadata updates
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the index stored by saveScrollPosition.
        restoreScrollPosition();

        // Auto-play needs both a playlist and a bound service; otherwise the flags stay set for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            // Uses the same rule as onServiceConnected: play only when the service is stopped, or
            // paused on a different playlist.
            if (autoPlayTrack >= 0)
            {
                // If the player isn't running, or we're playing a different playlist, start playing from the
                // service now
                boolean similar = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !similar))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (!autoPlayOnStart)
            {
                // With no auto-play pending, returns before the flag reset below.
                return;
            }
            else
            {
                boolean similar = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !similar))
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The view is looked up lazily and cached; calls made before the controls exist are ignored.
     */
    private void setTimeText(String currentTime)
    {
        if ((timeCurrentView == null) && (findViewById(R.id.time_current) != null))
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    private void setTrackTitle(final String title)
    {
        // statusText is stored even if the view is missing, so onSaveInstanceState keeps the
        // latest title.
        statusText = title;

        if ((trackTitleView == null) && (findViewById(R.id.track_title) != null))
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing and while the service holds this playlist; otherwise Play
        // shows.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Blinking is stopped only when the time view exists, and the view is then forced visible so
     * it never stays hidden on an off tick.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar, when found, and the time text to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // The fetch state is cleared at once; the dialog work is posted so it runs on the main
        // handler's thread whichever thread calls back.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Metadata that is null or the same object as StreamMetadata.empty() shows
                    // only the item's title and an empty Shoutcast section.
                    if ((metadata == null) || (metadata == StreamMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");

                        // A non-empty song title is added after a blank line, as the item title,
                        // two line separators and then the song title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? item.title + separator + separator + metadata.getSongTitle() : item.title;

                        // Builds five lines: online or offline (status not 0 means online),
                        // current and unique listeners, peak, maximum and bitrate.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // Stream details carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Always new data
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog skips filling
                    // while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent i = new Intent("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.action.LOAD", null,
            Radio113797.this, Radio113797_PlaylistManager.class);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113797_playlist.json");
        // Passes the max age chosen by the caller; the load results come back as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcasts handled by PlaylistManagerReceiver.
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void savePlaylist()
    {
        Intent i = new Intent("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.action.SAVE", null,
            Radio113797.this, Radio113797_PlaylistManager.class);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113797_playlist.json");
        // The playlist is handed over through the manager's static setter before the save intent
        // starts.
        Radio113797_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void saveScrollPosition()
    {
        if (layoutManager == null)
            return;

        // First fully visible row; -1, meaning none, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Besides the scroll index, the player state name and current track index are
                // stored when a playlist exists.
                editor.putInt("listIndex", index);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Restore the list's scroll position
     */
    private void restoreScrollPosition()
    {
        // Defaults to row 0 when nothing has been saved.
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void playTrack(int trackId)
    {
        // The index is set locally first, so the selection moves even when nothing can be played.
        if (playlist != null)
            playlist.setCurrentIndex(trackId);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Plays only if the adapter has an item at that position and the service is known.
        if (((adapter != null ? (AudioItem) adapter.getItem(trackId) : null) != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackId);
            startService(playIntent);
            trackTitleView = null;
            // If not bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the display, so the direct update below is skipped.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not audio is
     * currently playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings check is not needed, so this returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without a phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for an unbound cache service or an empty or null name; otherwise checks the file at
     * the cache's item path.
     */
    boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected and copying its playback state.
     */
    private void setCurrentPlaylistSafe(Playlist newPlaylist)
    {
        // Nothing is done without a service or a new playlist.
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // When the service's playlist no longer matches the old local one, the new list is
            // installed only if it isSameAs the service's list.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // Keep the service's current track selected in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept only when it still points at the service's current
                // item; otherwise that item is searched in the new list, first by equality, then
                // by URI. Example: item not found by either gives -1, which isValidIndex rejects.
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        index = newPlaylist.indexOf(current);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(current.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The player state is copied whenever the service had a playlist, even if the index
            // branch was skipped.
            newPlaylist.playerState = audioService.getState();
        }
        // Reached also when the service had no playlist yet, which installs the new one directly.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    @Override
    public final void onItemClick(int contentPosition)
    {
        // Negative positions are ignored.
        if (contentPosition < 0)
            return;

        // Start playing an item on tap
        playTrack(contentPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int contentPosition)
    {
        // A menu is built only for a valid index in the current playlist.
        if ((playlist == null) || !playlist.isValidIndex(contentPosition))
            return;

        // Create a context menu with a header if the item has a title
        AudioItem item = playlist.getItem(contentPosition);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The position becomes the item id so onContextItemSelected can find the row again.
            menu.add(CMAI_GROUP_TRACK_INFO, contentPosition, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with telephony.
        if (ringtoneEnabled && hasTelephony())
            menu.add(PERMISSION_RINGTONE, contentPosition, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(PERMISSION_NOTIFICATION, contentPosition, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(PERMISSION_ALARM, contentPosition, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, contentPosition, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // All actions are linked to a selected item
        int itemIndex = item.getItemId();

        // Items without a position id go to the base class.
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        Intent intent;

        switch (item.getGroupId())
        {
            // Remembers the item and shows the progress dialog; onPrepareDialog then starts the
            // fetch.
            case CMAI_GROUP_TRACK_INFO:
            {
                if (playlist == null)
                    break;
                AudioItem selectedItem = playlist.getItem(itemIndex);
                if (selectedItem == null)
                    break;

                pendingTrackItem = selectedItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            }

            // Each sound type first makes sure the app may write system settings, then goes on to
            // the storage permission step.
            case PERMISSION_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsAfterPermission(PERMISSION_RINGTONE, itemIndex);
                    else
                        setRingtoneAfterPermission(PERMISSION_RINGTONE, itemIndex);
                }
                break;

            case PERMISSION_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsAfterPermission(PERMISSION_NOTIFICATION, itemIndex);
                    else
                        setRingtoneAfterPermission(PERMISSION_NOTIFICATION, itemIndex);
                }
                break;

            case PERMISSION_ALARM:
                if (alarmEnabled)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsAfterPermission(PERMISSION_ALARM, itemIndex);
                    else
                        setRingtoneAfterPermission(PERMISSION_ALARM, itemIndex);
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null)
                        {
                            // Share text comes from describeItem, with the app name as a fallback.
                            String nowPlaying = describeItem(selectedItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, ColorHelper.getAppName(this, stationIconRes));

                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            intent = shareIntent;
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Downloads a remote, non-stream item and then starts playback of it through a
            // PendingIntent.
            case CMAI_DOWNLOAD_FOR_PLAYING_OFFLINE:
            {
                if (playlist == null)
                    break;
                AudioItem selectedItem = playlist.getItem(itemIndex);
                // Local items and live streams are skipped.
                if ((selectedItem == null) || !selectedItem.isRemote() || selectedItem.type.isLiveStream())
                    break;

                // Download the file to the cache, and start playing it after completion
                int requestCode = RequestCodes.next();
                // The play intent carries the position, playlist id, manager action prefix and
                // title, plus a PendingIntent that reloads the saved playlist.
                Playlist currentList = playlist;
                String title = selectedItem.title;
                Intent startIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null,
                    Radio113797.this, AudioService.class);
                startIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                startIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                if (currentList != null)
                    startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", currentList.id);
                startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio113797_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty())
                    startIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                // RequestCodes.next gives each PendingIntent its own request code, so these two
                // are not merged with each other or with earlier ones.
                Intent loadIntent = Radio113797_PlaylistManager.createLoadIntent(this, "Radio113797_playlist.json");
                startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent intent2 = PendingIntent.getService(this, requestCode, startIntent, 0);
                if (intent2 != null)
                {
                    // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
                    // the autoplay extras starts the service.
                    if (audioCacheService != null)
                        audioCacheService.downloadItem(selectedItem.uri, false, true, intent2);
                    else
                    {
                        intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", intent2);
                        startService(intent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Same download without playback; the intent path sets AUTOPLAY false.
            case CMAI_DOWNLOAD_FOR_OFFLINE:
            {
                if (playlist == null)
                    break;
                AudioItem selectedItem = playlist.getItem(itemIndex);
                if ((selectedItem == null) || !selectedItem.isRemote() || selectedItem.type.isLiveStream())
                    break;

                // A bound cache service is called directly; otherwise the request is sent as a
                // DOWNLOAD intent.
                if (audioCacheService != null)
                    audioCacheService.download(selectedItem.uri);
                else
                {
                    // Ensure the file is downloaded, but not played
                    intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            // Needs a bound cache service; the selected item's URI is passed to cancelDownload.
            case CMAI_DELETE_FROM_CACHE:
            {
                if (playlist == null || (audioCacheService == null))
                    break;
                AudioItem selectedItem = playlist.getItem(itemIndex);
                if (selectedItem == null)
                    break;
                audioCacheService.cancelDownload(selectedItem.uri);
                break;
            }

            case CMAI_FORCE_REDOWNLOAD:
            {
                if (playlist == null)
                    break;
                AudioItem selectedItem = playlist.getItem(itemIndex);
                if (selectedItem == null)
                    break;
                // Bound: deleteItem is called directly; unbound: a DELETE intent carries the URI.
                if (audioCacheService != null)
                    audioCacheService.deleteItem(selectedItem.uri);
                else
                {
                    intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                    startService(intent);
                }
                break;
            }

            case CMAI_REMOVE_FROM_PLAYLIST:
            {
                if ((audioService == null) || (playlist == null))
                    break;
                boolean update = false;

                // If the item is the service's current track, playback is rewound with seekTo(0)
                // before its cache size is set to 0; any other item only gets the size reset.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                    update = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                    update = true;
                }

                // The rows are redrawn only when the cache service was called.
                if (update)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }

            // Both play entries call playTrack for the position.
            case CMAI_PLAY_FROM_CACHE:
            case CMAI_PLAY_FROM_NETWORK:
            {
                playTrack(itemIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CMAI_PAUSE_FROM_CACHE:
            {
                // Pause and stop apply only when this playlist is the service's and the item is
                // its current index.
                if ((audioService == null) || (playlist == null) || (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemIndex)))
                    break;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            case CMAI_STOP_FROM_CACHE:
            {
                if ((audioService == null) || (playlist == null) || (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemIndex)))
                    break;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private void updateNowPlaying()
    {
        // Only acts when the service holds this playlist.
        if ((audioService == null) || !isCurrentPlaylistPlaying())
            return;

        if (audioService.isActive())
        {
            // The title is rewritten only while trackTitleView is null, which is the case after
            // onStop or playTrack clear it.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

            // Starts the once-per-second progress loop while playing.
            if (audioService.isPlaying() && (timeCurrentView != null))
                timeCurrentView.postDelayed(progressUpdater, 1000);
        }
        else
            setTimeText("0:00");

        // Button state follows isPlaying even when the service is inactive.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Background check that brings the cache records for each playlist item in line with the files
     * on storage and with the service's playback; returns true when a record changed so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Radio113797, Object, Boolean>
    {
        Radio113797 radio;

        @Override
        protected final Boolean doInBackground(Radio113797... params)
        {
            // Any status or flag change sets this, which makes onPostExecute redraw the rows.
            boolean changed = false;

            if ((radio.playlist == null) || (radio.audioCacheService == null))
            {
                if (radio.playlist != null)
                {
                    AudioCacheService acs = radio.audioCacheService;
                }
            }
            else
            {
                // Check the list for deleted files so the cache status shown in the UI stays correct
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a service, playback-related statuses are also corrected; without one, only
                // the file checks run.
                if (radio.audioService != null)
                {
                    boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), so currentTrack is false for every item.
                    AudioItem currentItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int s = radio.playlist.size();
                    for (int i = 0; i < s; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;
                        boolean currentTrack = item.matches(currentItem);

                        if (radio.audioCacheService.hasItem(itemUrl))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(itemUrl);

                            // For a pinned record whose file is missing or whose storage is
                            // unmounted, the pin flag is cleared.
                            if (cacheItem.pinned)
                            {
                                boolean fileExists = storageAvailable && radio.cachedFileExists(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    radio.audioCacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // If the file doesn't actually exist, switch the status.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned DOWNLOADED record is pinned if its file exists
                                    // and reset to NONE otherwise; both cases count as a change.
                                    boolean fileExists = storageAvailable && radio.cachedFileExists(cacheItem.fileName);

                                    if (fileExists)
                                    {
                                        radio.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // Restart queued downloads, and stop items that are marked as playing but aren't
                            CacheItem.CacheState dbStatus = cacheItem.state;
                            // Queued downloads are restarted only when downloading is allowed and
                            // only for remote non-stream items; PLAYING or STREAMING records that
                            // are not the service's current track become STOPPED.
                            if (downloadAllowed && (dbStatus == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    radio.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((dbStatus == CacheItem.CacheState.PLAYING) || (dbStatus == CacheItem.CacheState.STREAMING))
                            {
                                if (!playing || !currentTrack)
                                {
                                    radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Keep the status of the current item up to date
                        if (playing && currentTrack)
                        {
                            // The current item's status is set to STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                    radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                else
                                    radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }

                    } // for (int i = 0; i < s; i++)
                }
                else
                {
                    // Same pin and file checks as above, without any playback status changes.
                    int s = radio.playlist.size();
                    for (int i = 0; i < s; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;

                        boolean exists = radio.audioCacheService.hasItem(itemUrl);
                        if (exists)
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(itemUrl);
                            if (cacheItem.pinned)
                            {
                                boolean fileExists = storageAvailable && radio.cachedFileExists(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    radio.audioCacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = storageAvailable && radio.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                    {
                                        radio.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    } // for (int i = 0; i < s; i++)
                }

            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean requiresUpdate)
        {
            // A cancelled task leaves the list as it is.
            if (isCancelled())
                return;

            if (requiresUpdate)
            {
                if (radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playback service's local broadcasts and updates the control bar; broadcasts are
     * ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra is parsed with the enum's valueOf, which throws on a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(status))
                {
                    // Preparing shows the new title and the pause button and resets progress to
                    // zero.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play, stops blinking and clears the title
                    // unless it is the no_track text.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // And remove the now-playing text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    // Playing refreshes title and time through updateNowPlaying and ends any
                    // blinking.
                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-item indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action))
            {
                // If the progress control exists, update it; else update the timer
                if (seekBar != null)
                {
                    // The seek position goes to the seek bar when present, and always to the time
                    // text.
                    int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track string; a non-empty text is blanked while the
                // service is stopped and the title is not already no_track.
                String nowPlaying = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    // The now-playing value isn't shown in the stopped state
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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

    /**
     * Null URIs count as not new, so they are never fetched; any URI other than the last failed
     * one is new.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Receives ringtone results; both branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a missing file triggers expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Restart in the service if it has no playlist or is playing this one
                boolean needRestart;
                // needRestart is decided before the playlist is replaced: true when the service
                // has no playlist or holds the old version of this one.
                if (audioService == null)
                {
                    needRestart = false;
                }
                else
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null)
                        needRestart = true;
                    else
                        needRestart = currentPlaylist.isSameAs(playlist);
                }
                // The new list always gets repeat OFF and keeps the current shuffle order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                // The result is read from the manager's static current playlist; a null result
                // changes nothing.
                Playlist currentPlaylist = Radio113797_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    // Hands the list to the service while keeping its current track, then rebuilds
                    // the rows, which can trigger auto-play.
                    setCurrentPlaylistSafe(playlist);

                    refreshList();

                    // The loaded list is written straight back through the manager.
                    savePlaylist();

                    // needRestart is only true when audioService was non-null, so this call has a
                    // service to use.
                    if (needRestart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if ((audioService != null) && isCurrentPlaylistPlaying()
                        && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or outdated file leads to a full expansion.
                expandPlaylist();
            }
            else if ("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without the save, followed by hiding the refresh progress.
                boolean needRestart;
                if (audioService == null)
                {
                    needRestart = false;
                }
                else
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null)
                        needRestart = true;
                    else
                        needRestart = currentPlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Radio113797_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;

                    setCurrentPlaylistSafe(playlist);
                    refreshList();

                    if (needRestart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshMenu();
            }
            else if ("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status name is parsed with valueOf; only ERROR_EXPANDING changes the
                    // screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshMenu();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void showRefreshMenu()
    {
        boolean startProgress;
        // With the menu item available, its action view is expanded; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        else
        {
            // The menu item isn't ready yet, start when it is
            startProgress = true;
        }
        progressRefreshPending = startProgress;
    }

    /**
     * Collapses the refresh item if present and clears any pending request.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRefreshPending = false;
    }

    /**
     * Builds the share line for one item using the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String track = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null) && (year.length() > 0);
                String album = item.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                // Details in parentheses follow the title in the order artist, year, album, each
                // only if non-empty. Example: title "Song", artist "A", year "1999", no album
                // gives "Song (A, 1999)".
                if (hasArtist || hasYear || hasAlbum)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                        if (hasAlbum)
                            details += ", " + album;
                    }
                    else if (hasYear)
                    {
                        details += year;
                        if (hasAlbum)
                            details += ", " + album;
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                    }
                    title = details + ")";
                }

                // Online items also get their link
                if (item.isRemote())
                    track = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    track = title;
            }
            else
            {
                // Without a title the URI alone is used, or an empty value if there is none.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    track = item.uri;
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Remembers the request, then either asks for storage permission (explaining first when the
     * system says so) or, if already granted, sets the sound at once.
     */
    private void setRingtoneAfterPermission(int requestedType, int album)
    {
        pendingPermissionType = requestedType;
        pendingPermissionPosition = album;

        // Without storage permission the rest of the flow continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The pending type doubles as the request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(
                                    Radio113797.this,
                                    new String[]
                                    {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingPermissionType);
                                break;
                            }

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(message, dialogClickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestedType);
            }
        }
        else
        {
            // With permission already held, the type is mapped to a RingtoneManager constant and
            // the pending values are cleared straight away.
            switch (requestedType)
            {
                case PERMISSION_RINGTONE:
                    setRingtone(album, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION:
                    setRingtone(album, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM:
                    setRingtone(album, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings; OK opens the system screen for this package
     * and the answer returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsAfterPermission(int requestedType, int position)
    {
        pendingPermissionType = requestedType;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package URI makes the settings screen open on this app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        // Negative button and cancel both drop the pending request.
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // Checks in this order: storage mounted, a playlist exists, a valid item at the position,
        // not a live stream, and telephony for ringtones; each failure shows a toast and stops.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, playlist folder and sound type go to SetRingtoneService, whose result arrives
        // as a RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameRes;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            default:
                // Only alarm, ringtone and notification types have names; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same click listener serves OK and Cancel, and its switch on the button id tells them
        // apart.
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, dialogClickListener)
            .setNegativeButton(android.R.string.cancel, dialogClickListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }
}
