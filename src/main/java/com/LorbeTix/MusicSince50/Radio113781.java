/*
 * Shows a playlist of radio streams and audio tracks in a RecyclerView, with play, pause and stop
 * controls, and drives playback by sending action intents to a bound AudioService. The playlist
 * comes from one of two places: it is built straight from resource arrays, or, when those arrays
 * are expandable, Radio113781_PlaylistManager loads or expands it and reports back through local
 * broadcasts to PlaylistManagerReceiver. Service state changes arrive the same way at
 * AudioServiceReceiver. onStart binds the service and registers the receivers, and onStop undoes
 * both, so UI updates first check that audioService is set and that the service is playing this
 * activity's playlist. Context menu actions set a track as a sound through a permission chain that
 * ends in SetRingtoneService, share text, manage the audio cache, and open a track info dialog
 * that background tasks fill in.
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

public class Radio113781 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * A single Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * The tint for the control icons and texts; applyThemeColor overwrites it once a toolbar theme
     * or swatch color is known.
     */
    private int accentColor = -536870913;
    /**
     * Derived from accentColor by applyThemeColor, through the toolbar theme's accent color when a
     * theme exists.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so a second onStart does not bind again while the first connection is
     * still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Shared by all instances of this activity; isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    /**
     * The ringtone request (menu group 1, 2 or 3) and the track index, carried across the
     * permission dialogs, the system settings screen and the permission callback. -1 means nothing
     * is pending. They are not written to the instance state, so a recreated activity starts with
     * no pending request.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * True only on a fresh launch that did not come from the notification. Cleared once
     * refreshAdapter or onServiceConnected has decided whether to auto-play track 0.
     */
    private boolean autoPlayPending;
    private boolean blinkVisible = false;
    private boolean configChanging;
    /**
     * Created on the thread that builds the activity, the UI thread. Track info callbacks post
     * their dialog and view changes through it.
     */
    private final Handler handler = new Handler();
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private MetadataLoader audioLoader;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Contents of the track info dialog. They are kept in fields and saved in onSaveInstanceState
     * so dialog 2 can be refilled after recreation; trackInfoScrollY is the scroll offset of its
     * description area.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; non-null means a fetch
     * is outstanding, and onCreate uses it to request an immediate playlist load.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Written from the RemoteInfoTask error callback and read by isNewBadHtml. volatile makes a
     * write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Set when the resource arrays describe content that Radio113781_PlaylistManager must expand.
     * It decides whether the playlist is loaded, saved and refreshed through the manager or built
     * locally.
     */
    private boolean playlistExpandable;
    /**
     * The last text written to the track title view. It is saved and restored so the title
     * survives recreation, and it is compared with the no_track string when deciding whether to
     * blank the title.
     */
    private String statusText;
    /**
     * refreshPending keeps the refresh action in the options menu. progressWhenReady records a
     * spinner request made before that menu item existed, so onCreateOptionsMenu can start it
     * later.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private static boolean initialized = true;
    /**
     * Index passed to ColorHelper; -1 until onCreate fills it from the theme.
     */
    int stationId = -1;
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh launch; -1 when none
     * was given or once it has been consumed.
     */
    private int pendingAutoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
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
        return getResources().getStringArray( R.array.activity_000_classes );
    }
    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113781_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Turns the type codes that applyRingtoneOrSound receives into display names: 1 ringtone, 2
     * notification sound, 4 alarm sound. Any other value throws, so callers must convert menu
     * group 3 into 4 before getting here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int resourceId;
        switch (ringtoneType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }
    /**
     * Lowercases the activity type and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 follow the same path. With WRITE_SETTINGS already granted, the
                    // item is set as a sound directly. Otherwise the user is first sent to the
                    // system settings screen, and onActivityResult resumes the request afterwards.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Share text comes from buildTrackDescription; the form that names
                                // the app is used only when that text is empty.
                                String shareText = buildTrackDescription(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, stationId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                }
                break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-and-play, offered only for downloadable items that are not live
                        // streams. A PendingIntent that starts AudioService playing this index
                        // with player type 3 is passed to the cache, together with a second
                        // PendingIntent that loads the saved playlist file through the playlist
                        // manager.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh code from RequestCodes.next().
                            // Intent extras play no part in PendingIntent matching, so reusing a
                            // code with flags 0 could hand back an earlier PendingIntent that
                            // still carries another track's extras.
                            final int requestCode = RequestCodes.next();
                            String sourceItemTitle = audioItem.title;
                            Intent startIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", playlist.id);
                            }
                            startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113781_PlaylistManager.getPrefix());
                            if (sourceItemTitle != null && !sourceItemTitle.isEmpty()) {
                                startIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", sourceItemTitle);
                            }
                            Intent loadIntent = Radio113781_PlaylistManager.createLoadIntent(this, "Radio113781_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent start = PendingIntent.getService(this, requestCode, startIntent, 0);
                            if (start != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the same request goes as a DOWNLOAD intent
                                // to AudioCacheService, with AUTOPLAY set and the start intent
                                // attached.
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, start);
                                } else {
                                    Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", start);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download only, with no autoplay. It makes the same choice between the
                        // bound service and an intent as the download-and-play case.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                cacheIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; while the service is unbound this
                    // action does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the chosen track, just as a tap on the row does.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause acts only when the service is playing this playlist and the chosen row
                    // is its current track; otherwise the action does nothing. Player type 3 and
                    // autoplay off are set on the service before the pause intent is sent.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 17:
                    // Uses the same guards as the pause action, but sends the stop action.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 18: {
                    // For the service's current track, it seeks to 0 and, if the cache service is
                    // bound, sets the cached size to 0. For any other track only the size is
                    // reset, which needs the cache service. The list is redrawn whenever either
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean doCacheSync = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            doCacheSync = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            doCacheSync = true;
                        }
                        if (doCacheSync) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    // Deletes the cached copy of the track, directly through the bound cache
                    // service or through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position first, then asks the playlist manager to
                // rebuild the playlist. The spinner stops when the EXPANDED broadcast, or an
                // ERROR_EXPANDING status, arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String trackName = "";
                // While the service is active, the text is built from its now-playing text, which
                // is skipped when empty or equal to no_track. For remote items, a space and the
                // uri follow. For example, title T on a remote item gives the listening_to text
                // for T, then a space and the uri. Otherwise the playlist's current item is
                // described by buildTrackDescription.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackName = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                String shareText = trackName;
                // Falls back to naming the app when neither source produced any text.
                if (trackName.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, stationId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Before Android 6.0 (API 23), WRITE_SETTINGS has no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so it is already in place when the manager handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.action.SAVE", null, this, Radio113781_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113781_playlist.json");
        Radio113781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Expands the refresh action view if the menu item exists. Otherwise the flag stays set, and
     * onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshProgress() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113781_activity_title);
        // With NO_ID passed to setInflatedId, the inflated root keeps the id it has in the
        // radio_controls layout.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // Keeps any stationId already set; -1 means it is still unset.
        if (stationId == -1) {
            stationId = ColorHelper.getThemeIndex(this);
        }
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingTrackInfoItem != null;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // The auto-play track is read only when there is no saved state, so a recreated
            // activity does not start the track again.
            if (savedInstanceState == null) pendingAutoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Automatic playback of track 0 is armed only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, expandable content is loaded from the saved file with the
        // refresh action enabled, and fixed content is built here. When the manager is busy, no
        // second request is started; the playlist arrives later by broadcast.
        if (!Radio113781_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113781_track_types, R.array.Radio113781_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                long maxAge;
                // A track info dialog that was showing or being fetched requests a load with max
                // age 0. Otherwise the saved playlist may be up to 86,400,000 ms, that is one day,
                // old.
                if (showingTrackInfo || gettingInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable content is built in place from the files, titles, descriptions
                // and types arrays. It keeps the current shuffle order, turns repeat off and uses
                // this class name as its id, then goes to the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio113781/radio_playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio113781_track_files, R.array.Radio113781_track_titles, R.array.Radio113781_track_descriptions, R.array.Radio113781_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start there are no saved flags, so expandability is computed here. The
            // spinner is shown only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113781_track_types, R.array.Radio113781_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio113781_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColor take its colors from the toolbar theme.
        applyThemeColor(-1);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can scroll back when
        // the adapter is next filled.
        saveListPosition();
        configChanging = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls if the service is already bound; a first bind refreshes them
        // again in onServiceConnected.
        updatePlaybackUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio113781_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView makes the next updatePlaybackUi copy the service's now-playing
        // text into the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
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
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio113781_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoView exists only once dialog 2 has been created; the scroll view inside it
        // holds the description.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Sets accentColor and secondaryColor, then tints the play, pause and stop icons and the title
     * and time texts with accentColor. With -1, the color is the text color of the toolbar theme;
     * if no toolbar theme is set, accentColor keeps its previous value. secondaryColor starts as
     * accentColor and is replaced by ThemeUtils.getAccentColor when a toolbar theme exists.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        secondaryColor = accentColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int defaultPrimaryColor, int defaultSecondaryColor) {
        LinearLayout controlsLayout;
        if (defaultPrimaryColor != -1) {
            toolbarColor = defaultPrimaryColor;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(defaultSecondaryColor);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int buttonId = v.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.prev) {
            if (isPlaylistActive()) {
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
        } else if (buttonId == R.id.next) {
            if (isPlaylistActive()) {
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
        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle toggles between sequential and shuffle, with a toast naming the new state.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK, to ALL_TRACKS and back to OFF. With no playlist
            // the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position. With a playlist and a bound service, a pending auto-play track is
     * played, or track 0 when only autoPlayPending is set. That happens only if the service is
     * stopped, or paused on a different playlist. Without a service both flags are kept, so
     * onServiceConnected can still auto-play later.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113781));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The shuffle order comes from the local playlist, then from the service, and otherwise
     * defaults to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to the
     * top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. commit writes synchronously, so the values
     * are stored before the pause finishes.
     */
    private void saveListPosition() {
        final LinearLayoutManager lm = layoutManager;
        if (lm != null) {
            int index = lm.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    // True when the service is playing this activity's playlist.
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * Reports a phone radio when the phone type is anything but PHONE_TYPE_NONE. It also reports
     * true when no TelephonyManager is returned.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * MEDIA_MOUNTED means external storage is mounted readable and writable. Both
     * applyRingtoneOrSound and CacheSyncTask call this static check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Remembers the request and asks the user to allow WRITE_SETTINGS. OK opens this app's page in
     * the system write-settings screen with request code 50, which onActivityResult handles.
     * Cancel, or dismissing the dialog, clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }
    /**
     * Sets the track as a sound once WRITE_EXTERNAL_STORAGE is held. The menu group also serves as
     * the permission request code, so onRequestPermissionsResult knows which sound to apply. If a
     * rationale is due, a confirm dialog comes first and its OK issues the request. With the
     * permission already held, the sound is applied at once and the pending state cleared.
     */
    private void setItemAsSound(final int ringtoneType, final int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEUTRAL:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestType, the menu group stored on
                                // entry.
                                ActivityCompat.requestPermissions(Radio113781.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is requested directly with the group
                // as code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Menu groups map to the type codes that applyRingtoneOrSound expects: 1 and 2 pass
            // unchanged, while 3 becomes 4.
            switch (ringtoneType) {
                case 1:
                    applyRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    applyRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    applyRingtoneOrSound(trackIndex, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneOrSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneOrSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneOrSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setItemAsSound(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Checks in order for mounted storage, a playlist, a valid item, an item that is not a live
     * stream, and a phone radio when the type is 1. The first failure shows a toast and stops.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type code, and
     * it reports back to SetRingtoneReceiver.
     */
    private void applyRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellularRadio() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    /**
     * Ignores null or empty messages.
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
     * OK and Cancel share onOkClick, so that listener tells them apart by its which argument.
     * Dismissal by back or an outside touch goes to onCancel.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onOkClick, final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkClick).setNegativeButton(android.R.string.cancel, onOkClick).setOnCancelListener(onCancel).create().show();
    }
    /**
     * Applies the repeat mode to the service and to the local playlist, and stores its name under
     * REPEAT_MODE in the audio preferences. A toast appears only for a non-empty message.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Shuffle order follows the same pattern: the local playlist, the service's playlist object,
     * and PLAYLIST_MODE in the audio preferences. After onServiceConnected adopts the service's
     * instance the two are one object, which is simply set twice.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
     * with this activity's name, id and current shuffle order, but with no tracks added, becomes
     * the manager's current playlist before the EXPAND intent starts. SAVE_AFTER_EXPANDING is set
     * to true, and the result arrives as PLAYLIST_EXPANDED. The refresh spinner starts at once.
     */
    private void expandPlaylist() {
        Context appContext = getApplicationContext();
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.action.EXPAND", null, appContext, Radio113781_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio113781/radio_playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio113781_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113781_track_files);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113781_track_titles);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113781_track_descriptions);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113781_track_types);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113781_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }
    /**
     * Asks the manager to load the saved playlist file, accepting a maximum age in milliseconds.
     * PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and starts an expansion on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.action.LOAD", null, this, Radio113781_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113781_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced by this one, with player type 3
                // and autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's own instance means later index and mode changes here
                    // act on the object the service plays from.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Like refreshAdapter, this path plays the pending track only if the service is
                // stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (pendingAutoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio113781_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioLoader = null;
        }
    };
    // Toggles the current time view to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Runs in the background to bring cache entries in line with the files on disk and with the
     * player state. It returns whether anything changed, so onPostExecute can redraw the list, and
     * it reaches the owning activity through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113781 activity;
        @Override
        protected void onCancelled() {
        }
        @Override
        protected Object doInBackground(Object[] paramsUnused) {
            // With no playlist or no cache service there is nothing to reconcile, so false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                return false;
            }
            boolean update = false;
            final boolean storageAvailable = isExternalStorageMounted();
            final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            // With the audio service bound, playback state is also reconciled. The current item is
            // taken from the service only while it plays this playlist; otherwise items are
            // compared with AudioItem.empty().
            if (activity.audioService != null) {
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean isCurrentItem = (audioItem.matches(currentItem));
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            // A pinned entry whose file is absent, or whose storage is unmounted,
                            // gets setItemFlag false. An unpinned DOWNLOADED entry gets
                            // setItemFlag true if its file exists and goes back to state NONE
                            // otherwise; either way the list needs redrawing.
                            if (item.pinned) {
                                boolean fileExists = (storageAvailable && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(item.fileName))).exists());
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    update = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (storageAvailable && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(item.fileName))).exists());
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // QUEUED entries are downloaded when the network allows it. Entries
                            // still marked PLAYING or STREAMING that are not the service's current
                            // track are set to STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else {
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while the service
                        // plays, PAUSED while it is paused, and otherwise stays as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            AudioCacheService service;
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.cacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = activity.cacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                service.setItemStatus(uri, state);
                                update = true;
                            } else if (activity.audioService.isPaused()) {
                                service = activity.cacheService;
                                state = CacheItem.CacheState.PAUSED;
                                service.setItemStatus(uri, state);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run, because no player state is
                // available.
                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.pinned) {
                                boolean fileExists = (storageAvailable && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(item.fileName))).exists());
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    update = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (storageAvailable && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(item.fileName))).exists());
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return update;
        }
        @Override
        protected void onPostExecute(Object resultObject) {
            boolean update = (Boolean) resultObject;
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    // Hands a newly loaded playlist to the service, keeping the track the service is on.
    private void loadPlaylistIntoService(Playlist newPlaylist) {
        // If the service plays a playlist that is not the one shown here, the new one is handed
        // over only when it is the same as the service's. The position is carried over: the
        // service's current index if it still points at the service's current item, otherwise that
        // item's place in the new playlist, found first by item and then by uri. For example, if
        // the service is on index 4 and its item 4 is still current, the new playlist also becomes
        // current at 4 when 4 is valid there.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                @SuppressWarnings("unused") int intentPlayerType = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that matches no PlaybackState, and for a missing STATE
                // extra.
                final AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(state);
                switch (audioServiceState) {
                    // Preparing shows the pause button and a zeroed position before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            // Blinking stops and the time view is forced visible, because the
                            // blink may have left it hidden.
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also schedules the progress updater again, once a
                        // second while the service is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the position and starts the blink of the time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, so a
                // stopped player keeps an empty title.
                String playingText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                if (playingText != null && playingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                } else {
                    playingText = getString(R.string.no_track);
                }
                setTrackTitle(playingText);
            } else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Read before the playlist field is replaced. It is true when the service has no
                // playlist or holds the same one as the previous local playlist, so the service
                // should follow the replacement.
                boolean needToUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = Radio113781.this.getShuffleMode();
                // The manager passes the playlist through its static current-playlist slot, not
                // inside the broadcast.
                Playlist receivedPlaylist = Radio113781_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    loadPlaylistIntoService(playlist);
                    refreshAdapter();
                    // A loaded playlist is written back through savePlaylist right after it is
                    // shown.
                    savePlaylist();
                    if ( needToUpdateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ( audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, which also
                // starts the spinner.
                expandPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = Radio113781.this.getShuffleMode();
                Playlist receivedPlaylist = Radio113781_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    loadPlaylistIntoService(playlist);
                    refreshAdapter();
                    if ( needToUpdateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String extra = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws for an unknown status string; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Copies the service position to the seek bar and the time text, showing 0:00 when the
     * position is -1. It reposts itself every 1000 ms while the service is playing and stops on
     * its own once playback stops. updatePlaybackUi or a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Looks up the time view once and caches it; if the layout has no such view, nothing happens.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Makes the position current in the playlist. If the adapter yields an item and a service
     * reference exists, this playlist goes to the service and that index starts. trackTitleView is
     * cleared so updatePlaybackUi fetches the title from the service. While serviceBound is false
     * the play intent also serves as the bind intent; otherwise the controls are refreshed at
     * once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }
    /**
     * Records the text in statusText for saving, then writes it to the cached title view.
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
     * Syncs the controls with the service only while it plays this playlist. The title is copied
     * from the service only while trackTitleView is not yet cached. The time shows the position,
     * or 0:00 for -1 or an inactive service, and the progress updater is scheduled while the
     * service plays.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int playerPosition = audioService.getPosition();
                setCurrentTimeText((playerPosition != -1 ? TimeFormatter.format(playerPosition) : "0:00"));
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * The pause button replaces play only while this activity's playlist is playing; otherwise
     * play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Builds the listening_to text for an item: the title with album, artist and year in
     * parentheses, then the uri for remote items, and just the uri when there is no title. For
     * example, title T with no album, artist A and year Y gives "T (A, Y)". A null item, or one
     * with neither title nor uri, gives listening_to with an empty name.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackName = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog either way clears showingTrackInfo, so
                                // onSaveInstanceState records it as closed.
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
                ProgressDialog dlg;
                dialog = dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is running. removeDialog discards the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View trackTitleView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackTitleLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setText(trackInfoArtist);
                            trackTitleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.GONE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.GONE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setVisibility(View.GONE);
                        }
                    }
                    trackTitleView = trackInfoView.findViewById(R.id.album_heading);
                    trackTitleLineView = trackInfoView.findViewById(R.id.album_line);
                    trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setText(trackInfoAlbum);
                            trackTitleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.GONE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.GONE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setVisibility(View.GONE);
                        }
                    }
                    trackTitleView = trackInfoView.findViewById(R.id.year_heading);
                    trackTitleLineView = trackInfoView.findViewById(R.id.year_line);
                    trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setText(trackInfoYear);
                            trackTitleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.GONE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.GONE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setVisibility(View.GONE);
                        }
                    }
                    trackTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackTitleLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setText(trackInfoShoutcast);
                            trackTitleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.GONE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.GONE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setVisibility(View.GONE);
                        }
                    }
                    trackTitleView = trackInfoView.findViewById(R.id.description_heading);
                    trackTitleLineView = trackInfoView.findViewById(R.id.description_line);
                    trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setText(trackInfoDescription);
                            trackTitleTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog is laid out.
                            // It restores the offset saved in onSaveInstanceState, or 0 after a
                            // new fetch.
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
                        if (trackTitleView != null) {
                            trackTitleView.setVisibility(View.GONE);
                        }
                        if (trackTitleLineView != null) {
                            trackTitleLineView.setVisibility(View.GONE);
                        }
                        if (trackTitleTextView != null) {
                            trackTitleTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    // Live streams query their status through RemoteInfoTask unless the uri equals
                    // lastBadHtml; in that case empty metadata is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(StreamMetadata liveMetadata) {
                                    showTrackInfo(audioItem, liveMetadata);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // A page without a status line records this uri, so the next
                                    // request for the same stream skips the fetch.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = html;
                                    }
                                    showTrackInfo(audioItem, null);
                                }
                            });
                            trackInfoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        // For files, the callback copies the tag fields. A null info leaves
                        // artist, album and year empty, and a missing title falls back to the
                        // item's title. description is null here, so the item's own description is
                        // used. The dialog work is posted through handler to the UI thread.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                final String title = info != null ? info.title : null, artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "", description = null;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = (description != null && description.length() > 0) ? description : audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items are opened by file descriptor, with the playlist folder
                        // prefixed when it is non-empty. Other items are fetched by their uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetFilePath = audioItem.uri;
                                final String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetFilePath = playlistFolder + "/" + assetFilePath;
                                }
                                // If the asset cannot be opened, the fetch state is cleared, and
                                // the progress dialog is removed in favour of a
                                // track_info_unavailable toast.
                                assetTask.execute(getAssets().openFd(assetFilePath));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio113781.this, R.string.track_info_unavailable, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio113781.this, R.string.track_info_unavailable, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }
    /**
     * Clears the fetch state and, on the UI thread, fills the dialog fields from a live-stream
     * result. Null, or the very StreamMetadata.empty() instance by reference, gives only the item
     * title. Otherwise the song title follows the item title after a blank line, and the stream
     * block lists status, listeners, peak, maximum and bitrate. Artist, album and year are set to
     * empty strings here.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? trackItem.title + separator + separator + metadata.getSongTitle() : trackItem.title);
                        // A status of 0 shows offline; any other value shows online.
                        trackInfoShoutcast = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }
    /**
     * True for a non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
}
