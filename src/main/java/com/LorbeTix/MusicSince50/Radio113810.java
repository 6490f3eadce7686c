/*
 * Drives a playlist screen for audio tracks and streams: it builds or loads the playlist, shows it
 * in a RecyclerView and controls playback through a bound AudioService. The playlist comes
 * straight from resource arrays or, when expandable, from a playlist-manager service that loads,
 * expands and saves it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into title, time,
 * seek-bar and play/pause updates, but only while the service is playing this activity's playlist.
 * Binding and receiver registration happen in onStart and are undone in onStop, so
 * service-dependent code must tolerate a null audioService. Context-menu actions cover track info
 * dialogs, sharing, cache downloads and setting a track as a device sound; that last one passes a
 * write-settings check and a storage-permission request before SetRingtoneService is started.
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

/**
 * The activity is the click listener for its own transport buttons and is also passed to
 * PlaylistAdapter in refreshList as the item-click and context-menu listener, so row taps and long
 * presses come back to onItemClick and onCreateItemContextMenu.
 */
public class Radio113810 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Theme handling:
    int themeIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent is reachable.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    private static boolean initialized = true;

    // Activity:

    private boolean retainingInstance;
    private int rotation = -1;
    /**
     * Posts work back to the UI thread; track-info results and the cleanup after a failed asset
     * open go through it, so the dialogs are changed from the main thread.
     */
    private final Handler handler = new Handler();

    // Broadcasts:

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver reference is non-null exactly while it is registered with broadcastManager:
     * onStart creates and registers it only when null, and onStop unregisters and clears it, so a
     * second onStart cannot register a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // Permissions:

    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode (1 ringtone, 2 notification, 3 alarm, -1 none), this holds
     * the playlist position whose sound waits on a permission step. Both are reset to -1 when the
     * flow finishes, is declined or is cancelled.
     */
    private int pendingRingtoneType = -1;

    // Playlist:

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten from PodcastPreferences in onStart; the default applies only until the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's current playlist; null until built from resources in onCreate or delivered by
     * the playlist manager, so nearly every user checks it for null first.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; the
     * playlist then comes from the manager service and is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * carried across recreation in the saved bundle.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a startProgress call made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressRunning;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra on a fresh start, or -1;
     * consumed once by refreshList or onServiceConnected, whichever first has both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start that did not come from a notification; asks for track 0 to play once
     * both playlist and service exist, then is cleared.
     */
    private boolean autoPlayPending;

    // Audio player:

    private AudioService audioService;
    /**
     * One reused toast, so repeated showToast calls replace the text instead of queueing several
     * messages.
     */
    private Toast toast = null;
    /**
     * Set when the connection delivers the service and cleared on disconnect or unbind;
     * bindRequested stops a second bindService while a bind is still in flight.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;  // true means we have requested binding the service.

    // User interface:

    private boolean ringtoneEnabled = false;
    /**
     * The ringtone, notification and alarm flags gate both the context-menu entries and the
     * handling in onContextItemSelected, so an entry is acted on only if its flag is still true
     * when it is picked.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is forced into the action bar with an icon; when false the item
     * is removed from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Blink phase for progressBlinker, flipped on every tick while paused.
     */
    private boolean blinkVisible = false;
    /**
     * These view references are looked up lazily by findViewById and cached; onStop clears
     * titleText and progressBar so they are fetched again after a restart.
     */
    private SeekBar progressBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Non-null only while the inflated options menu keeps its refresh item; startProgress and
     * stopProgress expand or collapse its action view.
     */
    private MenuItem refreshItem;
    View trackInfoView;  // Content of the track info dialog.

    // Cache service:

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheTask;
    private MetadataLoader pendingAd;

    // Colors:

    private int primaryColor = 0xDFFFFFFF;

    /**
     * Returns "radio_event": the lowercased activity type followed by the event suffix.
     */
    private static final String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // Saved state:
    int trackInfoScrollY;
    AudioItem pendingTrack;  // Non-null if we are getting track info and the dialog should be displayed.
    /**
     * The running info task, if any; the progress dialog's cancel listener and onDestroy cancel
     * it, and each completion path clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Whether dialog 2 should be showing; saved across recreation and cleared by the dialog's OK
     * button or by cancelling it.
     */
    boolean trackInfoShowing;

    /**
     * Last text written by setTitleText; saved and restored so the status survives recreation, and
     * compared with the no_track string to decide when a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Marked volatile; holds the last stream address whose status request failed with code -3 or
     * -1, so isNewHtml skips another remote lookup for that address.
     */
    volatile String lastBadHtml;
    /**
     * Texts for the track info dialog; onPrepareDialog hides each section whose value is null or
     * empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio113810_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item. With a title, any non-empty artist, album and year
     * follow in parentheses, comma separated, and remote items then get their URI appended.
     * Example: title "Song", artist "A", no album, year "1999" on a local file gives "Song (A,
     * 1999)". Without a title only the URI is used, and a null item fills the listening_to
     * template with an empty string.
     */
    private String listeningToText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String  a = item.artist;
                String  b = item.album;
                String  y = item.year;
                boolean aValid = a != null && a.length() > 0;
                boolean bValid = b != null && b.length() > 0;
                boolean yValid = y != null && y.length() > 0;

                text = title;
                // A comma is written only after an earlier valid part, so a missing artist or
                // album never leaves a leading or doubled comma; with all three empty no
                // parentheses appear at all.
                if (aValid || bValid || yValid)
                {
                    text += " (";
                    if (aValid)
                    {
                        text += a;
                        if (bValid)
                        {
                            text += ", ";
                            text += b;
                        }
                        if (yValid)
                        {
                            text += ", ";
                            text += y;
                        }
                    }
                    else if (bValid)
                    {
                        text += b;
                        if (yValid)
                        {
                            text += ", ";
                            text += y;
                        }
                    } else if (yValid)
                    {
                        text += y;
                    }
                    text += ")";
                }

                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a reported PHONE_TYPE_NONE
     * returns false, and that hides and blocks the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS grant, so this returns true; from API 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean writeGranted = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(Radio113810.this))
                writeGranted = false;
        }

        return writeGranted;
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by BACK.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request before asking, because the answer arrives later in
     * onActivityResult with request code 50, and that callback needs both values to continue with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int intent, int position)
    {
        pendingRequestCode = intent;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings screen for this app itself
                        // rather than the general list of apps.
                        intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(intent, 50);  // The return value is delivered to onActivityResult().
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                // Called when the dialog is canceled (for example when the user presses BACK).
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that setRingtoneWithPermission passes to
     * requestPermissions, so each code says which sound to set. Whatever the outcome, the pending
     * pair is reset to -1 afterwards, so a denied request simply drops the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // WRITE_EXTERNAL_STORAGE permission requested for a ringtone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            // WRITE_EXTERNAL_STORAGE permission requested for a notification sound.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            // WRITE_EXTERNAL_STORAGE permission requested for an alarm sound.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen. The user's choice is not in
        // resultCode, so the permission is checked again; if it is granted and a request is
        // pending, the flow moves on to the storage-permission step.
        switch (requestCode)
        {
        case 50:
            // WRITE_SETTINGS permission was granted if canWriteSettings() now returns true.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, the code
     * either explains first (when the system says a rationale should be shown) or requests
     * directly, using the sound type 1 to 3 as request code; the pending pair stays stored for
     * onRequestPermissionsResult. With the permission it maps the type to a RingtoneManager
     * constant, sets the sound at once and clears the pair.
     */
    private void setRingtoneWithPermission(int intent, int position)
    {
        pendingRequestCode = intent;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio113810.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Called when the dialog is canceled (for example when the user presses BACK).
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, intent);
            return;
        }

        switch (intent)
        {
        case 1:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Order matters here: the controls stub must be inflated before the buttons are looked up, the
     * RecyclerView needs its layout manager before refreshList attaches an adapter, and saved
     * state must be read before the playlist load age and auto-play are decided.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113810_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With NO_ID as the inflated id, the root of radio_controls keeps the id from its own
            // layout instead of taking one from the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Bind UI elements:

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

        // Set up the list with our custom layout:

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it can skip requesting a full layout on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = com.LorbeTix.MusicSince50.ColorHelper.getThemeIndex(this);

        boolean showingTrackInfo = false;

        // On recreation a saved pendingTrack means info was being fetched, so it counts as showing
        // track info too; the saved status text is written back into the title view.
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrack = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                showingTrackInfo = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            progressRunning = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the
            // requested track.
            if (state == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is wanted only on a fresh launch that did not come from the
        // playback notification.
        autoPlayPending = state == null && !fromNotification;

        // While the manager service is already loading or expanding, no new request is made; its
        // broadcast delivers the playlist to PlaylistManagerReceiver instead.
        boolean loading = Radio113810_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113810_track_types, R.array.Radio113810_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;  // Show the progress icon while we attempt to load the playlist.
                // Max age is 1000 ms x 60 x 60 x 24 = 86,400,000 ms, one day; when a track info
                // dialog is showing or being fetched after recreation, 0 is passed instead.
                loadPlaylist(!trackInfoShowing && !showingTrackInfo ? 1000*60*60*24 : 0);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the activity's class name as its id, the same id expandPlaylist gives its
                // playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113810/radio_playlist_34";
                builder = builder.addTracks(this, R.array.Radio113810_track_files, R.array.Radio113810_track_titles, R.array.Radio113810_track_descriptions, R.array.Radio113810_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the expandable flag is recomputed and
            // doubles as refreshNeeded; after recreation both come from the bundle instead.
            if (state == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113810_track_types, R.array.Radio113810_track_files);

            if (Radio113810_PlaylistManager.isExpanding(this))
                startProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.rotation = display.getRotation();

        // -1 makes applyThemeColor take its color from the toolbar theme; onToolbarSwatchReady
        // calls it again with a supplied color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the
        // info is fetched. Both are built here and filled in onPrepareDialog; removeDialog(3)
        // discards the progress dialog so the next showDialog(3) builds and prepares a fresh one.
        Dialog dialog;

        switch (id)
        {
        case 2:  // Track info
            {
                // The content view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll position.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        trackInfoShowing = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                });
                dialog = builder.create();
            }
            break;

        case 3:  // Getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch, forgets the pending
                        // track and discards dialog 3, so the next info request starts from a new
                        // dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Case 2 fills the info view from the trackInfo fields; case 3 starts the fetch for
        // pendingTrack, choosing the task by track type, and each path ends in showTrackInfo or
        // the TrackInfoCallback, which fill those fields and show dialog 2.
        switch (id)
        {
        case 2:  // Track info
            // Each section (artist, album, year, status, description) has a heading, a line view
            // and a text view that are shown together only when the value is non-empty and set to
            // GONE otherwise, so an empty field leaves no gap.
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
            break;

        case 3:  // Getting track info
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                // Live streams get status metadata from the remote task; other tracks get artist,
                // album and year from an asset or fetch task.
                if (track.type.isLiveStream())
                {
                    String html = track.uri;
                    // A stream address that failed before is remembered in lastBadHtml; for it the
                    // remote request is skipped and the dialog opens with empty metadata straight
                    // away.
                    if (isNewHtml(html))
                    {
                        pendingTrack = track;
                        RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(StreamMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A page without a status line (codes -3 and -1) keeps its address.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(track, StreamMetadata.empty());
                            }
                        };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ html });
                        // Returning leaves the progress dialog up until the callback reaches
                        // showTrackInfo.
                        return;
                    }

                    showTrackInfo(track, StreamMetadata.empty());
                    return;
                }

                pendingTrack = track;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        // A null result leaves artist, album and year empty.
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        showDialog(2);
                    }
                };
                // Bundled assets are read through a file descriptor at folder/file; for example
                // folder "Radio113810/radio_playlist_34" and file "song.mp3" give
                // "Radio113810/radio_playlist_34/song.mp3", and an empty or null folder leaves
                // just the file name.
                if (track.isAsset())
                {
                    AssetInfoTask trackTask = new AssetInfoTask(callback);
                    trackInfoTask = trackTask;
                    try
                    {
                        String file = track.uri;
                        String folder = playlist != null ? playlist.folder : "Radio113810/radio_playlist_34";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;

                        trackTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the info dialog still opens with only
                        // title and description, posted to the handler so it runs after the
                        // current prepare call returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    showTrackInfo(track, StreamMetadata.empty());
                                }
                            });
                    }
                    return;
                }

                FetchTrackInfoTask trackTask = new FetchTrackInfoTask(callback);
                trackInfoTask = trackTask;
                trackTask.execute(new String[]{ track.uri });
                return;
            }

            // With no pending track, the progress dialog is removed on a later pass of the main
            // loop unless a task has been started in the meantime.
            if (handler != null)
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (trackInfoTask == null)
                        {
                            removeDialog(3);
                            pendingTrack = null;
                        }
                    }
                });
            break;
        }
    }

    /**
     * True for any non-null address other than the one remembered after a failed status request;
     * null addresses are never fetched.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the task state at once, then on the UI thread replaces the progress dialog with the
     * info dialog. Real metadata puts the current song under the track title and builds a status
     * block of online or offline, listener counts and bitrate, one per line; an instance identical
     * to StreamMetadata.empty() gives the bare title and no status. Artist, album and year are
     * blanked on this path.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String title;
                    String shoutcast;
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // Example: track "Station" with song "Live Set" gives "Station", two line
                        // separators, then "Live Set"; an empty song title leaves just "Station".
                        title = metadata.getSongTitle().length() > 0 ? track.title + newLine + newLine + metadata.getSongTitle() : track.title;

                        // A status of 0 counts as offline and any other value as online.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine;

                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        title = track.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
    }

    /**
     * Maps playback broadcasts from AudioService onto the controls. Each broadcast is ignored
     * unless the service is playing this activity's playlist, so another screen's playback cannot
     * change this one's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for a missing or unknown name.
                String state = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the new track's text, switches to the pause button, stops the
                // blinking with the time visible and resets progress to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    if (progressBlinker != null && timeText != null)
                    {
                        progressBlinker.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                // Stopped may arrive after onStop cleared progressBar, so it is looked up again.
                // The title is blanked unless it already shows the no_track text.
                case Stopped:
                    if (progressBar == null)
                        progressBar = (SeekBar)findViewById(R.id.seekbar);
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if (progressBlinker != null && timeText != null)
                    {
                        progressBlinker.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayButtons(true);
                    if (progressBlinker != null && timeText != null)
                    {
                        progressBlinker.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    break;

                // While paused the time text blinks; Preparing, Stopped and Playing stop the
                // blinker and make the text visible again so it is not left hidden mid-blink.
                case Paused:
                    updatePlayButtons(false);
                    if (progressBlinker != null)
                        progressBlinker.start();
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;
                if (progressBar != null)
                {
                    // The seek position defaults to 0 when the extra is absent; the time text is
                    // updated whether or not the seek bar exists.
                    seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // branch above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTitleText(text);
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTitleText(errorMessage);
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
     * Receives the results of load, expand and save requests sent to the playlist manager service.
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat off and the
     * activity's playback order, pass it to the audio service and redraw the list. LOADED also
     * saves it back and refreshes now-playing; NOT_LOADED falls back to expanding from resources;
     * an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This method runs on the UI thread.

            String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: the service takes the new list only if it
                // holds none or holds this activity's old list. It can only become true with a
                // bound service, which guards the later audioService calls.
                boolean matchingPlaylist = false;

                if (audioService != null)
                {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist == null || loadedPlaylist.isSameAs(playlist))
                        matchingPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playMode = getPlaylistMode();

                // The manager exposes its list through a static slot; savePlaylist and
                // expandPlaylist fill the same slot from this side before starting the service.
                Playlist currentPlaylist = Radio113810_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playMode;
                    syncAudio(playlist);
                    refreshList();
                    // Saving right after loading writes the list back with the order and repeat
                    // mode just applied.
                    savePlaylist();

                    if (matchingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                            if (progressBlinker != null)
                                progressBlinker.start();
                    }
                }
            }
            else if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            }
            else if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean matchingPlaylist = false;

                if (audioService != null)
                {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist == null || loadedPlaylist.isSameAs(playlist))
                        matchingPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playMode = getPlaylistMode();

                Playlist currentPlaylist = Radio113810_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playMode;
                    syncAudio(playlist);
                    refreshList();

                    if (matchingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped whether or not a playlist was delivered.
                stopProgress();
            }
            else if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // PlaylistStatus.valueOf throws if the STATUS extra is not the exact name of a
                    // constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This method runs on the UI thread.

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
     * Maps a RingtoneManager type to its display name for the failure toasts; any other value
     * throws IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Writing a sound file needs mounted external storage; states such as read-only or removed
     * count as unavailable.
     */
    private static final boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, item not a live stream
     * and, for ringtones, a device with telephony. Each failure shows a long toast naming the
     * cause; when all pass, the item, the playlist folder and the sound type are handed to
     * SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        Intent serviceIntent;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An out-of-range position becomes a null item and leads to the
                // could_not_get_selected_item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(serviceIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    // PlaylistAdapter.ContextMenuListener:

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // The item id carries the playlist position and the group id carries the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. An
        // invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, the same check setRingtone makes before
            // starting the service.
            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // refreshItem is captured only when a refresh is possible, and a progress request deferred
        // by startProgress is replayed now that the item exists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar)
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
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True marks an item as handled here; anything not handled falls through to the base
        // class.
        boolean handled;
        Intent intent;
        String text;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // Refresh saves the scroll row first, then expands the playlist again from resources,
            // which also starts the progress spinner.
            saveState();
            expandPlaylist();
            // Analytics hooks.
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.share:
            text = "";  // Send a complete message describing what's going on (track name etc.).
            // Prefers the service's now-playing text while it is active, adding the stream address
            // for remote items; otherwise the playlist's current item is described; with neither,
            // the text falls back to listening_to with the app name.
            if (audioService != null && audioService.isActive())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
                text = listeningToText(playlist.getCurrentItem());

            if (text.length() == 0)
                text = getString(R.string.listening_to, com.LorbeTix.MusicSince50.ColorHelper.getAppName(this, themeIndex));

            // Create the intent for sharing.

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);

            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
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

        saveState();

        // Cleared on every pause; set again only by onRetainCustomNonConfigurationInstance during
        // a configuration change.
        retainingInstance = false;
    }

    private void restoreScrollPosition()
    {
        // Reads listIndex written by saveState from this activity's own preferences, a different
        // store from the named file used for playback order and repeat mode; 0 if nothing was
        // saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int scrollIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }
    }

    private void saveState()
    {
        // Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
        // player state and current index. commit writes synchronously, so the values are stored
        // before the activity moves on.
        if (layoutManager != null)
        {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION)
                scrollIndex = 0;

            // Save the state so next time we can resume where we left off:

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", scrollIndex);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        // Binds the audio service once per start and registers all three local receivers; onStop
        // undoes both, so they exist only between onStart and onStop.
        super.onStart();

        // Bind to the service:

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested)
        {
            bindRequested = true;

            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts:

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");

            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes title and time at once in case the service is already bound; otherwise
        // onServiceConnected does it when the binding completes.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved through the manager unless the manager is already saving
        // or expanding it.
        if (playlistExpandable && !Radio113810_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Unregister from receiving broadcasts:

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

        titleText = null;
        progressBar = null;

        stopProgress();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status starts a new
        // expansion and a SAVED status a load with the one-day max age; other statuses leave the
        // current list alone.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio113810_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000*60*60*24);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // pendingTrack is saved only while a fetch is in progress, so after recreation the fetch
        // can be started again for the same track.
        if (pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The live scroll offset is read and saved only while the info dialog is up; otherwise
        // onCreate restores the offset as 0.
        if (trackInfoShowing && trackInfoView != null)
        {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // bgColor -1 means no background color was found; otherwise it colours the music controls.
        // fgColor is passed on even when -1, and applyThemeColor then uses the toolbar theme's
        // text color.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(fgColor);
    }

    private int secondaryColor = primaryColor;
    /**
     * Last background color received in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Picks the foreground color: -1 reads the text color of the toolbar theme, keeping the
     * field's initial value when the theme attribute is not set, and any other value is used as
     * given. The result tints the play, pause and stop icons with SRC_IN and colours the title and
     * time text.
     */
    private void applyThemeColor(int colorId)
    {
        // Apply the toolbar theme color when no color was given:
        if (colorId == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                colorId = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = colorId;
            }
        }
        else
            primaryColor = colorId;

        secondaryColor = primaryColor;  // To provide a default in case it's not set in the theme.

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context toolbarStyle = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getAccentColor(toolbarStyle, primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks for the file at
     * the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and with
     * storage. It returns true if any record changed, and onPostExecute then redraws the list. It
     * reads the activity's fields from a worker thread through the activity field, which must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio113810 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // Figure out which item in the playlist (if any) is playing:

                if (activity.audioService != null)
                {
                    // When the service plays another list, every PLAYING or STREAMING record below
                    // is set to STOPPED, because the condition then holds for every row.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playing = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // Check the list once, updating the cache service as necessary (starting and stopping downloads).
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isMatch = item.matches(playing);

                        // Update the status of downloads:

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned)
                            {
                                // A cached entry stays cached only while storage is mounted and its
                                // file exists. Otherwise the flag is cleared.
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads resume only while downloads are allowed, and never for live streams or
                            // items that cannot be downloaded.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Resume the download.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (!playlistPlaying || !isMatch)
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // Update the playlist entry:

                        if (playlistPlaying && isMatch)
                        {
                            if (activity.audioService.isPlaying())
                                activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            else if (activity.audioService.isPaused())
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            result = true;
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (!activity.audioCacheService.hasItem(uri))
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned)
                        {
                            if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                activity.audioCacheService.setItemFlag(uri, true);
                            else
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }

                        result = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateList = (Boolean)result;
            if (!isCancelled() && updateList.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private void savePlaylist()
    {
        // Hands the current playlist to the manager through its static slot, then asks the service
        // to save it to the JSON file named in the extra.
        Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.action.SAVE", null, this, Radio113810_PlaylistManager.class);

        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113810_playlist.json");

        Radio113810_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds.
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED outcomes, and NOT_LOADED leads
        // to expandPlaylist.
        Intent serviceIntent;

        serviceIntent = new Intent("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.action.LOAD", null, this, Radio113810_PlaylistManager.class);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113810_playlist.json");
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    private void expandPlaylist()
    {
        // Seeds the manager with a playlist that has this screen's folder, order, repeat mode and
        // id but no tracks added, then asks it to expand the track resources into it and save the
        // result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent serviceIntent;

        serviceIntent = new Intent("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113810_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113810/radio_playlist_34";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio113810_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113810_track_files);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113810_track_titles);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113810_track_descriptions);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113810_track_types);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113810_playlist.json");
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startProgress();
    }

    private void setTitleText(String text)
    {
        // The text is recorded even when the view is missing, so it can be saved and shown again
        // later.
        statusText = text;

        if (titleText == null)
            titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(text);
    }

    private void setTimeText(String text)
    {
        if (timeText == null)
            timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setText(text);
    }

    private void showToast(String messageText)
    {
        // Null or empty messages are ignored.
        if (messageText != null && messageText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    private void updatePlayButtons(boolean showPause)
    {
        // Pause is shown only when requested and the service is playing this activity's playlist;
        // otherwise play is shown, so exactly one of the two buttons is visible when both exist.
        boolean pauseButtonVisible = showPause && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (pauseButtonVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (pauseButtonVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // PlaylistAdapter.ItemClickListener:

    @Override
    public final void onItemClick(final int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;
        playTrack(index);
        // Analytics hooks.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service, cast to the audio service. Once
            // connected the activity reconciles playlists: a service with no list or an empty one
            // receives this list, and one holding the same list has its instance adopted and
            // pushed to the adapter.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused)
                    if (progressBlinker != null)
                        progressBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(loadedPlaylist))
                {
                    playlist = loadedPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(loadedPlaylist);
                }

                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist, since && binds tighter than ||. A requested track wins over the
                // default first track, and both requests are consumed even when playback is not
                // allowed.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio113810_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;

            pendingAd = null;
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Decodes the group id as the action and the item id as the playlist position, as set in
        // onCreateItemContextMenu. Cases that need a service command build serviceIntent, which is
        // started once after the switch; trackStarted marks the actions that begin playback.
        AudioItem selectedItem;
        Intent serviceIntent = null;
        boolean trackStarted = false;
        int group = item.getGroupId();
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);  // The event wasn't for this context menu.

        switch (group)
        {
        // Each sound action first checks WRITE_SETTINGS: with it the flow goes straight to the
        // storage check, without it the user is first asked to grant it in system settings.
        case 1:  // Ringtone
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(1, position);
                else
                    requestWriteSettingsPermission(1, position);
            }
            break;

        case 2:  // Notification sound
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(2, position);
                else
                    requestWriteSettingsPermission(2, position);
            }
            break;

        case 3:  // Alarm sound
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(3, position);
                else
                    requestWriteSettingsPermission(3, position);
            }
            break;

        case 4:  // Share
            if (shareEnabled)
            {
                Intent intent = null;

                if (playlist != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        String text = listeningToText(selectedItem);

                        if (text.length() == 0)
                            text = getString(R.string.listening_to, com.LorbeTix.MusicSince50.ColorHelper.getAppName(this, themeIndex));

                        // Create the intent for sharing.

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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

        case 6:  // Track info
            if (playlist != null)
            {
                selectedItem = playlist.getItem(position);
                if (selectedItem != null)
                {
                    pendingTrack = selectedItem;
                    showDialog(3);
                }
            }
            break;

        // Download then play: wraps a PLAY command for this track, with player type 3, playlist
        // id, manager prefix, title and a pending load intent, into a PendingIntent given to the
        // cache service with the download request. Each PendingIntent takes its own
        // RequestCodes.next() value; PendingIntent matching ignores extras, so equal codes would
        // make them share one.
        case 11:  // Download, then play
            if (playlist != null)
            {
                selectedItem = playlist.getItem(position);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    int requestCode = RequestCodes.next();
                    Playlist queue = playlist;
                    String title = selectedItem.title;
                    Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    if (queue != null)
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", queue.id);
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113810_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);

                    // Lets the audio service reload the playlist if necessary.
                    Intent loadIntent = Radio113810_PlaylistManager.newLoadIntent(this, "Radio113810_playlist.json");
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(selectedItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            // Download the track in the background.
                            serviceIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        trackStarted = true;
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case 12:  // Download
            if (playlist != null)
            {
                selectedItem = playlist.getItem(position);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    if (audioCacheService == null)
                    {
                        serviceIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                    }
                    else
                    {
                        audioCacheService.download(selectedItem.uri);
                    }
                }
            }
            break;

        case 13:  // Cancel download
            if (playlist != null && audioCacheService != null)
            {
                selectedItem = playlist.getItem(position);
                if (selectedItem != null)
                    audioCacheService.cancelDownload(selectedItem.uri);
            }
            break;

        // Groups 14 and 15 both play the selected track and count as a playback start.
        case 14:
        case 15:
            playTrack(position);
            trackStarted = true;
            break;

        // Pause and stop act only on the row that is the current track of the list the service is
        // playing.
        case 16:  // Pause
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
            break;

        case 17:  // Stop
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
            break;

        // Removal from the cache sets the item's cached size to 0 through the cache service; if
        // the row is the current track of the playing list, playback is first sought back to
        // position 0.
        case 18:  // Remove from cache
            if (audioService != null && playlist != null)
            {
                boolean listUpdated = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.setItemSize(playlist.getUri(position), 0);

                    listUpdated = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);

                    listUpdated = true;
                }

                if (listUpdated)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:  // Delete
            if (playlist != null)
            {
                selectedItem = playlist.getItem(position);
                if (selectedItem != null)
                {
                    if (audioCacheService == null)
                    {
                        serviceIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                    }
                    else
                    {
                        audioCacheService.deleteItem(selectedItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Deferred start for the intents built above; pause and stop use the action names supplied
        // by the service.
        if (serviceIntent != null)
            startService(serviceIntent);

        if (trackStarted)
        {
            // Analytics hooks.
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Moves the playlist cursor even without a service, so a later play press starts from there.
     * Playback starts only with both an adapter item and a service: the service gets this
     * playlist, then a PLAY command with the index. If the service is not bound, it is bound with
     * that same intent and now-playing is refreshed from onServiceConnected instead.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null)
        {
            // Select the track and initiate playback.

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the cached title view makes updateNowPlaying write the new track's text,
            // since it writes the title only when that field is null.
            titleText = null;
            if (!audioBound)
            {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Passes a freshly loaded or expanded playlist to the audio service while keeping the playback
     * position. If the service's list does not match this activity's playlist but has the same
     * identity by isSameAs, the new list's current index is set to where the playing item sits in
     * it; an unrelated service list makes the method return without changes. Whenever the service
     * held a list, its playback state is copied onto the new one.
     */
    private void syncAudio(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;

                    int index = currentPlaylist.getCurrentIndex();
                    // The old index is kept while it still points at the item the service is
                    // playing; example: index 2 holds the playing item, so the new list is set to
                    // 2 if 2 is valid there. Otherwise the playing item is searched by item, then
                    // by URI.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            // Find the playing item in the new playlist, by item first and then by URI.
                            int selectedItemPosition = newPlaylist.indexOf(playingItem);
                            if (selectedItemPosition == -1)
                            {
                                selectedItemPosition = newPlaylist.indexOfUri(playingItem.uri);
                            }
                            index = selectedItemPosition;
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the saved scroll row. Along with onServiceConnected it consumes a pending auto-play; the
     * request stays pending until both a playlist and a service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113810));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if (!autoPlayPending)
                    return;

                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Applies the order to both the activity's list and the service's list, which can be different
     * objects, then stores it as PLAYLIST_MODE in the named preferences file; a non-empty message
     * is shown as a toast.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String message)
    {
        if (playlist != null)
            playlist.playbackOrder = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = mode;

        SharedPreferences preferences = getPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        Intent serviceIntent;
        int id = v.getId();
        Playlist.PlaybackOrder playMode;
        Playlist.RepeatMode repeatMode;

        if (id == R.id.play)
        {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Plays the playlist's current index, or 0 when there is no playlist.
            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);

            startService(serviceIntent);

            // Analytics hooks.
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
                return;

            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

            startService(serviceIntent);
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this list, previous and next are service commands;
            // otherwise only the local cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(serviceIntent);
            }
            else
            {
                // Go to the previous track in the playlist.

                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();  // Redraw the items.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(serviceIntent);
            }
            else
            {
                // Go to the next track in the playlist.

                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();  // Redraw the items.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
                return;

            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(serviceIntent);
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle and announces the new mode in a toast.
            if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
            {
                playMode = Playlist.PlaybackOrder.SHUFFLE;
                setPlaylistMode(playMode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                playMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaylistMode(playMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
            // counts as OFF, so the first press gives ONE_TRACK.
            repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

                default:
                    break;
            }
        }
    }

    /**
     * True only with a bound service whose playlist is the same list as this activity's by
     * isSameAs; most UI updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            result = true;

        return result;
    }

    /**
     * Refreshes title, time and buttons from the service. The title is written only when the title
     * view has not been cached yet, and a position of -1 shows 0:00. While playing,
     * progressUpdater is scheduled one second later.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (titleText == null)
                    setTitleText(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeText != null)
                    timeText.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service position each second and reschedules itself only while the service is
     * playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Get the current seek position from the service.
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        progressBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        progressBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Keep updating while the track is playing:
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");

                    // Keep updating while the track is playing:
                    if (audioService.isPlaying())
                        timeText.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Named preferences file for playback order and repeat mode; distinct from the
     * activity-private preferences that hold the scroll row.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order comes from the activity's playlist, then from the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode()
    {
        Playlist.PlaybackOrder result = null;

        if (result == null)
            result = playlist != null ? playlist.playbackOrder : (audioService != null ? audioService.getPlaybackOrder() : Playlist.PlaybackOrder.SEQUENTIAL);

        return result;
    }

    /**
     * Toggles the time text between visible and invisible on each tick while paused; the tick
     * interval is set inside BlinkTimer.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            // Toggle the visibility of the time text.

            if (timeText != null)
            {
                int visibility;

                if (blinkVisible)
                {
                    visibility = View.VISIBLE;
                }
                else
                {
                    visibility = View.INVISIBLE;
                }

                timeText.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Like setPlaylistMode, but the service is told through setRepeatMode rather than by editing
     * its list, and the value is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void startProgress()
    {
        // Expanding the refresh item's action view is how progress is shown; the flag branch
        // covers calls made before the menu was built.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        }
        else
            progressRunning = true;  // Start once the refresh item is available.
    }

    private void stopProgress()
    {
        // Also clears the deferred flag, so a menu built later does not start a stale spinner.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressRunning = false;
    }
}
