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

import com.LorbeTix.MusicSince50.CacheItem.CacheState;
import com.LorbeTix.MusicSince50.Playlist.PlaylistSource;
import com.LorbeTix.MusicSince50.Playlist.RepeatMode;
import com.LorbeTix.MusicSince50.Playlist.PlaybackOrder;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * the playlist rows; the row position a callback receives is used directly as a playlist index,
 * and context menu items carry it as their item id.
 */
public class Radio113790 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of this activity; it is used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Taken from the vibrant swatch color in onToolbarSwatchReady and painted as the background of
     * the music controls layout.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle; it is saved under "StatusText" and compared with
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder's service reference in onServiceConnected and cleared in onDestroy; it
     * stays null until the first binding completes, so every use checks for null.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; a null value tells onStart that
     * it still has to register one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null, download and delete requests are sent as intents
     * to AudioCacheService instead of being direct calls.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; all three receivers are registered through it, so they receive only
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so that no cache reconciliation keeps running while the
     * activity is not visible.
     */
    private Radio113790.CacheSyncTask cacheTask;

    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are the contents of the track info dialog; showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides the
     * heading, divider and text of any section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being looked up; it is set before dialog 3 is shown and saved as
     * "GettingTrackInfo", and finding it on restore makes onCreate reload the playlist with a
     * maximum age of zero.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives through showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream's uri: when they are equal, onPrepareDialog skips
     * the remote lookup and shows the info without stream metadata; it is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Decided in onCreate by Playlist.isExpandable; it gates saving the playlist in onStop and
     * reloading or re-expanding it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and refreshList first has both a playlist and a service consumes it and
     * starts track 0 if allowed.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * The RecyclerView that holds the list of audio items.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first visible row through the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Kept only while needRefreshAction is true; showRefreshProgress and hideRefreshProgress
     * expand and collapse its action view to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to choose a zero maximum playlist age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it is replaced by the service's instance when they match, and by
     * the manager's instance when a load or expansion finishes.
     */
    private Playlist playlist;

    private MetadataLoader pendingRequest;

    /**
     * These views are looked up lazily by findViewById; onStop and playTrack drop seekBar and
     * trackTitleView so they are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorHelper, and it is used to name the
     * app in the share text fallback.
     */
    int colorTheme = -1;

    /**
     * Together with pendingTrackIndex, it carries the chosen sound type (1 ringtone, 2
     * notification, 3 alarm) and the row across permission dialogs and system results; -1 means
     * nothing is pending, and every end of a flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Both start as a fixed ARGB value; applyThemeColor overwrites them with theme-derived colors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound and bindPending keep onStart from calling bindService again while a binding
     * exists or is in progress; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Ringtone, notification and alarm entries are added to the row context menu only when their
     * flags are true; share is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconShown = true;

    /**
     * Flipped by the blinker on each tick to alternate the visibility of the time text.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity on the main thread, so the runnables posted to it (dialog changes
     * in showTrackInfo and onPrepareDialog) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * If greater than or equal to zero, the track to autoplay when the activity comes to life.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService through the binder, then reconciles playlists and handles any
     * autoplay that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceRef yields the service
            // instance.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;

            // Fills the title, time and buttons as soon as the service is known, in case it is
            // already playing this playlist.
            updateNowPlaying();

            // If the audio paused while this activity wasn't "in scope".
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Both the activity playlist and the service are needed; if the playlist is still
            // loading, refreshList performs the autoplay step later.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist simply takes ours, with autoplay off so
                // that handing it over does not start playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Just set the audio service playlist up.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // A matching service playlist is adopted instead, so the activity and the
                    // service share one instance with the current index and state the service
                    // already has.
                    if (playlist.matches(audioPlaylist)) {
                        // use the playlist already present in the service.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // Autoplay may only start when the service is stopped or paused on another
                // playlist; for example, a service paused on this same playlist gives false, so
                // the user's paused track is not replaced.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A specific track from the launching intent takes priority over the generic start
                // from track 0; both requests are cleared here so they run at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    if (canAutoPlay) {
                        playTrack(0); // play from the start.
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first, then folds the entries of the per-activity
            // cache file into it and removes that file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio113790_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick shows the time if titleVisible is true and hides it otherwise, then flips the
     * flag, so the time text blinks while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, and posts itself again a second
     * later only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the time text then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Check in again in a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Check in again in a second.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item: the title, then artist, album and year in
     * parentheses joined by commas, then the uri for remote items. For example, title "Song",
     * artist "A", no album, year "1999", remote uri u gives "Song (A, 1999) u" inside the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";
        String description;

        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                // The locals television and airDate hold the item's artist and album.
                String television = item.artist;
                String airDate = item.album;
                String year = item.year;
                boolean hasTelevision = (television != null && television.length() > 0);
                boolean hasAirDate = (airDate != null && airDate.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only if at least one of the three parts is present, and
                // separators appear only between present parts.
                if (hasTelevision || hasAirDate || hasYear) {
                    description += " (";
                    if (hasTelevision) {
                        description += television;
                        if (hasAirDate) {
                            description += ", " + airDate;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAirDate){
                        description += airDate;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                description = item.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = item.uri;
                }
            }
        } else {
            description = "";
        }
        // The result is always wrapped in the listening_to format string, even when the
        // description is empty.
        shareText = getString(R.string.listening_to, description);
        return shareText;
    }

    /**
     * Stores the pending sound type and row, then either asks for the storage permission (with a
     * rationale dialog when the platform asks for one) or, if it is already granted, sets the
     * sound at once. The request code passed to the system is the sound type, so
     * onRequestPermissionsResult can map the answer back.
     */
    private void requestStorageAndSetSound(final int pendingRequestCode, final int trackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonIndex) {
                    // The same listener serves both buttons, so the button index decides: OK asks
                    // the system for the permission, anything else drops the pending request.
                    switch (buttonIndex) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio113790.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Radio113790.this.pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio113790.this.pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            Radio113790.this.pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio113790.this.pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // Sound types 1, 2 and 3 map to ringtone, notification and alarm; the pending fields
            // are cleared afterwards because the flow ends here.
            switch (pendingRequestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 when track info state is
     * being restored, otherwise 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.action.LOAD", null, this, Radio113790_PlaylistManager.class);
        playlistIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113790_playlist.json");
        playlistIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Receives the result of a track info lookup; it clears the task and pending item first so
     * that a later save does not restart the lookup, and posts the dialog work to the main-thread
     * handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata radioMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never on screen together.
                    removeDialog(3);
                    String radioMetadataText;

                    // Metadata is shown only for a real result. The empty sentinel is compared by
                    // reference, so it must be the very object StreamMetadata.empty() returns.
                    if (radioMetadata != null && radioMetadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A current song title is placed under the station title after two line
                        // separators; for example "Station" and "Tune" give "Station", a blank
                        // line and "Tune".
                        if (radioMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + radioMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusText;
                        // A non-zero status selects the online text; the listener counts and
                        // bitrate follow on separate lines.
                        if (radioMetadata.status != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }

                        radioMetadataText = statusText;
                        radioMetadataText += newLine;
                        radioMetadataText += getString(R.string.metadata_current_listeners, radioMetadata.currentListeners, radioMetadata.uniqueListeners);
                        radioMetadataText += newLine;
                        radioMetadataText += getString(R.string.metadata_peak_listeners, radioMetadata.peakListeners);
                        radioMetadataText += newLine;
                        radioMetadataText += getString(R.string.metadata_max_listeners, radioMetadata.maxListeners);
                        radioMetadataText += newLine;
                        radioMetadataText += getString(R.string.metadata_bitrate, radioMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        radioMetadataText = "";
                    }

                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three sections; the scroll offset is reset so the dialog opens
                    // at its top.
                    trackInfoShoutcast = radioMetadataText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to both the activity playlist and the service playlist (these may be the
     * same object), stores its name under "PLAYLIST_MODE" and shows the optional toast.
     * getShuffleMode reads the order back from the playlist or service, not from these
     * preferences.
     */
    private void setShuffleMode(PlaybackOrder shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and the activity playlist and stores its name under
     * "REPEAT_MODE"; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Passes one click listener for both buttons, so it must tell OK from Cancel by button index;
     * the cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is offered only when requested and when the service is on this playlist; play and
     * pause are always given opposite visibility, so exactly one of them shows when both exist.
     */
    private void updatePlayButtons(boolean enablePause) {
        enablePause = enablePause && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file at the cache service's path exists.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null value different from lastBadHtml; a null value is never new, and while
     * lastBadHtml is null every non-null value is new.
     */
    private boolean isNewHtml(String background) {
        return background != null && !background.equals(lastBadHtml);
    }

    /**
     * On OK, opens the system screen for this package's write-settings access with request code
     * 50; onActivityResult picks the flow up from there. Cancel or dismissal drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int trackIndex) {
        // Android 6.0 and up need this to set the alarm, ringtone and notification sounds.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface dialog, int buttonIndex) {
                switch (buttonIndex) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio113790.this.pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        Radio113790.this.pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio113790.this.pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; when the service has no
        // playlist at all, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // The same instance needs only its player state refreshed; a different playlist
                // that does not match leaves the service untouched.
                if (audioPlaylist != newPlaylist) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's index is unset or no longer points at the item it is
                    // playing, the playing item is searched for in the new playlist, first as an
                    // item and then by uri. For example, a playing item found at position 4 of the
                    // new list makes 4 the new current index.
                    int playlistIndex = audioPlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem matchItem = audioService.getCurrentItem();
                        if (matchItem != null) {
                            playlistIndex = newPlaylist.indexOf(matchItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(matchItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new playlist takes the service's playback state, so rows reflect whether a
                // track is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; the single Toast is created lazily with an empty message and
     * then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * -1 means derive the primary color from the toolbar theme's text color; if no toolbar theme
     * is set, the previous primaryColor stays. The secondary color comes from the theme's accent
     * lookup with the primary color passed as second argument, and only the primary color tints
     * the play, pause and stop icons and the title and time texts.
     */
    private void applyThemeColor(int color) {
        int textColor;
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        textColor = primaryColor;
        // Apply theme overlay to the background.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        secondaryColor = textColor;

        ImageView iv;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when the type is ringtone; each failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both SetRingtoneService actions are received and deliberately left without effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    /**
     * Turns AudioService broadcasts into changes to the controls; every broadcast is ignored while
     * the service is playing a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if (!isServicePlaylist()) {
                // The service is playing some other playlist.
                return;
            }

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String state = serviceIntent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                serviceIntent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for any
                // other value.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the time and seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Set the current time to zero.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, stops blinking and
                        // blanks the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time, the only state that does so
                    // here.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the list marks the current item's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int position = serviceIntent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = serviceIntent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = serviceIntent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a real text is
                // blanked instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a missing message leaves the title
                // as it was.
                String description = serviceIntent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (description != null) {
                    setTrackTitle(description);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the
     * activity's, a missing file starts an expansion, and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old activity playlist; a service with no playlist counts as matching.
                boolean audioServicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the replacement because getShuffleMode takes the order
                // from the current playlist.
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio113790_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // A freshly loaded playlist is saved back, and the matching service then takes
                    // the new instance so both share it.
                    savePlaylist();

                    if (audioServicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // If the service is paused on this playlist, the time starts blinking to show
                    // that.
                    if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was no file to load, so expand.
                expandPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as after a load but without saving, since expandPlaylist asked
                // the manager to save after expanding.
                boolean audioServicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio113790_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (audioServicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // This is the only time that the expand spinner stops.
                hideRefreshProgress();
            } else if ("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else  if ("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
        }
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113790_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The parameter named pendingRequestCode is the request code of the returning activity; 50
     * marks the write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int pendingRequestCode, int resultCode, Intent intent) {
        switch(pendingRequestCode) {
            case 50:
                // Result of the write settings permission screen.
                // If permission wasn't granted, just reset the pending entries.
                if (canWriteSettings()) {
                    // With the access now granted and a sound still pending, the flow continues
                    // with the storage permission step; a refusal drops the pending request.
                    if (this.pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetSound(this.pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(pendingRequestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and sends its play action with the current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next go through the service;
            // otherwise only the local cursor moves and the rows are redrawn.
            if (isServicePlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
        } else if (id == R.id.next) {
            if (isServicePlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current order through
            // getShuffleMode.
            if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // playlist's mode when there is one.
            switch ((playlist != null) ? playlist.repeatMode : getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; others start that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        // Group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        AudioItem item = playlist.getItem(position);
        // The item id of every entry is the row position, which onContextItemSelected uses as a
        // playlist index; the track info entry is offered only when the item exists.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a telephony device, matching the check in setRingtone.
        if (this.ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row and is handled by the superclass.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem selectedItem;

        switch (groupId) {
            case 6:
                // Track info.
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        // The item is stored before dialog 3 is shown because onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Each sound type first needs write-settings access, then storage permission;
                // requestWriteSettingsPermission keeps the pair pending until the settings screen
                // returns.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    String shareText;
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            shareText = describeTrack(selectedItem);
                            // Falls back to a sentence naming the app when the description is
                            // empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, colorTheme));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Download-then-play: a pending play intent carrying the row, playlist id, manager
            // prefix, title and a pending load intent is handed to the cache service, which fires
            // it once the download is done.
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own number from RequestCodes.next, so the
                        // play and load PendingIntents are not taken for the same one by the
                        // system.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113790_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio113790_PlaylistManager.createLoadIntent(this, "Radio113790_playlist.json");
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", playPendingIntent);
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

            // Plain download; live streams and non-downloadable items are skipped, as in group 11.
            case 12:
                // Download the track.
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection has no effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the current item of the service's
            // playlist, so other rows cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // On the current row, rewinds to the start and zeroes the cached size; on other rows
            // only the cached size is zeroed, and only with a bound cache service. Rows are
            // redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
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

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                // Delete the downloaded track.
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection, even when its conditions were not met.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113790_activity_title);

        // Inflates the radio controls layout into the stub; an inflated id of -1 (View.NO_ID)
        // leaves the layout's own root id in place.
        ViewStub audioControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioControlStub != null) {
            audioControlStub.setLayoutResource(R.layout.radio_controls);

            int id = -1;
            audioControlStub.setInflatedId(id);
            View view = audioControlStub.inflate();
            if (view == null) {
                audioControlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set fixed size to improve performance.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // All rows share one size, so the list does not re-measure itself when the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1) {
            colorTheme = ColorHelper.getThemeIndex(this);
        }

        boolean bundleHasTrackInfoState = false;
        // Restores the dialog, spinner and title state saved by onSaveInstanceState; a restored
        // pending item means a lookup was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            bundleHasTrackInfoState = (pendingTrackInfoItem != null);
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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay track is read only on a fresh start, so recreation after rotation does
            // not replay it.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from file (with a zero
        // maximum age while track info state exists) and the refresh action is enabled; otherwise
        // the playlist is built right away from the resource arrays.
        if (!Radio113790_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113790_track_types,
                    R.array.Radio113790_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = (showingTrackInfo || bundleHasTrackInfoState) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio113790/radio_playlist_17";
                expander = expander.addTracks(this,
                        R.array.Radio113790_track_files,
                        R.array.Radio113790_track_titles,
                        R.array.Radio113790_track_descriptions,
                        R.array.Radio113790_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is still loading or expanding, no new request is started; the
            // spinner is restored if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113790_track_types,
                        R.array.Radio113790_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio113790_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Apply volume buttons across audio type changes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }


    /**
     * A named preferences file for the shuffle and repeat modes, separate from the activity's own
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track info dialog; both OK and cancel clear showingTrackInfo so a
            // later save does not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Dialog 3 is the indeterminate progress shown during a lookup; cancelling it
                // cancels the task and removes the dialog so a later showDialog(3) creates it
                // fresh.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the background task.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned as an action with its icon; when sharing is hidden the item is
        // removed.
        if (shareIconShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so its callback does not reach a destroyed activity, and drops the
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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.share:
                String shareText = "";
                // While the service is active, the share text is the now-playing text (unless it
                // reads no_track) plus the uri of a remote current item; otherwise it describes
                // the playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, colorTheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            // Repeat menu items act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can return to it
                // when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row whenever the activity leaves the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            // Fills each section of the info dialog; a section with a null or empty string has its
            // heading, divider and text hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading, line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // otherwise the scroll view could not yet reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams get remote metadata through RemoteInfoTask unless their uri
                    // matches lastBadHtml, in which case the info opens with the empty metadata
                    // sentinel.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Radio113790ShoutcastCallback callback = new Radio113790ShoutcastCallback(this, item);
                            RemoteInfoTask metadataTask = new RemoteInfoTask(callback);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Bypass getting metadata.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Radio113790TrackInfoCallback callback = new Radio113790TrackInfoCallback(this, item);
                        // Asset tracks are read from the APK, with the playlist folder prefixed
                        // when set; for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            // Load the metadata from the APK asset.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset clears the lookup state and posts the failure
                                // callback instead of leaving the progress dialog open.
                                e.printStackTrace();
                                // Indicate there is no metadata for this track.
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio113790TrackInfoFailure(this, item));
                                }
                            }
                        } else {
                            // Other tracks are fetched by uri through FetchTrackInfoTask.
                            FetchTrackInfoTask streamTask = new FetchTrackInfoTask(callback);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is removed in a posted runnable once preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int pendingRequestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (pendingRequestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(pendingRequestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, a playlist the manager has expanded is expanded again, and a saved one is
        // reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio113790_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending lookup item is saved only when present, so its presence on restore signals a
        // lookup under way.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is captured only while it is shown; otherwise the
        // last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3; the connection callback supplies the
        // service.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter dataIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            dataIntentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            dataIntentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            dataIntentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            dataIntentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            dataIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, dataIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver= new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Radio113790_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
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
        // Cached views are dropped so they are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Looks up the time view lazily; without it the text is dropped.
     */
    private void setTimeText(String newTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newTime);
        }
    }

    /**
     * Sets the current index, then plays only if the adapter has an item at that index and the
     * service is known; a binding is started with the play intent when the service is not bound,
     * otherwise the display is refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached title view makes the next updateNowPlaying set the title
                // again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it survives recreation.
     */
    private void setTrackTitle(String description) {
        statusText = description;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int sound) {
        int id;
        switch (sound) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(sound));
        }
        return getString(id);
    }

    private boolean isServicePlaylist() {
        // True only when both the service and the playlist exist and the playlist matches the one
        // the service holds.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColorValue, int titleColorValue) {
        // -1 means no vibrant color; the control background is then left as it was.
        if (vibrantColorValue != -1) {
            toolbarColor = vibrantColorValue;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColorValue);
    }

    private boolean canWriteSettings() {
        // Write-settings access is asked for from API 23 on; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; otherwise any phone type except
        // PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Forgets the finished lookup, so that a saved state does not start it again. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A track's info opens scrolled to its top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void updateNowPlaying() {
        // Acts only while the service is on this playlist; when active, the title is set only if
        // the title view is not cached yet, the time is filled, and the progress loop starts if
        // playing.
        if (audioService != null && isServicePlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String text = "0:00";
                if (position != -1) {
                    String time = (TimeFormatter.format(position));
                    text = (time);
                }
                setTimeText(text);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Set the current time to zero.
                setTimeText("0:00");
            }
            // Pause is shown exactly when the service is playing.
            updatePlayButtons(audioService.isPlaying());
        }
    }


    private void savePlaylist() {
        Intent saveIntent = new Intent("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.action.SAVE", null, this, Radio113790_PlaylistManager.class);
        saveIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113790_playlist.json");
        // The playlist is handed to the manager before the save intent is sent, since the service
        // reads the playlist from there rather than from the intent.
        Radio113790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113790_PlaylistManager.class);
        // Builds an empty playlist with the same name, id and modes as the one onCreate builds,
        // and gives it to the manager, which fills it from the resource arrays in the extras,
        // saves it and broadcasts PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio113790/radio_playlist_17";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio113790_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113790_track_files);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113790_track_titles);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113790_track_descriptions);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113790_track_types);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113790_playlist.json");
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113790);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay follows the same rule as onServiceConnected: a stopped service, or one paused
        // on another playlist, may be started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing to autoplay, so autoPlayPending is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    private PlaybackOrder getShuffleMode() {
        PlaybackOrder shuffleMode = null;

        // The order comes from the activity playlist, then from the service, and SEQUENTIAL when
        // neither exists.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static RepeatMode getRepeatMode() {
        // Always OFF, so loaded and expanded playlists start without repeat.
        return RepeatMode.OFF;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is completely visible, is stored as 0; the playlist's player
            // state and current index are saved alongside.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress() {
        boolean pending;
        // Without the menu item, the request is recorded in progressRunning and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Show the progress once the menu item exists.
            pending = true;
        }
        progressRunning = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Reconciles the cache entries of every playlist item with the files on storage and with the
     * service's playback state, off the main thread. The owner field must be set before execute;
     * the loop stops early once the task is cancelled, and a true result makes onPostExecute
     * redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113790 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    boolean playlistIsCurrent = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current
                    // for the match checks.
                    AudioItem currentItem = playlistIsCurrent ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean current = item.matches(currentItem);
                            if (this.owner.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cachedItem = this.owner.audioCacheService.getItem(audioUrl);
                                // A pinned entry loses its flag when storage is unmounted or its
                                // file is gone; an unpinned downloaded entry gains the flag if its
                                // file exists and is reset to NONE if not.
                                if (cachedItem.pinned) {
                                    if (!(storageAvailable && this.owner.isCacheFilePresent(cachedItem.fileName))) {
                                        this.owner.audioCacheService.setItemFlag(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.isCacheFilePresent(cachedItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(audioUrl, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cachedItem.state;
                                // Queued entries start downloading when downloads are allowed;
                                // entries marked playing or streaming that are not the service's
                                // current item are set to STOPPED.
                                if (downloadAllowed && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistIsCurrent || !current)) {
                                    this.owner.audioCacheService.setItemStatus(audioUrl, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its entry unchanged.
                            if (playlistIsCurrent && current) {
                                CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setItemStatus(audioUrl, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; entries that need no change are
                    // skipped before changed is set.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (this.owner.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cachedItem = this.owner.audioCacheService.getItem(audioUrl);
                                if (cachedItem.pinned) {
                                    if (storageAvailable && this.owner.isCacheFilePresent(cachedItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(audioUrl, false);
                                } else {
                                    if (cachedItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.isCacheFilePresent(cachedItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(audioUrl, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // Rows are redrawn only if the task was not cancelled, something changed and the list
            // still exists.
            if (!this.isCancelled() && bool && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
