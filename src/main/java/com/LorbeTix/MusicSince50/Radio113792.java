/*
 * Shows a radio track list with play, pause and stop controls and drives playback through a bound
 * AudioService, keeping the list on screen, the service's playlist and the controls in step.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load it. onStart binds the playback service and registers three local broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so those receivers only react between
 * the two calls. The playlist field is the shared state: broadcasts from the playlist manager
 * replace it, and connect, play and sync push it into the service. Service broadcasts only update
 * the controls when that playlist isSameAs the service's playlist. Context menu and options
 * actions turn list positions into service intents, cache downloads, ringtone settings gated by
 * storage and system write permission steps, and a track info dialog filled by background tasks.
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

/**
 * Serves as the click listener for the control buttons and as both the item click and the context
 * menu listener of the PlaylistAdapter, which is why refreshPlaylistView passes this activity to
 * the adapter three times.
 */
public class Radio113792 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These hooks configure the base activity: a list screen rather than a detail screen, with a
     * toolbar, the audio_main layout and no custom window colour handling.
     */
    protected boolean isDetailActivity() { return false;  }
    protected boolean isToolbarEnabled() { return true;  }
    protected void setContentView() { setContentView(R.layout.audio_main); }
    protected boolean getHandleCustomWindowColor() { return false; }
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    /**
     * Reachability is decided by the shared static themeChecker against the "material" key, so
     * every instance of this screen gets the same answer for the same theme.
     */
    protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113792_activity_title);
    }

    /**
     * The same word, lower-cased, forms the event name that getEventName returns.
     */
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    private static boolean firstRun = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * Only set when onToolbarSwatchReady receives a swatch other than -1; it then becomes the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle; it survives recreation through the
     * "StatusText" key and is compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * it only when the field is null, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks for null because
     * service calls can run before the binding completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a background sweep never runs after the screen stops.
     */
    private Radio113792.CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled in onPrepareDialog, which looks up each
     * heading, line and text view inside it.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be up; the OK button and cancel clear it, and
     * onSaveInstanceState uses it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved on rotation and reapplied after the description is
     * laid out; a new info fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed dialog 2; any one that is null or empty hides its heading,
     * separator line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for progress dialog 3; if one is restored in onCreate,
     * the fetch was still under way, so the playlist load gets a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, so that cancelling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * Address of the last stream whose info request failed with code -3 or -1; isDifferentFrom
     * compares against it so that stream skips the remote request next time.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays can be expanded by the playlist manager; it switches on loading,
     * saving and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the service and the playlist are both ready; cleared after
     * the first attempt by either onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity retains its instance for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the theme index has not been read yet; onCreate fills it once.
     */
    int iconIndex = -1;

    /**
     * Together these describe a ringtone request awaiting permission: the code holds the sound
     * type (1 ringtone, 2 notification, 3 alarm) and the "type" field holds the playlist position;
     * -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Remembers a refresh animation asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it when the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built or when the refresh action is removed; startRefreshAnimation
     * relies on that to defer the animation.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private MetadataLoader progressTracker;
    /**
     * Looked up lazily; while it is null, position updates only change the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast so rapid messages replace each other instead of queueing.
     */
    private Toast toast = null;

    private int textColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound is true once the playback service is connected; bindPending stops onStart from
     * issuing a second bindService while one is in flight, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags choose which entries the item context menu offers and which branches
     * onContextItemSelected honours; blinkVisible holds the next visibility the blinker applies to
     * the time view.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInToolbar = true;
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation, or -1 when no default display is found.
     */
    private int rotation = -1;

    /**
     * Track index asked for through the "AutoPlayTrack" extra on a fresh launch; -1 means none,
     * and it is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the AudioService binding connects: it stores the service, refreshes the controls,
     * reconciles this screen's playlist with the service's, and performs any pending auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {

            // The service instance comes from the binder's serviceRef; the null checks below cover
            // the case where that yields nothing.
            final ServiceBinder binder = (ServiceBinder) service;
            Radio113792.this.audioService = (AudioService) binder.serviceRef.get();

            // Marked bound before updateNowPlayingUi so the UI refresh and later play calls see a
            // live binding.
            Radio113792.this.serviceBound = true;

            Radio113792.this.updateNowPlayingUi();

            // When the service is paused on this same playlist, the time display starts blinking,
            // matching what the Paused broadcast does.
            if (Radio113792.this.audioService != null) {
                if (Radio113792.this.isPlaybackActive()) {
                    final AudioService.PlaybackState state = Radio113792.this.audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (Radio113792.this.blinker != null) {
                            Radio113792.this.blinker.start();
                        }
                    }
                }
            }

            // If the service already holds a non-empty list equal to ours, the service's own
            // instance is adopted, so the current index and player state it tracks become ours and
            // the adapter shows that instance.
            if ((Radio113792.this.playlist != null) && (Radio113792.this.audioService != null)) {
                Playlist serviceList = Radio113792.this.audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (Radio113792.this.playlist.isSameAs(serviceList)) {

                        Radio113792.this.playlist = serviceList;
                        // The same player type value that every other push of a playlist to the
                        // service in this class uses.
                        Radio113792.this.audioService.playerType = 3;
                        Radio113792.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Radio113792.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service without a list, or with an empty one, is handed this screen's
                    // playlist instead.
                    Radio113792.this.audioService.setPlaylist(Radio113792.this.playlist);
                    Radio113792.this.audioService.playerType = 3;
                    Radio113792.this.audioService.setAutoPlay(false);
                }

                // Auto play only starts when the service is idle: stopped, or paused on a
                // different playlist. Example: service paused on this same list gives false, so a
                // rotation or return does not restart the paused track.
                boolean canAutoPlay = Radio113792.this.audioService.isStopped() || (Radio113792.this.audioService.isPaused() && !Radio113792.this.playlist.isSameAs(Radio113792.this.audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the default of track 0; both
                // requests are cleared afterwards so a later reconnect does not play again.
                if (Radio113792.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) Radio113792.this.playTrackAt(Radio113792.this.autoPlayTrack);
                    Radio113792.this.autoPlayTrack = -1;
                    Radio113792.this.autoPlayOnStart = false;
                } else if (Radio113792.this.autoPlayOnStart) {
                    if (canAutoPlay) Radio113792.this.playTrackAt(0);
                    Radio113792.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio113792.this.serviceBound = false;
        }

    };

    /**
     * Binding to the cache service: once connected it selects the shared cache file and then hands
     * over this screen's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {

            final ServiceBinder binder = (ServiceBinder) service;
            Radio113792.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();

            Radio113792.this.cacheBound = true;

            Radio113792.this.audioCacheService.selectFile("audio_cache.dat");
            Radio113792.this.audioCacheService.mergeAndDelete("Radio113792_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Radio113792.this.cacheBound = false;
            // A lost cache binding also discards progressTracker.
            Radio113792.this.progressTracker = null;
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registration and unregistration below goes through this local manager, so
        // only broadcasts sent inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    //- Set up layout ------------------------------------------------------

        setToolbarTitle(R.string.Radio113792_activity_title);

        // The stub is replaced by the radio control bar; if inflation yields no view the stub is
        // hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already cached, then wired to onClick.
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

        // Fixed size lets the RecyclerView skip relayout when item content changes, which suits
        // frequent notifyDataSetChanged calls from broadcasts.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads the theme index once; ColorHelper later uses it to find the app name for share
        // text.
        if (iconIndex == -1) {

            iconIndex = ColorHelper.getThemeIndex(this);
        }

        boolean showingInfo = false;
        // Restores every value onSaveInstanceState writes; the key strings here must stay
        // identical to those written there.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means the info fetch was interrupted, which counts as
            // showing info for the load decision below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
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
                // Puts the last status line back on the control bar straight away, before the
                // service reconnects.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on a fresh start, so a recreated activity does not replay the
        // requested track.
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play is wanted only when the activity is newly created and was not opened from the
        // notification; opening from the notification leaves the current playback alone.
        autoPlayOnStart = ((savedInstanceState == null) && (! fromNotification));

        // When the playlist manager is not already busy, this screen either asks it to load the
        // saved playlist or builds a fixed one itself; if it is busy, its finishing broadcast will
        // deliver the list.
        if (! Radio113792_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113792_track_types, R.array.Radio113792_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // While an info dialog is shown or pending the saved list is requested with a
                // maximum age of 0; otherwise it may be up to 24 h old, 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final boolean toastEnabled = ((!showingTrackInfo) && (!showingInfo));
                long maxAgeMillis = (toastEnabled ? (24 * 60 * 60 * 1000L) : 0L);
                loadPlaylist(maxAgeMillis);
            } else {

                // A non-expandable list is built right here from the four resource arrays, with
                // repeat off and this class name as its id; isSameAs checks elsewhere compare
                // lists built this way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio113792/radio_playlist_19";
                builder = builder.addTracks(this, R.array.Radio113792_track_files, R.array.Radio113792_track_titles, R.array.Radio113792_track_descriptions, R.array.Radio113792_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113792_track_types, R.array.Radio113792_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh animation again when the manager is still expanding from an
            // earlier instance.
            if (Radio113792_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme;
        // onToolbarSwatchReady later reapplies with a real title colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {

        // -1 means no swatch colour is available; the controls background then stays as it is.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    private void applyThemeColors(final int titleColor) {

        // -1 means no color was given; take it from the toolbar theme
        if (titleColor == -1) {
            int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        } else {
            textColor = titleColor;
        }

        // The accent starts as the text colour and is only replaced when a toolbar theme is
        // defined.
        toolbarAccentColor = textColor;

        final int definedTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (definedTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, definedTheme), textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so their shapes take the text colour;
        // the title and time labels get the same colour.
        ImageView playControl = (ImageView) findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView stopControl = (ImageView) findViewById(R.id.stop);
        if (stopControl != null) {
            stopControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(final int position) {

        // Negative positions, such as a click on a row no longer bound to an item, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the row position and its
     * group id names the action that onContextItemSelected dispatches on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // No menu entries are added when there is no playlist or the position is outside it.
        if (playlist == null) {
            return;
        }

        if (! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audio = playlist.getItem(position);
        int resId;
        if (audio != null) {
            menu.setHeaderTitle(audio.title);
            resId = R.string.audio_context_menu_track_info;
            // Group 6 opens the track info dialog; a missing item gets only the generic header and
            // no info entry.
            menu.add(6, position, 0, resId);
        } else {
            resId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(resId);
        }

        // The ringtone entry needs both the flag and a telephony-capable device.
        if ((ringtoneAllowed) && (isPhoneAvailable())) {
            resId = R.string.audio_context_menu_ringtone;
            menu.add(1, position, 0, resId);
        }

        if (notificationAllowed) {
            resId = R.string.audio_context_menu_notification_sound;
            menu.add(2, position, 0, resId);
        }

        if (alarmAllowed) {
            resId = R.string.audio_context_menu_alarm_sound;
            menu.add(3, position, 0, resId);
        }

        if (shareAllowed) {
            resId = R.string.audio_context_menu_share;
            menu.add(4, position, 0, resId);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id carries the list position; -1 marks an item not created by
        // onCreateItemContextMenu and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        // Groups 1 to 3 set ringtone, notification or alarm sounds, 4 shares, 6 shows info, and 11
        // to 19 act on downloads and playback for the row.
        int groupId = item.getGroupId();
        switch (groupId) {

            case 1:

                if (ringtoneAllowed) {

                    boolean canWrite;
                    // Before API 23 no special grant is needed to write system settings, so
                    // writing counts as allowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        canWrite = Settings.System.canWrite(this);
                    } else {
                        canWrite = true;
                    }

                    // With settings writable the storage permission step comes next; otherwise the
                    // user is first sent to the system screen and the request resumes in
                    // onActivityResult.
                    if (canWrite) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:

                if (notificationAllowed) {

                    boolean canWrite;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        canWrite = Settings.System.canWrite(this);
                    } else {
                        canWrite = true;
                    }

                    if (canWrite) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:

                if (alarmAllowed) {

                    boolean canWrite;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        canWrite = Settings.System.canWrite(this);
                    } else {
                        canWrite = true;
                    }

                    if (canWrite) {

                        setAsSoundWithPermission(3, position);
                    } else {

                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:

                if (shareAllowed) {
                    String message;
                    intent = null;
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if (audio != null) {
                            // The share text falls back to "listening to" plus the app name when
                            // the item yields nothing.
                            message = formatNowPlaying(audio);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorHelper.getAppName(this, iconIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is parked in pendingTrackItem because onPrepareDialog for
                        // dialog 3 reads it to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the item and plays it afterwards: a PendingIntent that starts AudioService
            // at this track is handed to the cache service to fire when the download completes;
            // live streams and non-downloadable items are skipped.
            case 11:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (! audioItem.type.isLiveStream())) {
                        // Two separate request codes keep the play and the load PendingIntents
                        // from matching and overwriting each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113792_PlaylistManager.getKeyPrefix());
                        if ((title != null) && (! title.isEmpty())) {
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                        }
                        // Passes a way to reload the saved playlist, so the service can rebuild
                        // the list when it runs without this screen.
                        Intent loadIntent = Radio113792_PlaylistManager.createLoadIntent(this, "Radio113792_playlist.json");
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without autoplay, through the bound service when available and a
            // DOWNLOAD intent otherwise.
            case 12:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (! audioItem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:

                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups simply play the row, like a tap on it.
            case 14:
            case 15:

                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                // Pause and stop apply only when this playlist is the one in the service and the
                // row is its current track, so a menu on another row cannot pause unrelated
                // playback.
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:

                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the row: for the current track in the service it seeks to 0 and zeroes the
            // cached size, for any other row it only zeroes the cached size when the cache service
            // is bound; the list redraws only when something changed.
            case 18:

                if ((audioService != null) && (playlist != null)) {

                    boolean changed = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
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

            case 19:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes through the bound service, or through a DELETE intent when
                        // it is not bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Binds the playback service and registers the receivers for service state, ringtone results
     * and playlist manager results; each step is skipped if already done, so repeated onStart
     * calls do not double-register.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter;

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind from a quick stop/start before the first connection
        // arrives.
        if ((! serviceBound) && (! bindPending)) {
            bindPending = true;
            final Intent audioIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service for the binding if it is not running.
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            // These filters add the default category; a local broadcast must carry matching action
            // and categories to be delivered.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from the service if it is already bound; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from being stopped, an expandable list checks the manager's stored status: an
        // expanded list is rebuilt via loadDefaultPlaylist, a saved one is reloaded with a maximum
        // age of one day, 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio113792_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadDefaultPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored here so restoreListPosition can scroll back to it
        // later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Refreshes title, elapsed time and play/pause buttons, but only while the service plays this
     * screen's playlist; nothing changes when it is unbound or serving another list.
     */
    private void updateNowPlayingUi() {

        int currentTime;

        if (audioService != null) {

            if (isPlaybackActive()) {

                if (audioService.isActive()) {

                    // The title is only fetched when the cached view is null, which is why
                    // playTrackAt and onStop clear trackTitleView to force a fresh title.
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // -1 means the service has no position, shown as 0:00.
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // While playing, progressRunnable is scheduled to tick after 1000 ms and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {

                    setCurrentTimeText("0:00");
                }

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate restores; every key must match the one read there.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only recorded while the info dialog is up and its scroll view
        // exists; otherwise the last value stays in the field and no offset key is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when expandable and when the manager is not already
        // saving or expanding, so no second request overlaps one in progress.
        if (playlistExpandable) {
            if (!Radio113792_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cached views are dropped so they are looked up again after restart, which also lets
        // updateNowPlayingUi fetch a fresh title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops any info fetch so its callback does not open dialogs on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // 50 is the request code of the write settings screen
        if (requestCode == 50) {

            // With the grant given, the stored sound type and position resume the request; without
            // it the pending request is discarded.
            if (isWriteSettingsEnabled()) {
                if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                    setAsSoundWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed to requestPermissions; the position comes
     * from permissionRequestType, and both fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone being available; only PHONE_TYPE_NONE
        // reports a device without a phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Only a mounted, readable and writable state counts as available.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise progressWhenReady is
     * set so onCreateOptionsMenu starts it once the menu exists.
     */
    private void startRefreshAnimation() {

        boolean animate = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        }

        progressWhenReady = animate;
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared as well so a menu built later does not restart the animation.
        progressWhenReady = false;
    }

    private boolean isWriteSettingsEnabled() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Stores the request, then asks the user; OK opens the system write settings screen with
     * request code 50, which onActivityResult handles, while Cancel, other buttons or dismissal
     * clear the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestType = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:

                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        int requestCode = 50;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(intent, requestCode);
                        break;

                    default:

                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;

                }
            }
        }, new Dialog.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    /**
     * Records the request, then either asks for storage write permission (with an explanation
     * dialog when the system recommends one) or, when already granted, starts setting the sound at
     * once and clears the request.
     */
    private void setAsSoundWithPermission(final int typeIndex, final int position) {

        permissionRequestCode = typeIndex;
        permissionRequestType = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio113792.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeIndex);
            }
        } else {
            // Any type other than 1 to 3 sets nothing but still clears the pending request below.
            switch (typeIndex) {

                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the item, that it is not a live stream,
     * and that a ringtone is only set on a phone-capable device; the first failure shows a toast
     * and nothing is started.
     */
    private void startSetRingtone(int position, int type) {

        String message;

        if (! isExternalStorageAvailable()) {

            message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {

            if (playlist != null) {

                AudioItem audio;
                if (playlist.isValidIndex(position)) {
                    audio = playlist.getItem(position);
                } else {
                    audio = null;
                }

                if (audio != null) {

                    if (audio.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((! isPhoneAvailable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type; its result arrives as a broadcast to
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setCurrentTimeText(String text) {

        // The time view is found once and cached; a missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {

        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each tick flips the time label between visible and invisible. Example: with blinkVisible
     * false the first tick hides it and sets the flag to true, so the next tick shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates seek bar and time text from the service position and reschedules itself every 1000
     * ms while the service is playing; once playback stops it is not reposted.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            int currentTime;

            if (audioService != null) {

                if (seekBar != null) {
                    currentTime = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));

                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }

                }

            }

        }

    };

    /**
     * Marks the row current, then only if the adapter has an item there and the service exists
     * pushes this playlist into the service and starts its play action at that index.
     */
    private void playTrackAt(final int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if ((audio != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached title view makes the next updateNowPlayingUi fetch the new
            // track's title.
            trackTitleView = null;
            // Binding with the same intent lets onServiceConnected do the UI refresh if the
            // service was not yet bound.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the info fetch for
     * pendingTrackItem and closes itself when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {

            // track info dialog
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    View item;
                    int visibility;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {

                        // An empty title still shows the track_has_no_title text, since the title
                        // row is never hidden.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);

                        } else {

                            String label = getString(R.string.track_has_no_title);
                            textView.setText(label);
                        }
                    }

                    View lineView;
                    item = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // For each optional field the heading, separator line and text share one
                    // visibility, so an empty value removes the whole row.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    if (item != null) {
                        item.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        if (visibility == View.VISIBLE) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    item = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    if (item != null) {
                        item.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        if (visibility == View.VISIBLE) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    item = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    if (item != null) {
                        item.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        if (visibility == View.VISIBLE) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    item = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    if (item != null) {
                        item.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        if (visibility == View.VISIBLE) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    item = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    if (item != null) {
                        item.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        if (visibility == View.VISIBLE) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so the scroll
                            // happens after the description text is laid out; scrolling earlier
                            // would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // progress dialog while the track info is fetched
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    // Live streams ask the server for listener details; other items read tags from
                    // a local asset or the item's address.
                    if (audioItem.type.isLiveStream()) {

                        // A stream whose last info request failed with -3 or -1 is not asked
                        // again; it shows the dialog with empty metadata at once.
                        if (isDifferentFrom(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            RemoteInfoTask.LoadCallback callback;
                            callback = new RemoteInfoTask.LoadCallback() {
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

                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        // Each non-stream callback clears the task state, closes the progress
                        // dialog and opens dialog 2 with the item's title and description plus
                        // whatever tags the task found.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                // A null result leaves artist, album and year empty.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        final AssetFileDescriptor areaFd;
                        // Assets are opened as file descriptors here on the main thread, and the
                        // descriptor is handed to the task.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String assetFileName;
                                String itemPath = audioItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the item path. Example:
                                // folder "music" and uri "a.mp3" give "music/a.mp3".
                                if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                                    assetFileName = playlistFolder + "/" + itemPath;
                                } else {
                                    assetFileName = itemPath;
                                }
                                areaFd = getAssets().openFd(assetFileName);
                                assetTask.execute(new AssetFileDescriptor[]{areaFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch for, the progress dialog is removed through a posted
                    // runnable rather than from inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {

            // The info view is kept in trackInfoView so onPrepareDialog can fill it; OK and cancel
            // both clear showingTrackInfo so it is not restored after rotation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio113792.this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the pending
                // item; the dialog is removed so a later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Clears the task state right away, then on the main thread closes the progress dialog and
     * fills the info fields: with metadata the title gains the song name and the stream status
     * block is built; without it only the item title and description show.
     */
    private void showTrackInfo(final AudioItem theItem, final StreamMetadata theMetadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    if ((theMetadata == null) || (theMetadata == StreamMetadata.empty())) {
                        trackInfoTitle = theItem.title;
                        shoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (theMetadata.getSongTitle().length() > 0) {
                            // Example: item "Jazz FM" and song "Blue" give "Jazz FM", two line
                            // separators, then "Blue".
                            trackInfoTitle = theItem.title + separator + separator + theMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = theItem.title;
                        }
                        // A non-zero status shows the online text, 0 the offline text.
                        int listenerStatusId = (theMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcast = getString(listenerStatusId) + separator + getString(R.string.metadata_current_listeners, theMetadata.currentListeners, theMetadata.uniqueListeners) + separator +

                                getString(R.string.metadata_peak_listeners, theMetadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, theMetadata.maxListeners) + separator + getString(R.string.metadata_bitrate, theMetadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFrom(theItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null address that differs from lastBadHtml. Example: with lastBadHtml
     * null any non-null address gives true; a null address always gives false.
     */
    private boolean isDifferentFrom(String theHtml) {

        if (theHtml != null) {
            if (! theHtml.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One listener serves both buttons; callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(final String toastText) {

        // Null or empty text shows nothing.
        if ((toastText != null) && (toastText.length() > 0)) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private String getTypeLabel(int type) {
        int typeId;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            // Only the three RingtoneManager types are accepted; any other value throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeId);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent getCurrentIntent = new Intent("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.action.LOAD", null, this, Radio113792_PlaylistManager.class);
        getCurrentIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113792_playlist.json");
        getCurrentIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(getCurrentIntent);
    }

    private void loadDefaultPlaylist() {
        final Intent sendResultsIntent = new Intent("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113792_PlaylistManager.class);
        // An empty playlist with this screen's settings is registered with the manager first; the
        // EXPAND request then fills it from the four resource arrays and saves it afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio113792/radio_playlist_19";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Radio113792_PlaylistManager.setCurrentPlaylist(playlist);

        sendResultsIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113792_track_files);
        sendResultsIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113792_track_titles);
        sendResultsIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113792_track_descriptions);
        sendResultsIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113792_track_types);
        sendResultsIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113792_playlist.json");
        sendResultsIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(sendResultsIntent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Installs the adapter on first use or swaps the playlist into the existing one, scrolls back
     * to the saved row, then performs any pending auto play once both the playlist and the service
     * exist.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113792));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean autoResume = audioService.isStopped();
                    // Same rule as in onServiceConnected: play only when the service is stopped,
                    // or paused on another list.
                    if (autoResume || (audioService.isPaused() && ! sameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean autoResume = audioService.isStopped();
                    if (autoResume || (audioService.isPaused() && ! sameList)) {
                        playTrackAt(0);
                    }
                }
                // Cleared whenever the service is present, so auto play is tried at most once per
                // launch from this path.
                autoPlayOnStart = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so row 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track are stored next to the list position in the
                    // same commit.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        final Intent setCurrentIntent = new Intent("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.action.SAVE", null, this, Radio113792_PlaylistManager.class);
        setCurrentIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113792_playlist.json");

        // The manager reads the current playlist from its static slot, so it must be set before
        // the SAVE intent is started.
        Radio113792_PlaylistManager.setCurrentPlaylist(playlist);
        startService(setCurrentIntent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping playback on the same
     * track: the current index is carried over from the service's list, looked up by item and then
     * by address when needed, and the service's player state is copied in.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches the old playlist, no index is carried
                // over; when it matches neither that nor the new list, the service is left
                // untouched.
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it points at the item the
                    // service is actually on; otherwise the item is searched for in the new list.
                    if ((index == -1) || (! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The gate for most UI updates: true only when the service is bound and holds a playlist equal
     * to this screen's.
     */
    private boolean isPlaybackActive() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the share line: the title followed by album, artist and year in brackets, then the
     * address for remote items, all wrapped in the listening_to text. Example: title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)"; with no title the address alone is used.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        String trackTitle;
        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
                nowPlaying = trackTitle;
            } else {
                trackTitle = item.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {

        // The local starts as null, so the choice falls through in order: this playlist's order,
        // then the service's, then SEQUENTIAL.
        Playlist.PlaybackOrder playbackOrder = null;

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Applies the order to this playlist and the service's playlist, stores its name under
     * PLAYLIST_MODE in the audio preferences, and shows the message when it is not empty.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {

        if (playlist != null) {
            playlist.playbackOrder = order;
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = order;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Same pattern as setPlaybackOrder: service first, then this playlist, then REPEAT_MODE in the
     * preferences, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One private preferences file holds the shuffle and repeat choices.
        final SharedPreferences preferences = this.getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is pinned to the toolbar with its own icon; otherwise it is removed from
        // the menu.
        if (shareInToolbar) {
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

        // The refresh item is kept only for expandable lists; a deferred animation request starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Playlist.PlaybackOrder playbackOrder;
        Playlist.RepeatMode repeatMode;
        switch (id) {

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:

                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:

                String shareText = "";
                // Share text prefers the service's now playing text, ignoring the no_track
                // placeholder, and appends the address of a remote current item; with no active
                // service it formats the playlist's current item; as a last resort it names the
                // app.
                if ((audioService != null) && (audioService.isActive())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (! trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String station = ColorHelper.getAppName(this, iconIndex);
                    shareText = getString(R.string.listening_to, station);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            // Stores the list position and then re-expands the playlist from the resource arrays.
            case R.id.refresh:

                saveListPosition();
                loadDefaultPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle entries leave handled false, so after the order changes the item also
            // goes to the superclass.
            case R.id.shuffle_mode_on:

                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                setPlaybackOrder(playbackOrder, null);

                break;

            case R.id.shuffle_mode_off:

                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaybackOrder(playbackOrder, null);

                break;

            case R.id.repeat_mode_off:

                // Repeat entries only count as handled when a playlist exists; without one they
                // change nothing and fall through to the superclass.
                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }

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

        if (handled) {
            return handled;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        Playlist.RepeatMode repeatMode;

        // Buttons are told apart by view id; ids not listed below are ignored.
        final int id = view.getId();

        // Play pushes this playlist into the service and starts at its current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // While the service plays this list, prev and next go to the service; otherwise only
            // the list's current index moves and the rows are redrawn, without starting playback.
            if (isPlaybackActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {

                String message;
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            if (isPlaybackActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {

                String message;
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL switches
            // back to SEQUENTIAL.
            Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
            if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                setPlaybackOrder(playbackOrder, getString(R.string.audio_shuffle_is_on));
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaybackOrder(playbackOrder, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles repeat as OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from
            // OFF when there is no playlist.
            repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default: break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts from the service, but only while the service plays this
     * screen's playlist; all others are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            RecyclerView.Adapter adapter;
            AudioService.PlaybackState stateEnum;

            if (! isPlaybackActive()) {
                return;
            }

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {

                String status = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant for valueOf
                // to map it.
                stateEnum = AudioService.PlaybackState.valueOf(status);
                switch (stateEnum) {
                    // Preparing shows the new title, switches to the pause button, stops any
                    // blinking and resets progress to 0:00.
                    case Preparing: {
                        String trackTitle;
                        if (audioService != null) {
                            trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseVisibility(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseVisibility(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to the play button and blinks the time display until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets progress to 0:00 and clears the title unless it is already
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {

                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, which may show per-row play state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {

                int seekPosition;
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; after a stop any other text is
                // blanked unless the status line already reads no_track, so a stopped player does
                // not keep showing an old title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {

                String errorText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                // Error text replaces the track title; a missing message changes nothing.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Takes results from the playlist manager service: a loaded or expanded list replaces this
     * screen's playlist and is synced with the service, a failed load triggers an expansion from
     * the resource arrays, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean load = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (load) {

                // Computed before the playlist field is replaced, so it compares the service with
                // the old list; true also when the service has no list yet.
                boolean playbackIsActive = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio113792_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded list always gets repeat OFF and keeps the current playback order.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();
                    if (playbackIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With nothing saved to load, the list is rebuilt by expansion, which ends in a
                // PLAYLIST_EXPANDED broadcast.
                loadDefaultPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playbackIsActive = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist expandedPlaylist = Radio113792_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playbackIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager has no expanded list to give.
                stopRefreshAnimation();
            } else if ("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


            } else if ("com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusValue = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // STATUS must be the exact name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    private boolean isCacheFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // that service gives for it.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background sweep that reconciles cache entries with storage and with what the player is
     * doing, returning whether anything changed so onPostExecute can redraw the list; the activity
     * field must be set before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113792 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean modified = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Storage state and download permission are read once per sweep rather than per
                // item.
                boolean storageAvailable = isExternalStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsPlayer = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, the empty item is used so no row
                    // matches as current.
                    if (playlistIsPlayer) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    String uriKey;
                    boolean matchesCurrent;
                    int trackCount = activity.playlist.size();
                    for (int position = 0; position < trackCount; position++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            uriKey = item.uri;
                            matchesCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uriKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriKey);
                                // A pinned entry is unpinned when storage or its file is gone; a
                                // downloaded, unpinned entry is pinned when its file exists,
                                // otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (! ((storageAvailable) && (activity.isCacheFilePresent(cacheItem.fileName)))) {
                                        activity.audioCacheService.setItemFlag(uriKey, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((storageAvailable) && (activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uriKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriKey, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once downloads are allowed;
                                // PLAYING or STREAMING marks on rows other than the current one
                                // are reset to STOPPED.
                                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (! item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((! playlistIsPlayer) || (! matchesCurrent)) {
                                        activity.audioCacheService.setItemStatus(uriKey, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service's
                            // live state, so the cache view matches the player.
                            if ((playlistIsPlayer) && (matchesCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uriKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriKey, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uriKey, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the storage checks run; play state marks
                    // are left unchanged.
                    AudioItem item;
                    String uriKey;
                    int trackCount = activity.playlist.size();
                    for (int position = 0; position < trackCount; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(position);
                        if (item != null) {
                            uriKey = item.uri;
                            if (activity.audioCacheService.hasItem(uriKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriKey);
                                if (cacheItem.pinned) {
                                    if (! ((storageAvailable) && (activity.isCacheFilePresent(cacheItem.fileName)))) {
                                        activity.audioCacheService.setItemFlag(uriKey, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((storageAvailable) && (activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uriKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriKey, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean modified = (Boolean) result;
            // A result arriving after cancellation is ignored; otherwise the rows are redrawn only
            // when something changed.
            if (! isCancelled()) {
                if (modified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The pause button shows only when playing and the service holds this screen's playlist;
     * otherwise play shows. Example: playing true but another list in the service leaves play
     * visible.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause;
        int visibility;
        if (playing) {
            showPause = isPlaybackActive();
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }
}
