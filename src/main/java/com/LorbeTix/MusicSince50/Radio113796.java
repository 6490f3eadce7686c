/*
 * Runs one radio screen: a list of tracks, play, pause and stop controls, a track-info dialog and
 * per-track context actions. Playback is delegated to a bound AudioService through start intents,
 * and downloads go to AudioCacheService, called directly when bound or reached by intent
 * otherwise. A fixed playlist is built in onCreate from resource arrays; an expandable one is
 * loaded or expanded by Radio113796_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist for the list and the service.
 * AudioServiceReceiver repaints title, time and buttons only while the service holds a playlist
 * matching this one. onStart binds the service and registers the receivers, and onStop undoes
 * both; dialog and refresh state survives recreation through onSaveInstanceState and onCreate.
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

public class Radio113796 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle; it is kept even when the title view is missing, saved as
     * "StatusText" and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * Playlist file name passed to the playlist manager for LOAD, SAVE and EXPAND requests and for
     * the reload PendingIntent built in the context-menu play case.
     */
    private static final String TRACK_NAME = "Radio113796_playlist.json";
    /**
     * Set true when the framework asks for a retained non-configuration instance and set false
     * again in onPause.
     */
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    /**
     * Address of a live stream whose info request failed with code -3 or -1; isNewHtml compares
     * against it so that stream is shown without a new query. It is saved and restored under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private MenuItem refreshMenuItem;

    /**
     * Remembers that refresh progress was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu replays the request once the menu item exists.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays; it decides between
     * the playlist manager and building the playlist in place, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Playlist shown in the list. It is replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, and by the service's own instance when that one matches on connection.
     */
    private Playlist playlist;
    private MetadataLoader pendingRequest;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * True between onServiceConnected and onStop's unbind; while false, playTrack binds again.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; cleared with serviceBound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Service instance taken from the binder on connection; null before that and after onDestroy,
     * so each use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * -1 marks the value as not yet read; onCreate fills it from ColorHelper.getThemeIndex, and
     * the share paths pass it to ColorHelper.getAppName.
     */
    int defaultColor = -1;
    /**
     * Tint used by applyColorTheme for the play, pause and stop images and for the title and time
     * text; it keeps this initial value when no toolbar theme or palette colour is found.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These three flags gate the ringtone, notification-sound and alarm entries in both
     * onCreateItemContextMenu and onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * One toast reused by showStatusToast, so a quick second message replaces the text of the
     * first instead of queueing behind it.
     */
    private Toast statusToast = null;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Phase of the current-time blink; the blinkController runnable applies it to the time view
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity; task callbacks post through it so dialog and
     * view work runs there.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Codes 1 to 3 serve three roles: the sound type kept in pendingPermissionType, the
     * storage-permission request code, and the switch keys in onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when it returns with this code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Sound type and track index waiting on a permission or settings round trip; -1 in either
     * means nothing is pending, and every completion or refusal path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * True while the track-info dialog should be visible; saved so a recreated activity can show
     * the same content, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved across recreation and reapplied by a post in
     * onPrepareDialog; a newly shown info dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track-info dialog; a null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids for the showDialog/removeDialog calls; the progress dialog is the one that starts the
     * info fetch in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_ID = 3;
    /**
     * Used as context-menu group ids, which select the action in onContextItemSelected; the menu
     * item id carries the track index.
     */
    private static final int CONTEXT_MENU_ITEM_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ITEM_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ITEM_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ITEM_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_PLAY_LOCAL = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_REMOTE = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE_LOCAL = 16;
    private static final int CONTEXT_MENU_ITEM_STOP_LOCAL = 17;
    private static final int CONTEXT_MENU_ITEM_RESTART_LOCAL = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;
    /**
     * Track whose info is being fetched; saved as a parcelable so onCreate can treat a restored
     * fetch like a showing dialog, and cleared when a result or cancel arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, -1 when absent;
     * refreshPlaylistAdapter or onServiceConnected, whichever first has both playlist and service,
     * consumes it once.
     */
    private int autoPlayIndex = -1;
    /**
     * True on a fresh start not opened from a notification; the same consumers as autoPlayIndex
     * then start track 0 once, and only when no explicit index was given.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    /**
     * Display rotation captured at the end of onCreate, -1 when no display is available.
     */
    private int lastRotation = -1;


    /**
     * Builds the controls and list, restores dialog, title and refresh state from
     * savedInstanceState, then obtains the playlist: if the manager is already loading or
     * expanding it waits for that broadcast, otherwise expandable playlists are requested from the
     * manager and fixed ones are built here. Binding the service and registering receivers are
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113796_activity_title);

        // Inflate the layout file for the playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is absent once it has replaced itself with its inflated layout, so this null
        // check keeps a repeated lookup from failing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Nothing was inflated, so hide the container
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Get references to the playback control buttons and set the click listener of each
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Get a reference to the playlist view and set its properties
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, letting it skip a
        // relayout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only read the theme index while the field still holds the -1 marker.
        if (defaultColor == -1) {
            defaultColor = ColorHelper.getThemeIndex(this);
        }
        boolean showing_progress = false;
        if (savedInstanceState != null) {
            // showing_progress becomes true when the info dialog was visible or an info fetch was
            // pending at save time; it later picks a max age of 0 for the playlist load.
            showingTrackInfo = showing_progress = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showing_progress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Putting the restored status back into the title view keeps the last message visible
            // after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags drive the refresh menu item and must be back before
            // onCreateOptionsMenu runs.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        boolean autostart = false;
        if (startingIntent != null) {
            // The auto-play index is read only when there is no saved state, so a rotation does
            // not start the requested track a second time.
            if (savedInstanceState == null) autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            autostart = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first start from a notification sets autostart, so autoPlayPending is false
        // and track 0 is not forced, though an "AutoPlayTrack" extra is still honoured.
        autoPlayPending = savedInstanceState == null && !autostart;

        // When the manager is busy with this playlist, its broadcast will deliver the result, so
        // no new load or build is started here.
        if (!Radio113796_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113796_track_types, R.array.Radio113796_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a max age of 86400000 ms (24 hours) normally and 0 when a track-info
                // dialog or fetch was restored; the answer arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !showing_progress ? 86400000L : 0L);
            }
            else {
                // Builds a fixed playlist from the four resource arrays, using the same name and
                // id that expandPlaylist gives its placeholder, and shows it at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio113796/radio_playlist_9";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio113796_track_files,
                        R.array.Radio113796_track_titles, R.array.Radio113796_track_descriptions,
                        R.array.Radio113796_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playbackOrder = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name as id ties this playlist to this activity.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the expandability flags are recomputed; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113796_track_types, R.array.Radio113796_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio113796_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyColorTheme to take its colour from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Keeps the share item as an always-visible action with its icon, or removes it when
     * shareInActionBar is false. The refresh item is kept only when needRefreshAction is set; if
     * refresh progress was requested before the menu existed, it is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here because showRefreshProgress and hideRefreshProgress
        // need the item itself, and they fall back to the progressWhenReady flag while it is null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles repeat, shuffle, share, refresh, stop and go-to-current items. Repeat changes need a
     * playlist, while shuffle changes are saved to preferences even without one; items not handled
     * here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle items pass no message, so setPlaylistMode changes the order silently and
            // result stays false.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // Share text comes from the service when it is active, else from the selected playlist
            // track, else a generic line with the app name.
            case R.id.share:
                String shareText = "";
                // Example: an active service playing remote "Song" at URI U gives
                // listening_to("Song") followed by a space and U; a title equal to no_track
                // contributes nothing, leaving only the URI.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Nothing is playing, so share the selected track of the playlist instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }
                // Covers the case where neither the service nor the playlist produced any text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that restoreScrollPosition, run when the
                // expanded playlist arrives, returns to the same row.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The stop request goes through startService with the service's own stop action, so it
            // reaches the running service instance.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopPlayIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopPlayIntent);
                }
                result = true;
                break;
            // No jump to the current track is made here; the item only shows the no_current_track
            // message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        // Unhandled or refused items still get the superclass's chance to handle them.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches a per-track action: the menu item's id is the track index and its group id
     * selects the action, as set up in onCreateItemContextMenu. Unknown groups and id -1 go to the
     * superclass; all other groups report handled even when their checks stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId(); // The index of the track being clicked
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only remote, non-live tracks take this path: the track is cached first, and the PLAY
            // intent travels as a PendingIntent that the cache service fires once the download
            // lets playback start.
            case CONTEXT_MENU_ITEM_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so a later request does not match and reuse an earlier PendingIntent
                        // with an equal intent.
                        int requestCode = RequestCodes.next();
                        int flags = 0;
                        Playlist playlist2 = playlist;
                        String trackTitle = audioItem.title;
                        Intent audioIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this,
                                AudioService.class);
                        audioIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null)
                            audioIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", playlist2.id);
                        audioIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio113796_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            audioIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", trackTitle);
                        // A PendingIntent that reloads the saved playlist file rides along in the
                        // PLAY intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio113796_PlaylistManager.newLoadIntent(this, Radio113796.TRACK_NAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, flags);
                        audioIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                audioIntent, flags);
                        // A null PendingIntent stops the request and shows an error toast instead.
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the autoplay flag and PendingIntent starts it.
                            if (audioCacheService != null)
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            else {
                                Intent cacheItemIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheItemIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                cacheItemIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                cacheItemIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
                                                          pendingIntent);
                                startService(cacheItemIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same track filter as the play case, but AUTOPLAY is false, so the file is only
            // downloaded.
            case CONTEXT_MENU_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheItemIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                                    audioItem.uri);
                            cacheItemIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                            startService(cacheItemIntent);
                        }
                        else
                            audioCacheService.download(audioItem.uri);
                    }
                }
                break;
            // Cancelling needs the bound cache service; with no binding this case does nothing.
            case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Both play groups play the track straight from the playlist with playTrack.
            case CONTEXT_MENU_ITEM_PLAY_LOCAL:
            case CONTEXT_MENU_ITEM_PLAY_REMOTE:
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track, so another row's menu cannot pause whatever is playing.
            case CONTEXT_MENU_ITEM_PAUSE_LOCAL:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_ITEM_STOP_LOCAL:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // On the current track of this playlist, restart seeks the service to 0 and resets the
            // cached size; for any other track, only the cached size is reset, and only when the
            // cache service is bound. Either change then redraws the list.
            case CONTEXT_MENU_ITEM_RESTART_LOCAL:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        needRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        // A cached size of 0 is what the redrawn row will show for this track.
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached copy, directly through a bound cache service or by a
            // DELETE intent.
            case CONTEXT_MENU_ITEM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheItemIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                                    audioItem.uri);
                            startService(cacheItemIntent);
                        }
                        else
                            audioCacheService.deleteItem(audioItem.uri);
                    }
                }
                break;
            // Share text for the chosen row is built by getNowPlayingText; a missing item or
            // playlist shows an error toast and no share sheet opens.
            case CONTEXT_MENU_ITEM_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            String shareText = getNowPlayingText(item2);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Writing a ringtone needs the system write-settings grant first (checked by
            // canWriteSettings); with it, the storage-permission step follows at once, otherwise
            // the user is sent to the settings screen and onActivityResult resumes.
            case CONTEXT_MENU_ITEM_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(RINGTONE_REQUEST_CODE, id);
                    else
                        requestWriteSettingsAndSet(RINGTONE_REQUEST_CODE, id);
                }
                break;

            case CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, id);
                    }
                    else
                        requestWriteSettingsAndSet(NOTIFICATION_SOUND_REQUEST_CODE, id);
                }
                break;

            case CONTEXT_MENU_ITEM_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(ALARM_SOUND_REQUEST_CODE, id);
                    else
                        requestWriteSettingsAndSet(ALARM_SOUND_REQUEST_CODE, id);
                }
                break;

            // Showing the progress dialog is what starts the info fetch: onPrepareDialog reads
            // pendingTrackInfoItem and launches the matching task.
            case CONTEXT_MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        pendingTrackInfoItem = ai;
                        showDialog(TRACK_INFO_PROGRESS_ID);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionReceived = intent.getAction();

            if (!"com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(actionReceived)) {
                "com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(actionReceived);
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls: state changes, position ticks, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionReceived = intent.getAction();

            // Broadcasts are dropped unless the service holds a playlist matching this one, so
            // playback from another playlist never repaints this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(actionReceived)) {
                String stateString = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant; any other
                // string throws IllegalArgumentException and a missing extra throws
                // NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing refreshes the position and schedules progressUpdater through
                    // updatePlaybackUi, then stops the blink and forces the time visible, since a
                    // blink may have left it hidden.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the time text blinking until another state stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped rewinds the seek bar and time, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button straight away and rewinds
                    // the progress display for the coming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so rows reflect the playing track and its
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(actionReceived)) {
                // The seek position is applied to the bar when one is present and always to the
                // time text through TimeFormatter.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionReceived)) {
                // An empty title becomes no_track; while the service is stopped and the title is
                // not no_track, the title is set to empty, so a text update cannot restore the
                // title that the stop cleared.
                String nowPlayingText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // If the name of the current audio track is null or empty, then show the generic
                // "No Track" message.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(actionReceived)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load falls back to expanding, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionReceived = intent.getAction();

            if ("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionReceived)) {
                // This is computed before the playlist field is replaced, so it asks whether the
                // service holds no playlist or the previous one, in which case the new list is
                // handed over.
                boolean replacingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Also read before the replacement, so the previous playlist's shuffle order
                // carries over to the new one.
                Playlist.PlaybackOrder shuffleMode = getPlaylistMode();
                // The manager exposes its result through a static holder rather than the broadcast
                // extras.
                Playlist newPlaylist = Radio113796_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat is reset to OFF for every newly loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // Sync comes before the adapter refresh so the list opens on the service's
                    // current track.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // Hands the new list to the service a second time when it held no playlist or
                    // the old one; when the service held another playlist, syncServicePlaylist
                    // already returned without handing over.
                    if (replacingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist makes the time blink again on the fresh
                    // controls.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionReceived)) {
                // When no saved playlist could be loaded, the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionReceived)) {
                // Same steps as a load, minus the save, since the expand request asked the manager
                // to save after expanding; the refresh progress ends even when no playlist
                // arrived.
                boolean replacingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio113796_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (replacingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.ERROR".equals(actionReceived)) {
                // valueOf requires the STATUS extra to name a PlaylistStatus constant; only
                // ERROR_EXPANDING changes anything here.
                String statusString = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // Hands the newly loaded playlist to the audio service, keeping the track it is playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. With a service that has a playlist,
        // a matching new list inherits its current track and player state; a non-matching one
        // leaves the service untouched. A service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // The same instance already carries its own index, so only the player state is
                // copied.
                if (activePlaylist != newPlaylist) {
                    // A different list that does not match is not handed to the service, and the
                    // method returns at once.
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by URI.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays an item at index 4 of its list; if the
                            // new list holds that item at 6, index becomes 6 and the new list
                            // selects row 6.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // playerType is set to 3 on every path through this method that hands a playlist to
            // the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both analytics names are fixed strings: the activity title resource and "Radio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113796_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Example: "Radio".toLowerCase() + "_event" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The view is looked up lazily and re-found after onStop or playTrack clears the cached
     * reference.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Lazily finds and caches the time view; blinkController and progressUpdater rely on this
     * cached field.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Selects the track in the playlist before handing it to the service, so the service receives
     * the list already on that track, and then sends PLAY with the index. Nothing is sent when the
     * adapter has no item at that index or the service is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlaybackUi write the new
            // now-playing text, since it sets the title only when this field is null.
            trackTitleView = null;
            // An unbound service is bound again with the play intent; onServiceConnected then
            // refreshes the UI, so an immediate refresh is only done when already bound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * The pause button shows only when playback started and the service is on this playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playbackStarted) {
        // Example: the service playing a different playlist gives playing = false, so this screen
        // shows its play button.
        boolean playing = playbackStarted && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null address different from the last stream that failed its info request,
     * i.e. a stream worth querying.
     */
    private boolean isNewHtml(String html) {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Finishes a track-info fetch for a stream: clears the task and pending item, then on the
     * handler thread removes the progress dialog, fills the dialog fields and shows the info
     * dialog. Artist, album and year are emptied so those sections hide.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_ID);
                    String trackInfoText;
                    // The shared empty metadata instance, compared by reference, means no stream
                    // data, and the dialog then shows only the title and description.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String lineEnding = System.getProperty("line.separator");
                        // Example: item title "Radio A" with song "Song B" gives "Radio A", two
                        // line separators, then "Song B"; an empty song title leaves just "Radio
                        // A".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + lineEnding + lineEnding + metadata.getSongTitle() : item.title;
                        // The status text lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line, each from a string resource.
                        trackInfoText = getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineEnding +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + lineEnding +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                         lineEnding +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                         lineEnding +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    }
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog fields are set before showDialog because onPrepareDialog copies
                    // them into the views.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Routes the control buttons. Play, pause and stop need a bound service; previous and next
     * move the service when it plays this playlist and otherwise only move the list's selection.
     * Shuffle toggles the order and repeat cycles through its modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startPlayIntent = new Intent(audioService.getPlayAction(), null, this,
                                                        audioService.getClass());
                    int startTrackIndex;
                    if (playlist != null)
                        startTrackIndex = playlist.getCurrentIndex();
                    else startTrackIndex = 0;
                    startPlayIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", startTrackIndex);
                    startPlayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    startService(startPlayIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pausePlayIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pausePlayIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopPlayIntent = new Intent(audioService.getStopAction(), null, this,
                                                        audioService.getClass());
                    startService(stopPlayIntent);
                }
            } else if (id == R.id.prev) {
                // When another playlist (or none) is in the service, previous and next move only
                // this list's selection and redraw it, leaving playback alone.
                if (isPlayingThisPlaylist()) {
                    Intent prevPlayIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevPlayIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextPlayIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextPlayIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.PlaybackOrder shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL)
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, restores
     * the saved scroll row, then runs any pending auto-play once both a playlist and the service
     * exist. Without the service the auto-play flags stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio113796));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll row saved by saveListState is applied after each playlist change.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An explicit index takes precedence over the default start at track 0; both flags are
            // cleared whether or not playback started.
            if (autoPlayIndex >= 0) {
                boolean replacingPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. Example: service paused on this same playlist gives false, so the
                // paused track stays paused.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !replacingPlaylist))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean replacingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !replacingPlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Takes the text colour of the toolbar theme when passed -1, else the given colour; the accent
     * colour of that theme becomes secondaryColor. Then tints the play, pause and stop images and
     * colours the title and time text.
     */
    private void applyColorTheme(int audioColor) {
        if (audioColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            // Without a toolbar theme, primaryColor keeps its previous value.
            if (toolbarTheme != 0) {
                audioColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = audioColor;
            }
        }
        else
            primaryColor = audioColor;
        // secondaryColor falls back to the primary colour when the theme lookup is skipped.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        // SRC_IN keeps each icon's shape and fills it with the colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only when it holds this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when the cached title view is null, which is the case
                // after onCreate, onStop or playTrack.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                setCurrentTimeText(currentPosition != -1 ?
                        TimeFormatter.format(currentPosition) : "0:00");

                // Starts the one-second refresh loop of progressUpdater only while audio is
                // playing.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Buttons follow isPlaying, so an active but paused service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick of the BlinkTimer flips the time view between visible and invisible; every caller
     * that stops it also sets the view visible again.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Refreshes the seek bar and time from the service, then reposts itself after 1000 ms while
     * the service is playing; the loop ends on the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                // The repost goes through the seek bar when there is one, otherwise through the
                // time view.
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves the first fully visible row, plus the playlist's player state and current track, to
     * this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // If we can't get reliable info about the position of the first visible item,
            // assume it's the first one.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                // NO_POSITION is reported when no row is fully visible, and row 0 is stored
                // instead.
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved under "listIndex", defaulting to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A named preference file holds the shuffle and repeat choices, apart from the
     * activity-private file used for scroll state.
     */
    private SharedPreferences getAudioActivityPreferences() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Negative indexes are ignored; others play the tapped row and log the analytics event.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony when the type is a ringtone. Passing all of them starts
     * SetRingtoneService with the item, the playlist folder and the type; each failure shows a
     * toast.
     */
    private void setItemAsSound(int id, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // A ringtone is refused on devices reporting no phone radio, while
                        // notification and alarm sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a message with OK and Cancel buttons, both routed to the same click listener, which
     * tells them apart by the button value; back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClick, DialogInterface.OnCancelListener cancelClick) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelClick)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and callers pass only the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Assumes telephony when no TelephonyManager is available, and reports none only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Before Android M no write-settings grant is needed, so this returns true; from M it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The order comes from the local playlist, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder value = null;

        if (value == null) {
            if (playlist != null) {
                value = playlist.playbackOrder;
            }
            else if (audioService != null) {
                value = audioService.getPlaybackOrder();
            }
            else {
                // Default to sequential playback
                value = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Matches by playlist only; a stopped service still holding this playlist counts as playing
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stores the sound type and track, then asks whether to open the write-settings screen. OK
     * launches it for this package with WRITE_SETTINGS_REQUEST_CODE, and onActivityResult
     * continues; cancel or any other button clears the pending values.
     */
    private void requestWriteSettingsAndSet(final int type, final int id) {
        pendingPermissionType = type;
        pendingPermissionPosition = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // Scheme "package:" plus the application id opens the
                                        // settings page of this app.
                                        intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                });
    }

    /**
     * Sets the sound at once when storage write permission is granted. Otherwise it shows a
     * rationale dialog before requesting, or requests directly, using the sound type as request
     * code so onRequestPermissionsResult can pick the sound type, with the track still kept in
     * pendingPermissionPosition.
     */
    private void setAsSoundWithPermission(int type, int id) {
        pendingPermissionType = type;
        pendingPermissionPosition = id;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case RINGTONE_REQUEST_CODE:
                    setItemAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setItemAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_CODE:
                    setItemAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // After a direct set, the pending values are cleared so onActivityResult cannot replay
            // the request.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        } else {
            // A rationale is shown only when the platform reports that the user refused before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio113796.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds; its
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.action.LOAD", null,
                this, Radio113796_PlaylistManager.class);
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", TRACK_NAME);
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, each when present,
     * persists it as "PLAYLIST_MODE" and shows the message when it is non-empty.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder newMode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = newMode;
        }
        SharedPreferences prefs = getAudioActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and local playlist, each when present, persists it as
     * "REPEAT_MODE" and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * The playlist is published to the manager's static holder before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.action.SAVE", null,
                this, Radio113796_PlaylistManager.class);
        saveIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", TRACK_NAME);
        Radio113796_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or removed storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, adds the URI for
     * remote items, and wraps the result in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item2) {
        String shareText = "";
        if (item2 != null) {
            String trackTitle = item2.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item2.artist;
                String album = item2.album;
                // The third part is taken from the item's year field.
                String albumArtist = item2.year;

                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                // Example: title "T", artist "A" and year "Y" with no album give "T (A, Y)"; a
                // title with no other parts stays "T".
                if (hasArtist || hasAlbum || hasAlbumArtist) {
                    shareText = trackTitle + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                            if (hasAlbumArtist)
                                shareText += ", " + albumArtist;
                        }
                        else if (hasAlbumArtist)
                            shareText += ", " + albumArtist;
                    }
                    else if (hasAlbum) {
                        shareText += album;
                        if (hasAlbumArtist)
                            shareText += ", " + albumArtist;
                    }
                    else if (hasAlbumArtist)
                        shareText += albumArtist;
                    shareText += ")";
                }
                else
                    shareText = trackTitle;
                // Remote items append a space and their URI so the share reaches the stream
                // itself.
                if (item2.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += item2.uri;
                }
            }
            else {
                // Without a title the URI alone is used, or nothing when it is empty too.
                String path = item2.uri;
                if (path != null && path.length() > 0)
                    shareText = item2.uri;
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Expands the refresh item's action view as a busy indicator; with no menu item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Clearing progressWhenReady also cancels a request that never reached the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Publishes an empty placeholder playlist with this activity's name and id, then asks the
     * manager to rebuild the playlist from the four resource arrays and save it; the result
     * arrives as PLAYLIST_EXPANDED and the refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113796_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio113796/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio113796_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113796_track_files);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113796_track_titles);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113796_track_descriptions);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113796_track_types);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", TRACK_NAME);
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
        // again.
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Reconciles AudioCacheService entries with the playlist, the files on storage and the
     * service's playback, off the main thread. The result is true when any entry changed, which
     * makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio113796 radio;

        /**
         * Does nothing without a playlist and a bound cache service. With the audio service it
         * also starts queued downloads and sets playback states; without it, only pinned and
         * downloaded entries are checked against their files.
         */
        @Override
        protected final Object doInBackground(Object[] obj) {
            Playlist playlist = radio.playlist;
            boolean result = false;
            if (playlist != null && radio.audioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used so no row
                    // here matches as the playing one.
                    AudioItem playingItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean samePos = item.matches(playingItem);
                            if (radio.audioCacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemPath);
                                // A pinned entry whose file is missing, or whose storage is
                                // unmounted, has its flag cleared with setItemFlag(false).
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(itemPath, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry with its file present gets
                                    // setItemFlag(true); with the file gone it is reset to NONE.
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state read before the updates above decides the next step: a
                                // queued remote non-live item starts downloading when downloads
                                // are allowed.
                                CacheItem.CacheState next = cacheItem.state;
                                if (downloadAllowed && next == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((next == CacheItem.CacheState.PLAYING || next == CacheItem.CacheState.STREAMING) &&
                                       (!playingThisPlaylist || !samePos)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    radio.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state; when it is neither playing nor paused the item
                            // is skipped.
                            if (playingThisPlaylist && samePos) {
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(itemPath, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service no playback states or downloads are touched.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (radio.audioCacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemPath);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(itemPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;

            // A cancelled task leaves the list as it was, even when entries changed.
            if (!isCancelled() && result) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connection, takes the service from the binder, refreshes the controls, resumes the blink
     * when paused on this playlist, then reconciles playlists and runs any pending auto-play.
     * onServiceDisconnected only clears serviceBound and keeps the service reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through serviceRef, and get() may yield null, which
            // the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // A service with no or an empty playlist receives this one; a matching one replaces
            // the local playlist so both share one instance and index.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(activePlaylist)) {
                    // The playlists match, so use the one held by the AudioService.
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(activePlaylist);
                    }
                }
                // Auto-play is allowed when the service is stopped, or paused on a playlist for
                // which isSameAs is false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Same consumption rule as in refreshPlaylistAdapter: an explicit index wins over
                // track 0 and both flags are cleared.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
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

    /**
     * On connection, selects "audio_cache.dat" as the cache file before merging in
     * "Radio113796_cache.dat", so the merge lands in the selected file; a disconnect drops the
     * pending metadata request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio113796_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position is saved every time the activity leaves the foreground.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Marks that the framework is retaining an instance for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, refreshes the ads and checks the manager's status: EXPANDED
     * triggers a new expansion, SAVED reloads the file with a max age of 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio113796_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels any running info task so its callback cannot show dialogs afterwards, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the palette colour, or -1 for the
     * theme colour, goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout audioControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlLayout != null) {
                audioControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(paletteColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The content ad is loaded again whenever the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability of the parent screen is decided by the shared parentChecker for the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding it, cancels the
     * cache task, unbinds the service and unregisters the three receivers registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Radio113796_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interrupt lets the cache loop stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The binding flags are cleared so onStart binds again on the next start.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver field is nulled after unregistering so onStart creates and registers a new
        // one.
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
        // Cached views are cleared so they are looked up again, and the title is rewritten by the
        // next updatePlaybackUi.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Reads the player type preference, binds the audio service with a START intent unless a bind
     * is done or pending, registers the receivers that onStop removes, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second onStart from binding again while the first connection is
        // still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioPlayIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
            audioPlayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(audioPlayIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration happens only when the field is null, so receivers are never registered
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The first refresh may find no service yet; onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Saves the dialog, refresh and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Creates the info dialog, whose OK and cancel both clear showingTrackInfo, and the
     * indeterminate progress dialog, whose cancel stops the running task. Content is filled in
     * onPrepareDialog, which runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState reach into it later.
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
            case TRACK_INFO_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a task is running; then the task and pending item
                        // are dropped and the dialog removed so a new request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog, copies the saved fields into the view and hides sections whose text is
     * null or empty. For the progress dialog, starts the fetch for pendingTrackInfoItem: a stream
     * status query, an asset file read, or a remote fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
            if (showingTrackInfo && trackInfoView != null) {
                // An empty title shows the track_has_no_title string instead of a blank line.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                View headerView = trackInfoView.findViewById(R.id.artist_heading),
                       lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be reached.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView fscrollView = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    fscrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
            case TRACK_INFO_PROGRESS_ID:
            // Captured in a final local because the task callbacks run later and must use this
            // item even if the field changes.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried for their Shoutcast status, unless that failed before
                    boolean retry = isNewHtml(item.uri);
                    // A stream already recorded in lastBadHtml is not queried again and shows
                    // empty info at once.
                    if (retry) {
                        pendingTrackInfoItem = item;
                        // The callbacks of RemoteInfoTask both finish through showTrackInfo, so
                        // the progress dialog is always removed.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
                                new RemoteInfoTask.LoadCallback() {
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
                                });
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    // Non-stream items are read for artist, album and year; the callback closes
                    // the progress dialog and shows the info dialog with those fields.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback getInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            // A null result leaves artist, album and year empty.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    // Asset tracks are opened through the asset manager; other items are fetched
                    // by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(getInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filePath = item.uri,
                                    folder = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and URI "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves the URI alone.
                            if (folder != null && !"".equals(folder))
                                filePath = folder + "/" + filePath;
                            AssetFileDescriptor aFD = getAssets().openFd(filePath);
                            assetInfoTask.execute(aFD);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On a failed open, the task is dropped and the dialog is closed
                            // through showTrackInfo with empty metadata, posted to the handler.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FetchTrackInfoTask fetchInfoTask = new FetchTrackInfoTask(getInfoListener);
                        trackInfoTask = fetchInfoTask;
                        fetchInfoTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // Nothing is pending, for example after a cancel, so the progress dialog is
                // removed instead of waiting forever.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_ID);
                    }
                });
            }
            break;
        }
    }

    /**
     * Builds the long-press menu for a valid row; each entry uses the action constant as its group
     * id and the row index as its item id, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, listIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in
            // setItemAsSound.
            if (ringtoneMenuEnabled &&
                    hasTelephony())
                menu.add(CONTEXT_MENU_ITEM_SET_RINGTONE, listIndex, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND, listIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(CONTEXT_MENU_ITEM_SET_ALARM_SOUND, listIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(CONTEXT_MENU_ITEM_SHARE, listIndex, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm, using the track stored in
     * pendingPermissionPosition; a refusal does nothing, and the pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Returning from the write-settings screen resumes the pending sound request when the grant
     * was given and a request is stored; otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingPermissionPosition);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores null or empty messages; otherwise shows the text in the single reused toast.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }
}
