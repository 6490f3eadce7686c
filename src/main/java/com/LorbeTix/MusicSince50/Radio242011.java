/*
 * Shows one fixed radio playlist in a list with play, pause and stop controls, and hands playback
 * to a bound AudioService. The playlist is either built directly from resource arrays or, when
 * those arrays need expanding, loaded from and saved to a JSON file by the
 * Radio242011_PlaylistManager service. That service answers through local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns playback broadcasts into seek bar,
 * time and title updates, but only while the service is playing this screen's playlist. The
 * playlist field is shared with the service: it is handed over, or replaced by the service's own
 * instance, each time the two are reconciled. onStart binds the service and registers the three
 * receivers, and onStop undoes all of it, so every service call here has to tolerate a null
 * audioService.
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

/**
 * Serves as the click listener for its own control buttons and as both listeners of the
 * PlaylistAdapter rows. A row tap therefore arrives at onItemClick, and a long press builds its
 * menu in onCreateItemContextMenu.
 */
public class Radio242011 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the theme index has not been read yet. onCreate fills it from ColorHelper, and the
     * share paths use it to look up the app name for their fallback text.
     */
    int themeIndex = -1;
    /**
     * The context-menu group and the track index are kept here while a permission dialog or the
     * system settings screen is open. The value -1 in both means nothing is pending. The group
     * value also serves as the request code given to requestPermissions.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the toolbar swatch and painted behind the music controls. primaryColor and
     * accentColor keep their fixed ARGB start value until applyToolbarColor replaces them.
     */
    private int toolbarColor;
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound is set only once onServiceConnected runs. serviceBinding is set before
     * bindService is called, so a second onStart does not bind again while the first connection is
     * still pending. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    private MetadataLoader cacheHolder;
    private LocalBroadcastManager broadcastManager;

    /**
     * The refresh menu item, whose action view is expanded to act as a spinner. It is null before
     * the menu exists or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * starts the spinner when the flag is set, and the flag is saved in the instance state bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * The content view of the track info dialog. It is inflated once in onCreateDialog and filled
     * again in each onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * The scroll offset of the track info dialog. onSaveInstanceState reads it from the live view,
     * and onPrepareDialog applies it once layout is done.
     */
    int trackInfoScrollY;

    /**
     * These texts fill the track info dialog. A null or empty value hides the matching heading,
     * divider and text view.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Managed dialog ids, passed to showDialog and removeDialog and dispatched in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The playlist shown by the adapter. It is built from resources, taken from the playlist
     * manager after a load or expand, or swapped for the service's instance when both describe the
     * same playlist.
     */
    private Playlist playlist;

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager. It enables loading, saving and the refresh menu entry, and it survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed, at most
     * once, to start track 0 once both the service and a playlist exist.
     */
    private boolean autoPlayPending;

    /**
     * Keeps the refresh entry in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog should be on screen. OK or cancel clears it, and it is
     * saved across recreation so the dialog can be filled again.
     */
    boolean showingTrackInfo;

    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The visibility the blinker applies on its next tick. It is flipped after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * The display rotation read in onCreate. It stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * The menu group ids for ringtone, notification and alarm (1, 2 and 3) double as permission
     * request codes. onRequestPermissionsResult switches on them to know which sound type to set.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;

    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;

    private static final int CONTEXT_MENU_GROUP_ALARM = 3;

    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * The cache group ids are dispatched in onContextItemSelected to the audio cache service, or
     * to intents for it when no service is connected.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 11;

    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;

    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    /**
     * These player group ids act on one row: play it, or pause, stop or rewind it if it is the
     * service's current track.
     */
    private static final int CONTEXT_MENU_GROUP_PLAYER = 14;

    private static final int CONTEXT_MENU_GROUP_PLAY = 15;

    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;

    private static final int CONTEXT_MENU_GROUP_STOP = 17;

    private static final int CONTEXT_MENU_GROUP_REPLAY = 18;

    /**
     * Holds the value saved by GetTrackInfoListener.onError for codes -3 and -1. While a stream's
     * uri equals it, track info for that stream skips the network fetch. It is declared volatile,
     * so a write made on one thread is seen on others.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item as "title (artist, album, year)" with empty parts left
     * out, and appends the uri for remote items. For example, title "News", artist "Host", no
     * album and year "1999" gives "News (Host, 1999)". With no title the uri alone is used. Every
     * result goes through the listening_to format string, including the empty text for a null
     * item.
     */
    private String buildListeningText(AudioItem ai) {
        String listeningToText = "";
        if (ai != null) {
            String trackStatus = ai.title;
            if (trackStatus != null && trackStatus.length() > 0) {
                String trackStatus2 = trackStatus;
                {
                    String artist = ai.artist;
                    String album = ai.album;
                    String year = ai.year;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;
                    // The parentheses are added only when at least one of artist, album or year is
                    // present, so a bare title has no empty "()".
                    if (hasArtist || hasAlbum || hasYear) {
                        trackStatus2 += " (";
                        // Artist leads when present, and album and year follow it, each with a
                        // comma. Without an artist the album leads, and the year stands alone only
                        // when neither of the others is present.
                        if (hasArtist) {
                            trackStatus2 += artist;
                            if (hasAlbum) {
                                trackStatus2 += ", " + album;
                            }
                            if (hasYear) {
                                trackStatus2 += ", " + year;
                            }
                        } else if (hasAlbum) {
                            trackStatus2 += album;
                            if (hasYear) {
                                trackStatus2 += ", " + year;
                            }
                        } else if (hasYear) {
                            trackStatus2 += year;
                        }
                        trackStatus2 += ")";
                    }
                    // A remote item also gets its uri, so the shared text points to the stream
                    // itself.
                    if (ai.isRemote()) {
                        if (trackStatus2.length() > 0) {
                            trackStatus2 += " ";
                        }
                        trackStatus2 += ai.uri;
                    }
                }
                listeningToText = trackStatus2;
            } else {
                // An untitled item falls back to its uri. If the uri is empty too, the format
                // receives an empty string.
                String url = ai.uri;
                if (url != null && url.length() > 0) {
                    listeningToText = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to,
                listeningToText);
    }

    /**
     * The last step before a sound is set: it needs WRITE_EXTERNAL_STORAGE. If the permission is
     * already held, the sound is set at once. Otherwise it is requested, after a rationale dialog
     * when the platform asks for one. The request code is the menu group, and the track index
     * stays in pendingPermissionCode because a request code can carry only one value.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {

        // Stored before any branch, so the result callback and the rationale dialog both find the
        // track and type.
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmationDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmationDialog gives the same listener to OK and Cancel,
                                // so the button id decides. Only OK goes on to request the
                                // permission, and everything else clears the pending values.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending group becomes the request code, which is how
                                        // onRequestPermissionsResult tells the three sound types
                                        // apart.
                                        ActivityCompat.requestPermissions(Radio242011.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We have permission
            switch (ringtoneType) {
                // The menu group is mapped to its RingtoneManager type. Any other group sets
                // nothing, and the pending values are cleared either way.
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }
    /**
     * The request code is the menu group from requestRingtonePermission. When the first result is
     * GRANTED, the pending track is set as that sound type. An empty result array, as returned
     * when a request is interrupted, counts as a denial. The pending values are cleared after
     * every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * The static shared checker decides whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242011_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The parent screen classes come from a resource array rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 means none was found, which leaves the controls' background as it was. The
     * title color goes on to applyToolbarColor, where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Picks primaryColor from the argument or from the toolbar theme's text color, then derives
     * accentColor from that theme. It then tints the play, pause and stop icons and colors the
     * title and time texts. If the argument is -1 and there is no toolbar theme, the previous
     * primaryColor stays. SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColor(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeIndex != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        this, toolbarThemeIndex));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // Without a toolbar theme the accent equals the primary color. With one, the theme's
        // accent is used and primaryColor is passed as its fallback value.
        this.accentColor = this.primaryColor;
        int toolbarThemeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeIndex != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
                    toolbarThemeIndex), this.primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up in order: the controls stub, button listeners and the list, then the restored state,
     * then the playlist source, and finally the volume stream, the ad, the rotation and the theme
     * colors. The playlist comes from the manager's JSON when the resources are expandable, or is
     * built directly from the resource arrays. If the manager is already busy, only the flags are
     * predicted and the result arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Radio242011_activity_title);
        // The stub with id music_controls is replaced by the radio_controls layout. If inflation
        // returns nothing, the stub is hidden instead.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View v = musicControlsStub.inflate();
            if (v == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if they are not cached yet. updatePlayPauseButtons also
        // looks them up lazily.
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
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full layout pass on updates.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ColorHelper.getThemeIndex(this);
        }
        boolean trackInfoPending;
        // This restores what onSaveInstanceState wrote. trackInfoPending becomes true when the
        // info dialog was showing or a fetch was under way, which later shortens the playlist load
        // age to 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // AutoPlayTrack is read only on a fresh create, so recreation does not restart a track.
        // Its default of -1 means no track was requested.
        Intent intent = getIntent();
        boolean cameFromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            cameFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A relaunch from the playback notification, or a recreation, must not start track 0 by
        // itself.
        autoPlayPending = (savedInstanceState == null && !cameFromNotification);
        // When the manager is idle the playlist source is decided here. Otherwise the LOADED or
        // EXPANDED broadcast delivers the playlist later.
        if (!Radio242011_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not loading or expanding, so check if we have the expanded version already
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio242011_track_types, R.array.Radio242011_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // With the normal age of 86400000 ms, a saved file older than one day is not
                // reused. A PLAYLIST_NOT_LOADED broadcast then triggers expandPlaylist.
                long maxAgeMillis = 86400000; // 1 day, 24 * 3600 * 1000 milliseconds
                if (showingTrackInfo || trackInfoPending) {
                    // Don't wait for a refresh while track info is shown or being fetched
                    maxAgeMillis = 0;
                }
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Not expandable, so use the template playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name, source, repeat mode and id are set in expandPlaylist, so both
                // ways of building the playlist describe it alike.
                builder.name = "Radio242011/radio_playlist_31";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio242011_track_files,
                        R.array.Radio242011_track_titles,
                        R.array.Radio242011_track_descriptions,
                        R.array.Radio242011_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Loading or expanding in background
            if (savedInstanceState == null) {
                // Predict whether the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio242011_track_types, R.array.Radio242011_track_files);
                // Restored state keeps its saved flags. Only a fresh create predicts expandability
                // while the manager is still busy.
                needRefresh = playlistExpandable;
            }
            // An expand that started before recreation keeps its spinner running until
            // PLAYLIST_EXPANDED or the ERROR broadcast arrives.
            if (Radio242011_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window manager's default display gives the current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * The content ad is loaded again into the same layout once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager service to load the saved JSON, unless it is older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
     * broadcast, so it is handled only while onStart has PlaylistManagerReceiver registered.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.action.LOAD",
                null, this,
                Radio242011_PlaylistManager.class);
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio242011_playlist.json");
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    String trackInfoTitle;

    /**
     * Managed dialogs are created once per id and reused until removeDialog drops them. The fetch
     * progress dialog is removed after each use, so every track info request gets a fresh one. The
     * content is filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // OK and cancel only clear showingTrackInfo. The dialog itself stays managed and is
            // filled again before the next show.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
            }
            // Indeterminate, because the fetch tasks report no progress.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch with interruption, forgets the item
                        // and removes the dialog, so a later request starts from scratch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    /**
     * Runs before every show of a managed dialog, including the automatic re-show after
     * recreation. For the progress dialog this is where the fetch is started, so a restored
     * pendingTrackItem restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // After recreation the managed info dialog is shown again by the framework. Its
                // fields are refilled only if the restored flag says it was open.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        titleText.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section follows this pattern: with no text, the heading,
                    // divider and value are all hidden; otherwise all three are shown with the
                    // value set.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // description. A scrollTo before layout would be clamped to the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                }
                break;
            }
            // There are three ways to fetch: RemoteInfoTask on a live stream's uri, AssetInfoTask
            // on a file descriptor for bundled assets, and FetchTrackInfoTask on any other uri.
            // All of them report to one GetTrackInfoListener bound to the item.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml, or a null uri, skips the fetch
                        // and shows the dialog with empty metadata. That yields only the title and
                        // the description.
                        if (isNotLastBadHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            GetTrackInfoListener getTrackInfoListener =
                                    new GetTrackInfoListener(pendingItem);
                            RemoteInfoTask task = new RemoteInfoTask(getTrackInfoListener);
                            metadataTask = task;
                            task.execute(pendingItem.uri);
                        } else {
                            StreamMetadata streamMetadata = StreamMetadata.empty();
                            showTrackInfo(pendingItem, streamMetadata);
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        GetTrackInfoListener getTrackInfoListener = new GetTrackInfoListener(
                                pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(getTrackInfoListener);
                            metadataTask = assetInfoTask;
                            try {
                                String uri = pendingItem.uri;
                                String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    // Assets sit under the playlist's folder. For example, folder
                                    // "radio" and uri "a.mp3" open "radio/a.mp3".
                                    uri = subfolder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetInfoTask.execute(fd);
                            } catch (IOException e) {
                                // The task never started, so the state is cleared here. The dialog
                                // removal and the toast are posted, so they run after the current
                                // prepare call has returned.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    showToast(getString(
                                                            R.string.metadata_status_error_no_file));
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            FetchTrackInfoTask fetchTrackInfoTask =
                                    new FetchTrackInfoTask(getTrackInfoListener);
                            metadataTask = fetchTrackInfoTask;
                            fetchTrackInfoTask.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // No item was pending, for example after its fetch was already cancelled, so
                    // the just-shown progress dialog is removed and an error toast shown.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.metadata_status_error_no_uri));
                                    }
                                }
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * The item whose info is being fetched. It is saved as a Parcelable in the bundle, so the
     * fetch can start again when the managed dialog is prepared after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * The fetch that is running now. It is cancelled by the progress dialog's cancel and by
     * onDestroy, and cleared by every result path.
     */
    TrackInfoTask metadataTask;

    /**
     * True only for a non-null url that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null url passes.
     */
    private boolean isNotLastBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it. Null or empty messages are ignored.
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
     * OK and Cancel share one click listener, which must switch on the button id. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmationDialog(String message, DialogInterface.OnClickListener listener,
                                        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the task state at once, then posts the dialog work to the main-thread handler,
     * because stream callbacks may arrive elsewhere. Metadata counts as empty only if it is the
     * exact StreamMetadata.empty() instance, since the comparison is by reference.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String shoutcast;
                            if (streamMetadata != null &&
                                    streamMetadata != StreamMetadata.empty()) {
                                // The platform line separator splits the title and the status
                                // lines inside the dialog's text views.
                                String crlf = System.getProperty("line.separator");
                                // With a non-empty song title the dialog title becomes the item
                                // title, a blank line, then the song title. Otherwise only the
                                // item title is shown.
                                trackInfoTitle = (streamMetadata.getSongTitle().length() > 0
                                        ? item.title + crlf + crlf + streamMetadata.getSongTitle()
                                        : item.title);
                                // A status of 0 reads as offline and anything else as online.
                                // After it follow lines for current and unique listeners, peak,
                                // maximum and bitrate.
                                shoutcast = getString(streamMetadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + crlf +
                                        getString(R.string.metadata_current_listeners,
                                                streamMetadata.currentListeners,
                                                streamMetadata.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners,
                                                streamMetadata.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners,
                                                streamMetadata.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate,
                                                streamMetadata.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                shoutcast = "";
                            }
                            trackInfoShoutcast = shoutcast;
                            // Streams carry no artist, album or year, so those sections are
                            // hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNotLastBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * A single callback object serves every fetch task. It implements both the stream callback and
     * the track info callback and stays bound to the item it was created for.
     */
    class GetTrackInfoListener implements RemoteInfoTask.LoadCallback, TrackInfoCallback {
        AudioItem item;

        GetTrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onLoaded(final StreamMetadata streamMetadata) {
            showTrackInfo(item, streamMetadata);
        }

        /**
         * The value stored here is later compared with a stream's uri by isNotLastBadHtml. Every
         * error still ends in a toast through onTrackInfoError.
         */
        @Override
        public void onError(final String html, final int code) {
            // Only codes -3 and -1 keep the address.
            if (code == -3 || code == -1) {
                lastBadHtml = html;
            }
            onTrackInfoError(getString(R.string.unable_to_get_track_info));
        }

        /**
         * Unlike the other callbacks, this one calls removeDialog and showDialog directly instead
         * of posting them. It must therefore be invoked on the main thread.
         */
        @Override
        public void onTrackInfo(final TrackInfo info) {
            metadataTask = null;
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

        /**
         * Clears the task state and posts the progress dialog removal and the toast to the main
         * thread.
         */
        public void onTrackInfoError(final String message) {
            metadataTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                isNotLastBadHtml(item.uri);
                                showToast(message);
                            }
                        }
                );
            }
        }
    }

    /**
     * Used when the app cannot write system settings. On OK it opens the system screen for this
     * package with request code 50. The pending type and track stay stored until onActivityResult
     * picks them up.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        // Cancel, any other button and a dismissal clear the pending request. Only OK keeps it.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        };
        showConfirmationDialog(message, positiveListener, cancelListener);
    }

    /**
     * Request code 50 is the write-settings screen. If writing is now allowed and a request is
     * still pending, the flow continues to the storage permission step. If it is not allowed, the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The flag is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Guards run in order: mounted storage, a playlist, a valid index, not a live stream, and for
     * ringtones a phone radio. The first guard that fails shows a long toast. If all pass, the
     * item, the playlist folder and the type go to SetRingtoneService, which does the work.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index yields null, which reports "could not get selected item"
                // instead of throwing.
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                        : null);
                if (audioItem != null) {
                    // The type label comes from getRingtoneTypeLabel, so ringtoneType must be one
                    // of its three types.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist folder is passed along so the service can find bundled
                        // files under that subfolder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, including inside the toast-building paths that call this method.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The later null checks on audioService cover a null result from serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null) {
                // Returning to a paused playback of this playlist starts the blinking time at
                // once, without waiting for a state broadcast.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState
                            .Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Reconciles the playlists. An empty service gets this screen's playlist, while a
            // service already playing the same playlist keeps its own instance, which this screen
            // and the adapter then adopt. A service busy with another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // share playlist with service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(servicePlaylist)) {
                    // use playlist from service because playback is already underway
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist. A paused playback of this playlist is never restarted. Any explicit
                // autoPlayTrack wins over autoPlayPending, and both are consumed even when nothing
                // plays.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared audio_cache.dat is selected and this screen's own cache file is
     * merged into it, then deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio242011_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Runs on each blinker tick. It applies blinkVisible and then flips it, so the time
            // view alternates between visible and invisible while paused.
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

    /**
     * Binds the audio service at most once per start cycle and registers the audio, ringtone and
     * playlist receivers only if they are not already registered. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The stored player type is read on each start, so a preference change takes effect when
        // the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is pending. playTrackAt
        // may also bind when the service was not bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playbackIntent = new Intent(
                    "com.LorbeTix.MusicSince50.audio.action.START",
                    null,
                    this, AudioService.class);
            // The same player type value 3 is written to the service in every later hand-over.
            playbackIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Local broadcasts are used, so only components inside this app reach the receiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // These five actions cover every answer the playlist manager gives to LOAD, EXPAND and
        // SAVE.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Covers the case where the service stayed bound, which gives no fresh onServiceConnected
        // call.
        updateNowPlayingUi();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only with a connected cache service, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A background pass that reconciles the cache entries of each playlist item with storage and
     * playback. It returns a Boolean telling whether any entry changed. onPostExecute then redraws
     * the list. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio242011 activity;
        @Override
        protected Object doInBackground(Object[] loadParams) {
            // Nothing changes without both a playlist and a cache service, so the result stays
            // false.
            Playlist activePlaylist = activity.playlist;
            boolean changed = false;
            if ((activePlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a playback service the pass also mirrors the current item's playback state
                // into its cache entry. Without one, only the download state is checked.
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // item matches as current.
                    AudioItem currentItem = (isThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < trackCount &&
                            !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A downloaded entry keeps its flag only while storage is
                                    // mounted and its cache file exists. Otherwise the flag is
                                    // cleared.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry that is not yet pinned gets pinned when
                                    // its file is present, and is reset to NONE otherwise. Both
                                    // cases count as a change.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Only a QUEUED download is resumed, and only for downloadable
                                // items that are not live streams. A PLAYING or STREAMING entry
                                // that is no longer the current item of this playlist becomes
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are resumed only while downloads are allowed, and only for
                                // cacheable items that are not live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (isThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    // Any other service state leaves the entry as it is and is not
                                    // counted as a change.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, the same pinned and downloaded checks run, but
                    // playback states are left as they are.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < trackCount &&
                            !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is still available is skipped, and any
                                // other pinned entry loses its pin. Unpinned entries matter only
                                // when DOWNLOADED.
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;

            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. Redraws the list only if the pass finished and changed
         * something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only or removed card reads as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 writing settings needs no runtime approval, so the method reports true. From
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    /**
     * Ignores every playback broadcast unless the bound service is playing this screen's playlist.
     * State changes adjust the buttons, the seek bar, the time blinker and the title. Position,
     * title text and error broadcasts update single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // throws for any other value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is being prepared, so the service's title is taken, the pause button
                    // shown, blinking stopped, and the seek bar and time reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // The blinker starts flashing the time while playback is paused.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it already shows the no_track text,
                        // which stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the rows, so their play-state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown as formatted time even without a seek bar. A missing extra
                // reads as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the no_track text. A non-empty title arriving after a
                // stop is blanked, unless no_track is already shown, which matches the Stopped
                // handling above.
                String currentTitle =
                        intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                if ((currentTitle == null) ||
                        (currentTitle.length() == 0)) {
                    currentTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.
                                PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        currentTitle = "";
                    }
                }
                setTrackTitle(currentTitle);
            } else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line. A missing message leaves the title
                // unchanged.
                String errorMessage =
                        intent
                                .getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds, unregisters the three receivers and drops cached views.
     * Each step is guarded, so a stop without a matching start does nothing harmful.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio242011_PlaylistManager.isSavingOrExpanding(this)) {
                // save playlist (live stream time)
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is also cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView makes the next updateNowPlayingUi read the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private String statusText;

    /**
     * The list position is saved on every pause, so restoreScrollPosition finds it the next time
     * the adapter is set.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row and the playlist's player state and current index in this
     * screen's own preferences. -1 (no row fully visible) is stored as 0. commit writes
     * synchronously before the pause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Only an expandable playlist is refreshed after a restart. EXPANDED status leads to a new
     * expand, SAVED to a reload of the file with the one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio242011_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L); // 1 day, 24 * 3600 * 1000 milliseconds
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is taken from the live
     * view only while the info dialog is open, and otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share entry is pinned to the action bar with its icon when shareShownAsAction is set,
     * and removed otherwise. The refresh entry is kept only when needRefresh is set, and a spinner
     * requested earlier starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareShownAsAction) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The super overload receives the inflater and false as extra arguments.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This screen keeps no current track of its own, so this entry only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The repeat entries do nothing without a playlist, so the item then goes to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                result = false;
                break;
            }
            // The scroll position is saved before the expand replaces the playlist, so
            // refreshPlaylistAdapter can restore it.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            // Uses the service's now-playing text when the service is active, unless that text is
            // the no_track placeholder, and adds the uri of a remote current item. Without an
            // active service the playlist's current item is formatted by buildListeningText, and
            // the app name is the last fallback.
            case R.id.share: {
                String shareText = "";
                if (audioService != null &&
                        audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText +=
                                getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem livePosition = audioService.getCurrentItem();
                    if (livePosition != null && livePosition.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += livePosition.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no track is selected, and the share then falls
                    // back to the app name.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorHelper.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
            }
        }
        // Items not handled here, or handled with a false result, go to super.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The same file name is written as a literal in loadPlaylistWithMaxAge and savePlaylistFile,
     * and all three must agree.
     */
    private static final String savedPlaylistFile = "Radio242011_playlist.json";

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it
     * afterwards. A fresh empty playlist with this screen's name, source, order, repeat mode and
     * id is handed over through the manager's static setCurrentPlaylist. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio242011_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio242011/radio_playlist_31";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio242011_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242011_track_files);
        refreshIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242011_track_titles);
        refreshIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242011_track_descriptions);
        refreshIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242011_track_types);
        refreshIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                savedPlaylistFile);
        // Saving after expanding is why the EXPANDED handler, unlike LOADED, does not call
        // savePlaylistFile.
        refreshIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(refreshIntent);
        // The spinner stops in the EXPANDED or ERROR_EXPANDING handler, or in onStop.
        startRefreshAnimation();
    }

    private Toast toast = null;

    /**
     * Creates the adapter on first use, with this screen as its listeners, and afterwards only
     * swaps its playlist. It then restores the saved scroll. Auto-play follows the same rule as
     * onServiceConnected, and its flags are consumed only when both a playlist and a service
     * exist. Otherwise they wait for the connection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio242011));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No explicit track and no pending launch auto-play means nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity file behind getPreferences, that
     * holds the playback order and repeat mode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A track index taken from the launch intent. -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * The order comes from the playlist if there is one, else from the service, else it is
     * SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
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
     * Applies the order to this screen's playlist and to the service's playlist, which may be the
     * same object, and stores its name under PLAYLIST_MODE. The toast appears only for a non-empty
     * message, which the menu paths do not pass.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, the local playlist gets it directly,
     * and it is stored under REPEAT_MODE. The toast appears only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scrolls to the row stored by savePlaylistState, or to row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pause is shown only while playing this screen's playlist, and play is shown otherwise.
     * Exactly one of the two buttons is visible after any call where both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * The time view is looked up lazily, because onStop does not keep it.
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
     * statusText is stored even when the view is missing, so the title survives recreation through
     * the bundle.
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
     * If the refresh item exists, its action view is expanded as the spinner. Otherwise the
     * request is remembered until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the spinner and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Marks the track as current, then hands the playlist to the service and sends a play intent
     * with the index. If the adapter has no item there or no service is bound, only the current
     * index changes. Clearing trackTitleView makes the next UI update fetch the new title.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            // A service that was unbound in between is bound again with the same intent, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Shows the service position once a second. -1 means no position yet and shows "0:00". It
     * reposts itself only while the service is playing, so a pause ends the loop until
     * updateNowPlayingUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only with a bound service and a playlist that isSameAs the service's playlist. Most
     * broadcast and UI updates depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True when there is no telephony manager at all, or when the phone type is anything but
     * PHONE_TYPE_NONE, which devices without a phone radio report.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The value passed is the row position. A negative value is ignored.
     */
    @Override
    public void onItemClick(int viewId) {
        if (viewId >= 0) {
            playTrackAt(viewId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the track index and its group id selects the action in
     * onContextItemSelected. With the flag values below, the menu holds at most Track Info and
     * Share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemNumber) {
        // An invalid index gives an empty menu. A valid index whose item is null gets a generic
        // header and no Track Info entry.
        if (playlist != null && playlist.isValidIndex(itemNumber)) {
            AudioItem audioItem = playlist.getItem(itemNumber);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // add 'Track Info' menu item
                contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                        itemNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, because setAsRingtoneOrSound refuses
            // ringtones without one.
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE,
                        itemNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION,
                        itemNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_ALARM,
                        itemNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE,
                        itemNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * These flags gate both building the menu entries and handling them, so a disabled entry does
     * nothing even if its group id arrives.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean shareShownAsAction = true;

    /**
     * An item id of -1 carries no track, so it goes to super. Every group handled here returns
     * true, even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != -1) {
            Intent intent = null;
            String shareText;
            switch (menuItem.getGroupId()) {
                // Sound entries first make sure the app can write settings, then request storage
                // permission. Both steps keep the group and track index in the pending fields.
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_RINGTONE,
                                    menuItem.getItemId());
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE,
                                    menuItem.getItemId());
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION,
                                    menuItem.getItemId());
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION,
                                    menuItem.getItemId());
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM,
                                    menuItem.getItemId());
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM,
                                    menuItem.getItemId());
                        }
                    }
                    break;
                }
                // Only downloadable items that are not live streams can be cached and played. The
                // play request is wrapped in a PendingIntent and handed to the cache service to
                // fire once the download is ready.
                case CONTEXT_MENU_GROUP_CACHE_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                        if (audioItem != null) {
                            if ((audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                                // Each PendingIntent gets its own code from RequestCodes.next(),
                                // because PendingIntents with the same component and request code
                                // match each other regardless of extras.
                                int requestCode = RequestCodes.next();
                                Playlist activePlaylist = playlist;
                                String title = audioItem.title;
                                intent = new Intent(
                                        "com.LorbeTix.MusicSince50.audio.action.PLAY",
                                        null,
                                        this, AudioService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                                        menuItem.getItemId());
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                                        3);
                                if (activePlaylist != null) {
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID",
                                            activePlaylist.id);
                                }
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio242011_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                                }
                                // The load intent lets the service reload this screen's saved
                                // playlist file when it fires the play request.
                                Intent loadIntent =
                                        Radio242011_PlaylistManager.createLoadIntent(
                                                this, savedPlaylistFile);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                loadIntent, 0));
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode,
                                                intent, 0);
                                if (pendingIntent != null) {
                                    // A connected cache service is called directly. Otherwise a
                                    // DOWNLOAD intent carries the uri, AUTOPLAY true and the play
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // A plain download without auto-play, again limited to downloadable items that are
                // not live streams.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent(
                                            "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a connected cache service. Without one, nothing is sent.
                case CONTEXT_MENU_GROUP_CACHE_CANCEL: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Deleting works either through the connected cache service or through a DELETE
                // intent to it.
                case CONTEXT_MENU_GROUP_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Both player groups play the selected row.
                case CONTEXT_MENU_GROUP_PLAYER:
                case CONTEXT_MENU_GROUP_PLAY: {
                    playTrackAt(menuItem.getItemId());
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_GROUP_PAUSE: {
                    if (audioService != null) {
                        // Pause and stop act only on the row that is the current track of the
                        // playlist the service is playing.
                        if (playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItem.getItemId()))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null) {
                        if (playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItem.getItemId()))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track, playback rewinds to 0 and its cached size is reset. For
                // another track only the cached size is reset, and only when a cache service is
                // connected. The list is redrawn only if something was reset.
                case CONTEXT_MENU_GROUP_REPLAY: {
                    if (audioService != null && playlist != null) {
                        boolean clearCached = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(menuItem.getItemId()), 0);
                            }
                            clearCached = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(menuItem.getItemId()), 0);
                            clearCached = true;
                        }
                        if (clearCached) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                            if (audioItem != null) {
                                shareText = buildListeningText(audioItem);
                                // A blank text falls back to the app name. The share starts only
                                // when an intent was built, so the error toasts end the action.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ColorHelper.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuItem.getItemId());
                        if (track != null) {
                            // The item is stored before the progress dialog is shown, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Set on connection and cleared in onDestroy. An unbind in onStop leaves it set.
     */
    private AudioService audioService;

    /**
     * Refreshes the title, time, progress loop and buttons, but only while the service plays this
     * screen's playlist. The title is taken from the service only when trackTitleView is unset,
     * which is the case after onStop or playTrackAt.
     */
    private void updateNowPlayingUi() {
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
                    // The progress loop begins one second from now and then keeps itself going
                    // while playback lasts.
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * request starts, so the service saves this instance. A PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.action.SAVE",
                null, this, Radio242011_PlaylistManager.class);
        saveIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio242011_playlist.json");
        Radio242011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service is playing a playlist that neither matches the old one nor isSameAs the
        // new one, nothing is changed. Otherwise the new playlist copies the service's current
        // index, or finds the service's current item by item and then by uri. It also takes over
        // the player state and is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, if the service's index 2 still holds its current item, index 2
                    // is kept. If that item now sits at 5 in the new list, indexOf returns 5. If
                    // the item is absent, -1 leaves the new index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play, pause and stop go to the service. Prev and next go to the service when it plays this
     * playlist, and otherwise only move the local index. The shuffle indicator toggles the order,
     * and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // start playback service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
                    // Play resumes the playlist's current index, or 0 when there is no playlist.
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                            3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without playback the selection moves locally and the list is redrawn to show
                    // it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Sequential switches to shuffle, and shuffle switches back to sequential.
                if (getPlaybackOrder() == Playlist.PlaybackOrder
                        .SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Without a playlist the cycle starts as if repeat were OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with repeat OFF and the current order, sync it with the service and refresh the list, and
     * LOADED also saves it and resumes the paused blink. NOT_LOADED falls back to expanding, and
     * an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is decided against the playlist before it is replaced: the service gets the
                // new one only if it has none or holds the same playlist.
                boolean startPlayback = audioService != null;
                if (startPlayback) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    startPlayback = servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist);
                }
                // The repeat mode is always reset to OFF, while the playback order carries over
                // from the current playlist or service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist currentPlaylist = Radio242011_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The freshly loaded playlist is written back to the file right away.
                    savePlaylistFile();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // saved file was not loaded, so expand
                expandPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED, minus the save, which the manager already does after
                // expanding. The spinner stops even when no playlist came back.
                boolean startPlayback = audioService != null;
                if (startPlayback) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    startPlayback = servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist currentPlaylist = Radio242011_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Success. Nothing else to do.

            } else if ("com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A missing STATUS extra is ignored. A present one must name a PlaylistStatus
                // constant, or valueOf throws.
                String statusString = intent
                        .getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only a failed expand ends the spinner, and other error statuses leave it
                        // as it is.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Set by cacheConnection. The cache menu actions fall back to intents for AudioCacheService
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The running cache pass. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The fetch task is cancelled so that its result callbacks do not try to show dialogs on a
     * destroyed activity. The service reference is dropped before super runs.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Created when the activity instance is constructed on the main thread, so every posted dialog
     * and toast runs there.
     */
    private final Handler handler = new Handler();
}
