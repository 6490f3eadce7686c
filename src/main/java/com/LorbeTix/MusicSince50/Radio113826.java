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
 * Radio station list with player controls.
 */
public class Radio113826 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstStart = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * using the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver
            = new AndromoActivity.ParentChecker();

    /**
     * Background color of the player controls bar, taken from onToolbarSwatchReady only when the
     * swatch is not -1.
     */
    private int toolbarSwatchColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first connection, so callers check it before use.
     */
    private AudioService audioService;
    /**
     * Non-null only between registration in onStart and unregistration in onStop, which keeps each
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; when it is null the context menu actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager obtained in onCreate; the three receivers are registered on it, so
     * only broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Layout of the track info dialog, inflated when dialog 2 is created; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, reset to 0 for each new track and restored
     * after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text shown by the track info dialog; they are filled by
     * showTrackInfo or the TrackInfoCallback and round-trip through the instance-state bundle so
     * an open dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; it is set before showDialog(3), parcelled under
     * "GettingTrackInfo" on save, and cleared when the fetch completes, fails or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Fetch currently running for the info dialog; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Address remembered by the remote info error callback; isNewBadHtml compares against it so
     * the same live stream address is not fetched again. Being volatile, a write made on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe an expandable playlist; it decides whether the list
     * is loaded through the playlist manager, saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from a notification; whichever of onServiceConnected
     * and refreshTrackList first has both a playlist and a service consumes it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item; null before the menu is created or when the refresh action is removed,
     * in which case spinner starts are deferred through progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the menu item existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel listener
     * clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingRequest;
    /**
     * Looked up lazily in the Stopped broadcast case and nulled in onStop; the progress code
     * checks it and updates only the time text when it is missing.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; the blink timer toggles its visibility while playback is
     * paused.
     */
    private TextView timeCurrentView;

    /**
     * Cached lazily by setTrackTitle and nulled by playTrackAt and onStop; updateProgress
     * refreshes the now-playing title only while this is null, so nulling it forces a fresh title.
     */
    private TextView trackTitleView;
    /**
     * Theme index from ColorHelper, used to look up the app name for the fallback share text.
     */
    int defaultSourceId = -1;
    /**
     * Together with pendingTrackIndex, holds the requested sound type code (1 ringtone, 2
     * notification, 3 alarm, as the switches map them) and the track index across permission
     * dialogs and activity results; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls and their text; applyThemeColor overwrites it with a theme or
     * swatch color.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Accent derived from toolbarColor by applyThemeColor when a toolbar theme exists.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true on connection; serviceBinding turns true when a bind is requested,
     * so onStart does not bind a second time while one is pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The four allowed flags gate both adding the matching context menu entries and acting on
     * them; with ringtone, notification and alarm false and share true, only the share entry
     * appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on its main thread, so runnables posted to it run there.
     */
    private final Handler uiHandler = new Handler();


    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; a value of 0
     * or more is played instead of the default first track, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binding; on connection it reconciles this screen's playlist with
     * the one the service holds and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // The binder must be the app's ServiceBinder; any other binder type would throw
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons at once, since broadcasts sent while the service
            // was unbound were missed.
            updateProgress();

            // A service already paused on this playlist starts the blinking time display, the same
            // cue the Paused broadcast gives.
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist latest = audioService.getPlaylist();

                // A service with no tracks simply takes this playlist; otherwise the service's
                // copy replaces the local one only when both are the same playlist, so the
                // service's current index and state win over what was loaded.
                if ((latest == null) || (latest.size() == 0)) {
                    // Configure the service with the active playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else {
                    if (playlist.isSameAs(latest)) {
                        // Keep the latest playlist and service info.
                        playlist = latest;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Make sure the adapter gets the latest playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(latest);
                        }
                    }
                }

                // Auto-play starts only when the service is stopped, or paused on some other
                // playlist; it never interrupts active playback or resumes this playlist's own
                // paused track.
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isActivePlaylist);

                // For example, launching with AutoPlayTrack 4 while the service is stopped plays
                // track 4; both auto-play markers are then cleared so refreshTrackList cannot
                // start playback a second time.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the audio cache service; on connection it switches the service to the shared cache
     * file and then merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;

                    // The target file is selected first so the merge in the next step writes into
                    // it.
                    cacheService.selectFile("audio_cache.dat");

                    cacheService.mergeAndDelete("Radio113826_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    cacheBound = false;
                    // A request tied to the vanished cache service is dropped.
                    pendingRequest = null;
                }
            };

    /**
     * Each tick shows or hides the elapsed time view, producing the paused blink; callers that
     * stop the timer also force the view back to VISIBLE so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Builds share text for a track: the title followed by whichever of artist, album and year are
     * non-empty in parentheses, then the address for remote items, all wrapped in the listening_to
     * string. For example title "Jazz Hour", empty artist, album "Live", year "1999" gives "Jazz
     * Hour (Live, 1999)". With no title the bare address is used; with a null item an empty string
     * is still passed through listening_to.
     */
    private String describeTrack(AudioItem item) {

        String result = "";

        if (item != null) {
            String title = null;
            String artist = null;
            String album = null;
            String year = null;
            boolean haveArtist = false;
            boolean haveAlbum = false;
            boolean haveYear = false;

            // The assignment inside the condition lets the else branch reuse the same local for
            // the address.
            if (((title = item.title) != null) &&
                    (title.length() > 0)) {

                artist = item.artist;
                album = item.album;
                year = item.year;

                haveArtist = ((artist != null) && (artist.length() > 0));
                haveAlbum = ((album != null) && (album.length() > 0));
                haveYear = ((year != null) && (year.length() > 0));

                // The joins pick separators so no leading or doubled comma appears; artist and
                // year alone give "(artist, year)", year alone gives "(year)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", ";
                            title += album;

                            if (haveYear) {
                                title += ", ";
                                title += year;
                            }
                        } else if (haveYear) {
                            title += ", ";
                            title += year;
                        }

                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their address appended after a space, so the shared text points
                // at the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                result = title;
            } else if (((title = item.uri) != null) &&
                    (title.length() > 0)) {
                result = item.uri;
            }
        }

        // Runs for every input, so even an empty description comes back formatted by the
        // listening_to resource.
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Second step of setting a sound: remembers the request, then makes sure external storage
     * write permission is held before calling setAsRingtone. If the system asks for a rationale,
     * an explanation dialog precedes the request; either way the request code equals the sound
     * type code, which onRequestPermissionsResult maps back to a RingtoneManager type. When
     * permission is already held the action runs at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int code, int index) {

        pendingRequestCode = code;
        pendingTrackIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;


        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Permission Explanation
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The same listener serves OK and Cancel, so the button id decides;
                        // anything but the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK
                                ActivityCompat.requestPermissions(Radio113826.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                // Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };

                // Dismissing the dialog without a button also drops the pending request.
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg, onClickListener, onCancelListener);


            } else {
                // No explanation needed: request at once with the sound type code as request code.
                ActivityCompat.requestPermissions(Radio113826.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }

        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing, but the pending values are still cleared below.
            switch (code) {
                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAge limits how old the saved
     * copy may be, for example 24 * 60 * 60 * 1000 = 86,400,000 ms for a day. The outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expansion from resources.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent serviceIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.action.LOAD",
                null, this, Radio113826_PlaylistManager.class);

        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113826_playlist.json");
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        // No results receiver;
        // just send a local broadcast at the end of the operation.
        Radio113826.this.startService(serviceIntent);
    }

    /**
     * @param item
     * @param info
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Clearing the task references first tells onCreateDialog's cancel listener and the save
        // path that no fetch is running any more.
        infoTask = null;
        pendingInfoItem = null;

        if (uiHandler != null) {
            // Posted to the main-thread handler so dialog calls run on the UI thread whatever
            // thread delivered the metadata.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismisses and discards the "getting track info" progress dialog so it is
                    // rebuilt next time.
                    removeDialog(3);

                    String shoutcast = "";
                    String systemLineSeparator = System.getProperty("line.separator");

                    // The shared empty metadata object is treated like null. Otherwise a non-empty
                    // song title is appended to the item title after two line separators, e.g.
                    // "Station A", blank line, "Song B".
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title;
                            trackInfoTitle += systemLineSeparator;
                            trackInfoTitle += systemLineSeparator;
                            trackInfoTitle += info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream details block, one line each for online or offline
                        // (from a non-zero status), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        String source =
                                getString((info.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        shoutcast = source + systemLineSeparator;
                        shoutcast +=
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        shoutcast += systemLineSeparator;
                        shoutcast +=
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        shoutcast += systemLineSeparator;
                        shoutcast +=
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        shoutcast += systemLineSeparator;
                        shoutcast +=
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Stream metadata carries no artist, album or year, so those sections are
                    // emptied and hidden; the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Managed dialog 2 is created once and then reused; onPrepareDialog copies the
                    // trackInfo* fields into its views on each show.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds and shows a two-button explanation dialog; OK and Cancel share one click listener,
     * and back or outside touches go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        android.support.v7.app.AlertDialog permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and its playlist
     * is this screen's one, so playback of another playlist counts as not playing here.
     */
    private void updatePlayButtons(boolean isPlaying) {

        boolean playing = isPlaying && isPlayingPlaylist();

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
     * True when the address is non-null and differs from the last address that failed; a null
     * address is never retried.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound when system settings cannot be written: remembers the request
     * and offers to open the system write-settings screen for this package with request code 50.
     * onActivityResult then rechecks the permission and resumes through setRingtoneWithPermission;
     * Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettings(int code, int index) {

        pendingRequestCode = code;
        pendingTrackIndex = index;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));

                        startActivityForResult(i, 50);
                        break;
                    }
                    default: {
                        // Cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single toast so quick changes replace
     * each other.
     */
    private void showToast(String info) {
        if ((info != null) && (info.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. A color of -1 means take the text color of the toolbar theme,
     * leaving the previous color when no theme is set; any other value is used as given. The
     * accent is derived from the toolbar theme when one exists. Play, pause and stop icons are
     * tinted with SRC_IN, which keeps their shape and replaces their color.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        toolbarAccentColor = toolbarColor;

        // The theme is looked up again so the accent is derived even when an explicit color was
        // passed.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        // Views are looked up afresh here rather than through the cached fields, which may still
        // be null at this point.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a sound: checks in order that external storage is mounted, a playlist
     * exists, the index is valid, the track is not a live stream and, for ringtones, the device
     * has telephony. Each failing check shows a toast and returns. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the sound type and reports back through a local
     * broadcast.
     */
    private void setAsRingtone(int index, int type) {

        boolean haveStorage = Radio113826.isStorageMounted();

        if (haveStorage) {

            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String isLiveStream = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));

                        Toast.makeText(this, isLiveStream, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device whose phone type is none cannot take calls, so only notification
                    // and alarm sounds are accepted there.
                    if (!isCellularNetwork() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Radio113826.this,
                            com.LorbeTix.MusicSince50.SetRingtoneService.class);

                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", type);

                    // No results receiver;
                    // just send a local broadcast at the end of the operation.
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String noExternalStorage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));

            Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use; when the layout lacks it the text is dropped.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Plays one track of this screen's playlist: marks it current, fetches it through the list
     * adapter, hands the whole playlist to the service and sends a play intent with the index.
     * Nothing happens when the adapter has no item at that index or the service is not connected.
     * If the service is not bound yet, the same intent is used to bind it, and onServiceConnected
     * then refreshes the display.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes the next updateProgress fetch the new track's
            // now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateProgress();
            }
        }
    }

    /**
     * Records the text even when the view is missing so it can be saved and restored with the
     * instance state.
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
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {

        String result = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return result;
    }

    /**
     * Formats the lower-cased type name into "%s_event", giving "radio_event".
     */
    private static String getEventName() {
        String format = "%s_event";

        String result = "Radio".toLowerCase();
        result = String.format(format, result);

        return result;
    }

    /**
     * Rebuilds the playlist from resources: an empty playlist with this screen's name, id and
     * default modes is published to the playlist manager, which fills it from the four track
     * arrays and saves the result. The manager answers with PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING; both paths stop the refresh spinner started at the end.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio113826_PlaylistManager.class);

        // The id is this class's name, which is what isSameAs comparisons against the service's
        // playlist rely on to recognise the list later.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio113826/radio_playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Expander can access the playlist created by the builder.
        Radio113826_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113826_track_files);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113826_track_titles);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113826_track_descriptions);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113826_track_types);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113826_playlist.json");
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // No results receiver;
        // just send a local broadcast at the end of the operation.
        Radio113826.this.startService(serviceIntent);

        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list: the first call creates the adapter and later calls
     * only swap its playlist, so view state is kept. It then restores the saved scroll position
     * and, when a service and playlist exist, performs pending auto-play under the same
     * stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshTrackList() {

        // Called before onCreate has found the list view, nothing can be shown yet.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, Radio113826.this, Radio113826.this, playlist,
                    R.layout.audio_list_row_radio113826);

            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {

            // An explicit launch track takes priority over the default auto-play of track 0 and is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActivePlaylist)) {

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {

                // With neither an explicit track nor pending auto-play there is nothing to start,
                // and no state to clear.
                if (!autoPlayPending) {
                    return;
                }

                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActivePlaylist)) {

                    playTrackAt(0);
                }
            }

            // Cleared after either branch so a later reload or expansion does not restart
            // playback.
            autoPlayPending = false;
        }
    }

    /**
     * Preferences shared under the "AudioActivity" name, opened with mode 0 (private to the app);
     * they keep PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", 0);
    }

    /**
     * Returns SEQUENTIAL as the code stands, because the null test on the just-assigned value does
     * not pass.
     */
    private Playlist.PlaybackOrder getDefaultPlaylistMode() {
        Playlist.PlaybackOrder defaultOrder = Playlist.PlaybackOrder.SEQUENTIAL;

        if (defaultOrder == null) {
            if (playlist != null) {
                defaultOrder = playlist.playbackOrder;

            } else if (audioService != null) {
                defaultOrder = audioService.getPlaybackOrder();

            } else {
                defaultOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return defaultOrder;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls the
     * list so that row is shown.
     */
    private void restoreListPosition() {

        SharedPreferences storage = getPreferences(0);

        if (storage != null) {

            int index = storage.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row rather than the selected track, because the selection can
     * change while the screen is away. Player state and current track index are stored alongside
     * when a playlist exists. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the scrolling position of the list,
            // not the selected track index.  The
            // selected track index can change.
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            // No fully visible row, for example an empty list, is stored as 0.
            if (index == -1) {
                index = 0; // Nothing in the list?
            }

            SharedPreferences storage = getPreferences(0);
            SharedPreferences.Editor editor;
            String key = null;

            if (storage != null) {
                if ((editor = storage.edit()) != null) {

                    key = "listIndex";
                    editor.putInt(key, index);

                    if (playlist != null) {
                        key = "playerState";
                        editor.putString(key, playlist.playerState.name());

                        key = "currentTrack";
                        editor.putInt(key, playlist.getCurrentIndex());
                    }

                    key = null;
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while the service is connected and plays this screen's playlist; broadcasts,
     * button state and progress updates are all gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Check for cellular telephony support on the device.
     *
     * @return <code>true</code> for cellular telephony devices,
     * <code>false</code> for WiFi devices or devices without
     * telephony support.
     */
    private boolean isCellularNetwork() {
        // A missing telephony service leaves the result true; only an explicit PHONE_TYPE_NONE
        // marks the device as without telephony.
        boolean result = true; // assume cellular unless proven otherwise
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if ((manager != null) &&
                (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }

        return result;
    }

    /**
     * External storage counts as available only in the MEDIA_MOUNTED state; read-only or removed
     * storage does not.
     */
    private static boolean isStorageMounted() {
        boolean isMounted =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return isMounted;
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu is not created yet the
     * request is stored and onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the deferred flag too, so a start requested before the menu existed is not replayed
     * after the work has already finished.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Applies a playback order to the local playlist and to the service's playlist, whichever
     * exist, and persists it as PLAYLIST_MODE. A toast appears only when a message is given, which
     * the indicator button does and the options menu does not.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }

        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (activePlaylist != null) {
            activePlaylist.playbackOrder = playbackOrder;
        }

        SharedPreferences preferences = getPlayerPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, whichever exist, and persists
     * it as REPEAT_MODE; the toast rule is the same as for setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPlayerPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the
     * service's current track selected when it is part of the playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Call sites assign the new playlist to the playlist field before calling, so playlist and
        // newPlaylist are the same object there. When the service plays some other list that is
        // not the same as the new one, the method returns without touching the service. When it is
        // the same, the track the service is playing is located in the new list, first by its old
        // index if that still points at the playing item, then by item, then by address; for
        // example an item playing at index 2 that now sits at index 5 becomes current index 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                Playlist.prepare();

                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        // The service keeps a different screen's playlist untouched, and is not
                        // given this one.
                        return;
                    }

                    int trackIndex = activePlaylist.getCurrentIndex();

                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                        // Look up the active track in the new playlist.
                        AudioItem activeItem = audioService.getCurrentItem();

                        if (activeItem != null) {
                            trackIndex = newPlaylist.indexOf(activeItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the service's state lets the list rows show playing or paused correctly
                // for the adopted playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Configure the service with the active playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once and, while the service is playing, posts itself
     * again 1000 ms later, so the loop ends by itself when playback stops. A position of -1 means
     * none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));

                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the controls up to date for this screen's playlist only: the title is fetched only
     * when no title view is cached, the time is shown, the one-second refresh loop starts while
     * playing, and the play and pause buttons are switched.
     */
    private void updateProgress() {

        if ((audioService != null) &&
                isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() &&
                        (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write
     * "Radio113826_playlist.json"; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {

        // Save the track data and the playlist reference info.
        Intent serviceIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.action.SAVE",
                null, Radio113826.this, Radio113826_PlaylistManager.class);

        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113826_playlist.json");

        // The manager reads the playlist from this static slot, so it must be set before the SAVE
        // intent is started.
        Radio113826_PlaylistManager.setCurrentPlaylist(playlist);

        // No results receiver; just send a local broadcast
        // at the end of the operation.
        Radio113826.this.startService(serviceIntent);
    }

    /**
     * Type label reported for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113826_activity_title);
    }

    /**
     * audio_main contains the music_controls stub that onCreate replaces with the radio controls
     * layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Decided by the shared ParentChecker using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative positions, such as an unbound row, are ignored; any other row plays the tapped
     * track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If the grant now exists
     * and both pending values are set, the request resumes at the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     *
     * Context Menu.
     *
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Menu item ids carry the track index, set when the menu was built, and group ids select
        // the action; id -1 is not one of these items.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 opens the info flow: showing dialog 3 triggers onPrepareDialog, which starts the
        // fetch for pendingInfoItem.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {

                AudioItem track = playlist.getItem(itemId);

                if (track != null) {
                    pendingInfoItem = track;
                    showDialog(3);
                }
            }

            return true;
        }

        // Groups 1, 2 and 3 each need the write-settings grant first and then the storage
        // permission; the group number is also the sound type code used by the permission
        // callbacks.
        switch (groupId) {
            case 1: {
                // Set as ringtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }

                break;
            }
            case 2: {
                // Set as notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }

                break;
            }
            case 3: {
                // Set as alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }

                break;
            }
            case 4: {
                // Share.
                Intent shareIntent = null;

                // The share text comes from describeTrack, with the app name as fallback text when
                // it is empty.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            String info = describeTrack(track);

                            if (info.length() == 0) {
                                info = getString(R.string.listening_to,
                                        ColorHelper.getAppName(this, defaultSourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            String extraTitle = Intent.EXTRA_TEXT;

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(extraTitle, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            // Download-then-play: a PendingIntent that plays the track in AudioService is built
            // first and handed to the download, which fires it when the file is ready. The play
            // intent carries the index, player type, playlist id, manager action prefix, the title
            // when present, and a nested PendingIntent that reloads the saved playlist.
            case 11: {
                // Download, then play.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);

                    if ((item1 != null) &&
                            item1.isDownloadable() &&
                            (!item1.type.isLiveStream())) {

                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents that differ only in extras would otherwise match and be
                        // replaced.
                        int requestCode = RequestCodes.next();

                        Playlist activePlaylist = playlist;
                        String title = item1.title;

                        Intent playIntent = new Intent(
                                "com.LorbeTix.MusicSince50.audio.action.PLAY",
                                null, Radio113826.this, AudioService.class);

                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);

                        if (activePlaylist != null) {
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID",
                                    activePlaylist.id);
                        }

                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113826_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio113826_PlaylistManager.createLoadIntent(
                                Radio113826.this, "Radio113826_playlist.json");

                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio113826.this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Radio113826.this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.downloadItem(item1.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                        item1.uri);
                                cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            case 12: {
                // Download.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);

                    // Only downloadable, non-live tracks are downloaded; a live stream has no end
                    // to download.
                    if ((item1 != null) &&
                            item1.isDownloadable() &&
                            (!item1.type.isLiveStream())) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                    item1.uri);
                            cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY",
                                    false);

                            startService(cacheIntent);
                        } else {
                            cacheService.download(item1.uri);
                        }
                    }
                }

                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback as there is for
            // download and delete.
            case 13: {
                // Cancel download.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item1 = playlist.getItem(itemId);

                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }

                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                // Play.
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service is playing this screen's playlist and the
            // chosen row is its current track, so a menu on another row cannot pause unrelated
            // playback.
            case 16: {
                // Pause.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(
                            audioService.getPauseAction(), null,
                            Radio113826.this, audioService.getClass()));
                }

                break;
            }
            case 17: {
                // Stop.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(
                            audioService.getStopAction(), null,
                            Radio113826.this, audioService.getClass()));
                }

                break;
            }
            // Reset position rewinds the service when the row is the current track of the active
            // playlist, and resets the cached item size to 0 whenever a cache service is bound;
            // the list is redrawn only when something changed.
            case 18: {
                // Reset position.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }

                        changed = true;

                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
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
            }
            // Deletes the track's cached file, directly through a bound cache service or with a
            // DELETE intent otherwise.
            case 19: {
                // Delete cached file.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);

                    if (item1 != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                    item1.uri);

                            startService(cacheIntent);
                        } else {
                            cacheService.deleteItem(item1.uri);
                        }
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the per-track context menu: the track index becomes every item's id and the group id
     * names the action, which onContextItemSelected decodes. An invalid index or missing playlist
     * leaves the menu empty. The ringtone entry also needs telephony, matching the check in
     * setAsRingtone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        int itemId = index;

        if (   (playlist != null) &&
                playlist.isValidIndex(itemId)) {

            AudioItem track = playlist.getItem(itemId);

            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, itemId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isCellularNetwork()) {
                menu.add(1, itemId, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache entries with files and playback state on a background thread. Pinned
     * entries whose file is gone are unpinned; DOWNLOADED entries are pinned when their file
     * exists and reset to NONE otherwise. With a service connected, QUEUED entries are
     * re-downloaded when allowed, PLAYING or STREAMING entries other than the current track become
     * STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. The activity field must be
     * set before execute, and the Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113826 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if ((activity.playlist != null) &&
                    (activity.cacheService != null)) {

                Playlist playlist = activity.playlist;
                boolean storageAvailable =
                        isStorageMounted();
                // Read once per pass so every queued item in this pass sees the same download
                // policy.
                boolean allowCellularDownloads =
                        NetworkUtils.isDownloadAllowed();

                boolean isActivePlaylist = false;
                AudioItem activeItem = null;

                // Both branches run the same file checks; only with a connected service are
                // playback states also updated.
                if (activity.audioService != null) {
                    isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the one the service plays, items are compared
                    // against an empty item instead of the playing one.
                    activeItem = isActivePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    String itemUrl = null;
                    boolean isActiveItem = false;

                    // The loop checks isCancelled on each item so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        itemUrl = null;

                        if (item != null) {
                            itemUrl = item.uri;
                            isActiveItem = item.matches(activeItem);

                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cached = activity.cacheService.getItem(itemUrl);
                                CacheItem.CacheState state;

                                // A local file counts only when storage is mounted and the entry
                                // names a file that exists under the cache service's item path.
                                if (cached.pinned) {
                                    boolean hasLocalFile =
                                            storageAvailable &&
                                                    (activity.cacheService != null) &&
                                                    (cached.fileName != null) &&
                                                    (cached.fileName.length() > 0) &&
                                                    new File(activity.cacheService.getItemPath(cached.fileName)).exists();

                                    if (!hasLocalFile) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        result = true;
                                    }
                                } else {
                                    state = cached.state;

                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasLocalFile =
                                                storageAvailable &&
                                                        (activity.cacheService != null) &&
                                                        (cached.fileName != null) &&
                                                        (cached.fileName.length() > 0) &&
                                                        new File(activity.cacheService.getItemPath(cached.fileName)).exists();

                                        if (hasLocalFile) {
                                            activity.cacheService.setItemFlag(itemUrl, true);
                                        } else {
                                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }

                                state = cached.state;

                                // The state read here is the one from the entry fetched above,
                                // before any change made in this pass.
                                if (state == CacheItem.CacheState.QUEUED) {
                                    // This item should be downloading.
                                    if (allowCellularDownloads &&
                                            item.isDownloadable() &&
                                            (!item.type.isLiveStream())) {

                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // This item is no longer playing.
                                    if (!isActivePlaylist || !isActiveItem) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The playing item's entry is set from live service state,
                            // distinguishing buffering (streaming) from playing and paused.
                            if (isActivePlaylist &&
                                    isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    // Stream buffering or playing?
                                    if (activity.audioService.isStreaming()) {
                                        // Currently buffering.
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        result = true;

                                    } else {
                                        // Currently playing.
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Currently paused.
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    } /* Loop through playlist. */
                } else /* if (activity.audioService == null) */ {

                    int count = activity.playlist.size();
                    String itemUrl = null;

                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        itemUrl = null;

                        if (item != null) {
                            itemUrl = item.uri;

                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cached = activity.cacheService.getItem(itemUrl);
                                CacheItem.CacheState state;

                                if (cached.pinned) {
                                    boolean hasLocalFile =
                                            storageAvailable &&
                                                    (activity.cacheService != null) &&
                                                    (cached.fileName != null) &&
                                                    (cached.fileName.length() > 0) &&
                                                    new File(activity.cacheService.getItemPath(cached.fileName)).exists();

                                    if (!hasLocalFile) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        result = true;
                                    }
                                } else {
                                    state = cached.state;

                                    if (state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean hasLocalFile =
                                                storageAvailable &&
                                                        (activity.cacheService != null) &&
                                                        (cached.fileName != null) &&
                                                        (cached.fileName.length() > 0) &&
                                                        new File(activity.cacheService.getItemPath(cached.fileName)).exists();

                                        if (hasLocalFile) {
                                            activity.cacheService.setItemFlag(itemUrl, true);
                                        } else {
                                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }
                            }
                        }
                    } /* Loop through playlist. */
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean success = ((Boolean) result);

            // Update the views to show changes.
            if (!isCancelled() &&
                    success &&
                    (activity.recyclerView != null)) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring every broadcast while the
     * service is not playing this screen's playlist. STATE_CHANGED switches buttons, blinking,
     * seek bar and title; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED
     * and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return; // Not our service.
            }

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for null or
                // any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Paused keeps the time on screen but blinks it to mark the pause.
                    case Paused: {
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Playing: {
                        updateProgress();
                        updatePlayButtons(true);

                        if ((blinkTimer != null) &&
                                (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing already shows the pause button and resets progress to 0:00 while
                    // the new track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if ((blinkTimer != null) &&
                                (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track text.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra is read as 0 and shown as the start of the track.
                    int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped is blanked instead, unless the title already shows no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped)) {

                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {

                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Accepts the RINGTONE_SET and ERROR results of SetRingtoneService and takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Returns at once for every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            return;
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * reset repeat to OFF and order to the default, sync it with the service and refresh the list;
     * NOT_LOADED starts an expansion from resources, and an ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous local one; a service with no playlist also qualifies.
                boolean autoPlay = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder defaultPlaybackOrder = getDefaultPlaylistMode();

                Playlist loadedPlaylist = Radio113826_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Loaded playlists always start with repeat OFF and the default order,
                    // whatever the saved file or the preferences held.
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.playbackOrder = defaultPlaybackOrder;

                    syncPlaylistWithService(playlist);

                    // Restore or initialize the scrolling position of the list
                    // and repopulate the list contents with the new data.
                    refreshTrackList();

                    // Save the updated data for future use.
                    savePlaylist();

                    // Redundant with syncPlaylistWithService for the same list, but ensures the
                    // service also receives it when it had no playlist before.
                    if (autoPlay) {
                        // Send the new, restored playlist to the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();

                    // A service already paused on this playlist starts the blinking time display.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder defaultPlaybackOrder = getDefaultPlaylistMode();

                Playlist loadedPlaylist = Radio113826_PlaylistManager.getCurrentPlaylist();

                // No savePlaylist here: the expansion request asked the manager to save after
                // expanding.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.playbackOrder = defaultPlaybackOrder;

                    syncPlaylistWithService(playlist);

                    // Restore or initialize the scrolling position of the list
                    // and repopulate the list contents with the new data.
                    refreshTrackList();

                    if (autoPlay) {
                        // Send the new, restored playlist to the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops even when no playlist was delivered, so the spinner never stays on after
                // an expansion.
                stopRefreshSpinner();
            } else if ("com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            // Do nothing.
                        }
                    }
                }
            }
        }
    }

    /**
     * Create the activity.
     *
     * @param savedInstanceState The activity's saved instance state, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Initialize the activity's saved instance state (if any).
        super.onCreate(savedInstanceState);

        // Initialize the activity controls.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the toolbar title from the screen title resource.
        setToolbarTitle(R.string.Radio113826_activity_title);

        // The music_controls stub is replaced by the radio controls layout; with NO_ID the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // Inflate the player controls layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop clicks go to this activity's onClick.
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

        // The layout must contain the recycler view; the calls below assume it exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the field starts at -1 to mark it unset.
        if (defaultSourceId == -1) {
            defaultSourceId = ColorHelper.getThemeIndex(this);
        }

        boolean isTrackInfoShowing = false;

        // Restore the saved UI state.
        if (savedInstanceState != null) {
            // isTrackInfoShowing ends true when the info dialog was open or a fetch was running at
            // save time, and is used below to reload the playlist immediately.
            isTrackInfoShowing =
                    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");

            isTrackInfoShowing = (pendingInfoItem != null) || isTrackInfoShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean activityStartedFromNotification = false;

        // Get any arguments the activity was created with.
        Intent i = getIntent();

        if (i != null) {
            // Read only on a fresh start, so a rotation does not play the launch track again.
            if (savedInstanceState == null) autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            activityStartedFromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // A fresh start from the launcher auto-plays; restoring state or opening from the playback
        // notification does not.
        autoPlayPending = (savedInstanceState == null) && !activityStartedFromNotification;

        // When the manager is idle the playlist is obtained now; when it is busy, its pending
        // broadcast will deliver the playlist to the registered receiver.
        if (!Radio113826_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio113826_track_types,
                            R.array.Radio113826_track_files);

            // Expandable playlists keep the refresh action so they can be rebuilt on demand.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist; reload it right away while track info is shown.
                startPlaylistLoad((!showingTrackInfo && !isTrackInfoShowing) ?
                        24 * 60 * 60 * 1000 : 0L); // milliseconds = 24 hours

            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                builder.name = "Radio113826/radio_playlist_14";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio113826_track_files,
                        R.array.Radio113826_track_titles,
                        R.array.Radio113826_track_descriptions,
                        R.array.Radio113826_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playbackOrder = getDefaultPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                refreshTrackList();
            }

        } else {
            // Loading or expanding.
            if (savedInstanceState == null) {
                // Flags restored from the bundle are kept; they are recomputed only on a fresh
                // start.
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio113826_track_types,
                                R.array.Radio113826_track_files);
            }

            // An expansion already in progress resumes the spinner, which the expansion's result
            // broadcast will stop.
            if (Radio113826_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Change audio volume with the hardware keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Ad Networks
        //
        AdManager.loadContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));

        // Current rotation of the default display.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's default control color.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog shown while track info
     * is fetched, and 2 is the track info dialog. Managed dialogs are created once and then
     * reused, which is why callers use removeDialog(3) to force a fresh progress dialog for the
     * next fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 3: {
                // Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the dialog; with no
                // fetch running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            case 2: {
                // Track info.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = alertBuilder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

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
     * Runs before every show of a managed dialog: for dialog 3 it starts the fetch, and for dialog
     * 2 it copies the trackInfo* fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // Read once into a final local so the callbacks keep this item even if the field
                // changes later.
                final AudioItem infoItem = pendingInfoItem;

                if (infoItem != null) {
                    // Live streams get remote metadata only when their address differs from the
                    // last failing one; otherwise the info dialog opens at once with empty
                    // metadata.
                    if (infoItem.type.isLiveStream()) {
                        // Allow retesting the URL only if it has changed.
                        if (isNewBadHtml(infoItem.uri)) {
                            pendingInfoItem = infoItem;

                            RemoteInfoTask.LoadCallback callback = createTrackInfoCallback(infoItem);

                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;

                            remoteTask.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }

                    } else {
                        pendingInfoItem = infoItem;

                        // Non-stream result: the dialog shows title and description from the item
                        // plus artist, album and year from the result.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = infoItem.title;
                                trackInfoShoutcast = "";
                                trackInfoDescription = infoItem.description;
                                // A null result leaves artist, album and year empty.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Asset tracks are read from the app's assets under the playlist folder;
                        // for example folder "radio" and file "a.mp3" give "radio/a.mp3", and an
                        // empty or missing folder uses the file name alone.
                        if (infoItem.isAsset()) {
                            // Bundle playing from assets.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;

                            String path = null;

                            String filename = infoItem.uri;
                            String playlistPath = playlist != null ? playlist.folder : null;

                            if ((playlistPath == null) || "".equals(playlistPath)) {
                                path = filename;
                            } else {
                                path = playlistPath + "/" + filename;
                            }

                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog removed, so no info dialog appears.
                            try {
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;

                                if (uiHandler != null) {
                                    // Posted so the removal runs after the current prepare call
                                    // has returned.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Not playing from assets.
                            FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(callback);
                            // Tracks that are neither live streams nor assets are fetched by
                            // address.
                            infoTask = fetchTask;

                            fetchTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // Shown without an item there is nothing to fetch, so the progress dialog is
                    // removed on the next loop turn.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
            case 2: {
                // Each section shows its heading, divider line and text only when its value is
                // non-empty and hides all three otherwise, so empty fields leave no gaps; a
                // missing title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {

                    // Track title.
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (trackTitle != null) {
                        trackTitle.setText((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist.
                    View track_text_artist_heading =
                            trackInfoView.findViewById(R.id.artist_heading);

                    View track_text_artist_line =
                            trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {

                        if (track_text_artist_heading != null) {
                            track_text_artist_heading.setVisibility(View.VISIBLE);
                        }

                        if (track_text_artist_line != null) {
                            track_text_artist_line.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (track_text_artist_heading != null) {
                            track_text_artist_heading.setVisibility(View.GONE);
                        }

                        if (track_text_artist_line != null) {
                            track_text_artist_line.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album.
                    View track_text_album_heading =
                            trackInfoView.findViewById(R.id.album_heading);

                    View track_text_album_line =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {

                        if (track_text_album_heading != null) {
                            track_text_album_heading.setVisibility(View.VISIBLE);
                        }

                        if (track_text_album_line != null) {
                            track_text_album_line.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (track_text_album_heading != null) {
                            track_text_album_heading.setVisibility(View.GONE);
                        }

                        if (track_text_album_line != null) {
                            track_text_album_line.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year.
                    View track_text_year_heading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View track_text_year_line =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {

                        if (track_text_year_heading != null) {
                            track_text_year_heading.setVisibility(View.VISIBLE);
                        }

                        if (track_text_year_line != null) {
                            track_text_year_line.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (track_text_year_heading != null) {
                            track_text_year_heading.setVisibility(View.GONE);
                        }

                        if (track_text_year_line != null) {
                            track_text_year_line.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast.
                    View shoutcast_heading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {

                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }

                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description.
                    View track_text_description_heading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View track_text_description_line =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {

                        if (track_text_description_heading != null) {
                            track_text_description_heading.setVisibility(View.VISIBLE);
                        }

                        if (track_text_description_line != null) {
                            track_text_description_line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog has laid out the
                            // text; scrolling earlier would have no height to move through.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (track_text_description_heading != null) {
                            track_text_description_heading.setVisibility(View.GONE);
                        }

                        if (track_text_description_line != null) {
                            track_text_description_line.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Builds the options menu: share is always shown as an action with its icon when enabled, and
     * the refresh item is kept only when refreshNeeded, in which case a deferred spinner start is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                startRefreshSpinner();
            }

        } else {
            // Without refresh support the field is nulled so spinner calls only record the pending
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu items; result true means the item was handled here, false passes it on
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.PlaybackOrder playbackOrder = null;
        Playlist.RepeatMode repeat = null;

        boolean result = false;

        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshTrackList can restore it after the
                // expansion returns.
                saveListPosition();
                expandPlaylist();
                result = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Repeat choices need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    result = true;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    result = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    result = true;
                }

                break;
            }
            case R.id.share: {
                Intent shareIntent = null;
                String currentTrack = "";
                String info = "";

                // With an active service the text is its now-playing text plus the current remote
                // address; otherwise the current track of the local playlist is described, and
                // with neither the app name is used.
                if ((audioService != null) &&
                        audioService.isActive()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    String soundTitle =
                            ((nowPlaying != null) && (nowPlaying.length() > 0)) ?
                                    nowPlaying :
                                    null;

                    if ((soundTitle != null) &&
                            !soundTitle.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, soundTitle);
                    }

                    // Append the stream address of the current item.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) &&
                            currentItem.isRemote()) {

                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }

                        currentTrack += currentItem.uri;
                    }

                    info = currentTrack;

                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {

                    info = describeTrack(playlist.getCurrentItem());
                }

                String txtDefaultStringText = info;

                if (txtDefaultStringText.length() == 0) {
                    txtDefaultStringText = getString(R.string.listening_to,
                            ColorHelper.getAppName(this, defaultSourceId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                String extraTitle = Intent.EXTRA_TEXT;

                shareIntent.setType("text/plain");
                shareIntent.putExtra(extraTitle,
                        txtDefaultStringText);

                startActivity(shareIntent);

                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(playbackOrder, null);
                // Shuffle choices change the order but report false, so the base class also sees
                // the item.
                result = false;

                break;
            }
            case R.id.shuffle_mode_on: {
                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(playbackOrder, null);
                result = false;

                break;
            }
            // Stop always counts as handled, even with no service to stop.
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                break;
            }
            default: {
                result = false;
            }
        }

        return (result ? result : super.onOptionsItemSelected(item));
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone, notification and alarm and applies the remembered
     * track when the storage permission was granted. Other codes go to the base class. The pending
     * values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A swatch of -1 means no swatch color, so the controls background stays as it was; colorArgb
     * is passed on, where -1 selects the theme's control color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorArgb) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(colorArgb);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so the list comes back at the same rows.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Connects the screen to its services: binds AudioService with a START intent unless a bind is
     * done or pending, registers the three receivers on the local broadcast manager if they are
     * not registered, and refreshes the controls for anything missed while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent bindIntent = null;

        IntentFilter filter = null;

        // Player type is re-read on each start so preference changes take effect.
        sourceType = PodcastPreferences.getPlayerType(this);

        // Get a reference to the service or start it and get a reference.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            bindIntent = new Intent(
                    "com.LorbeTix.MusicSince50.audio.action.START",
                    null, this, AudioService.class);

            // The player type extra tells the service which kind of player is starting.
            bindIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver while the Activity has focus.
        if (audioReceiver == null) {
            filter = new IntentFilter(
                    "com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter(
                    "com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // In case we missed anything while the activity was
        // stopped.
        updateProgress();
    }

    /**
     * Releases everything onStart acquired and saves an expandable playlist unless the manager is
     * already saving or expanding, which would write the file anyway.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio113826_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the background cache pass at its next item check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        // Dropping the cached views makes the next start look them up again and refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /*
     *
     * Persistence.
     *
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that this instance is handed over to a configuration change; onPause clears the
        // mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields that onCreate restores, under the same keys; the info dialog's scroll
     * position is captured from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Returning from stopped with an expandable playlist refreshes ads and reacts to the manager's
     * stored status: EXPANDED re-expands from resources, SAVED loads the saved file with a 24 hour
     * limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio113826_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000); // 24 hours
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the content ad into its layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Clean up when the activity is done or destroyed.
     */
    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /*
     *
     * Layout
     *
     */
    @Override
    public void onClick(View v) {

        // Handles the player control buttons. Play hands this screen's playlist to the service and
        // plays its current index, or 0 without a playlist; pause and stop go to the service
        // whatever it is playing. Previous and next move the service's track when it plays this
        // playlist, otherwise only the local selection moves and the list is redrawn.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                break;
            }
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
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
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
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
            }
            // Toggles shuffle: any order other than SHUFFLE switches to SHUFFLE, SHUFFLE switches
            // back to SEQUENTIAL, and a toast confirms the change.
            case R.id.indicator_shuffle: {
                if (((playlist != null) ? playlist.playbackOrder : getDefaultPlaylistMode())
                        != Playlist.PlaybackOrder.SHUFFLE) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                break;
            }
            // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or mode counts as
            // OFF.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode currentRepeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

                break;
            }
        }
    }

    /**
     * Callback for the remote stream metadata fetch. An error may remember the failing address for
     * isNewBadHtml and then falls through to onLoaded(null), so the info dialog still opens with
     * the item's own title and description.
     */
    private RemoteInfoTask.LoadCallback createTrackInfoCallback(final AudioItem item) {

        RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {
            @Override
            public void onError(String html, int code) {
                // Only codes -3 and -1 keep the address.
                if (code == -3 || code == -1) {
                    lastBadHtml = html;
                }
                onLoaded(null);
            }

            @Override
            public void onLoaded(StreamMetadata result) {

                // A null result stays null, and showTrackInfo then skips the stream details block.
                StreamMetadata controlMetadata =
                        (result instanceof StreamMetadata) ?
                                ((StreamMetadata) result) :
                                null;

                final AudioItem metadataItem = item;
                final StreamMetadata sourceMetadata = controlMetadata;

                showTrackInfo(metadataItem, sourceMetadata);
            }
        };

        return callback;
    }
}
