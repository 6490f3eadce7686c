/*
 * Runs a radio screen that lists a playlist of tracks and streams, controls playback through a
 * bound audio service, and mirrors that service's state from local broadcasts. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by a
 * separate playlist manager service that answers through PlaylistManagerReceiver. Taps on the
 * control buttons, the list and its context menus become intents or direct calls on AudioService
 * and AudioCacheService, and the playlist and audioService fields hold the state the playback
 * methods read. onStart binds the audio service and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Track-info dialogs and several flags survive recreation through
 * the instance state bundle.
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
 * Acts as its own click listener for the control buttons, and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList, so list taps and long presses land in
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio113793 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as group
     * and the list position as item id, and onContextItemSelected switches on the group. They must
     * stay distinct from each other and from REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and
     * REQUEST_ALARM_SOUND (1 to 3), which double as group ids for the sound entries.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_SHARE = 4;

    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD = 19;
    /**
     * Group id of the track info entry. It is tested before the switch in onContextItemSelected
     * because it opens a dialog rather than sending an intent.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * Cache file that cacheConnection selects in AudioCacheService as soon as the service
     * connects.
     */
    private static final String FILE_CACHE_NAME = "audio_cache.dat";
    /**
     * Keys in this activity's own getPreferences file. saveListState writes all three, and
     * restoreListScroll reads LIST_INDEX back to scroll the list.
     */
    private static final String LIST_INDEX = "listIndex";

    private static final String LIST_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds the dialog
     * for each id and onPrepareDialog fills it.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Keys for the instance state bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so both must use the same names.
     */
    private static final String GETTING_INFO = "GettingTrackInfo";
    private static final String SHOWING_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TITLE_TEXT = "StatusText";
    /**
     * Despite the PREF prefix, these three also go into the instance state bundle, not into
     * SharedPreferences.
     */
    private static final String PREF_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Request codes for the three sound types. They are passed to requestPermissions, kept in
     * pendingRequestCode, and also used as context-menu group ids.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult reacts only to this
     * value.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * State file that AudioCacheService merges and deletes when the cache connection is made,
     * after FILE_CACHE_NAME has been selected.
     */
    private static final String CACHE_STATE_FILE = "Radio113793_cache.dat";
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
    /**
     * Created on the thread that builds the activity, the main thread. Runnables posted from
     * background task callbacks therefore run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved. onCreate fills it from ColorHelper.getThemeIndex, and it is later
     * passed to ColorHelper.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Content of the track info dialog. showTrackInfo and the TrackInfoCallback in onPrepareDialog
     * set these fields, and onPrepareDialog shows them. All of them are saved and restored so the
     * dialog survives rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Address of the last live stream whose info request failed in the way onError records.
     * differsFromLastBad compares against it so that address is not asked again. Volatile, so a
     * write from a task callback on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog shows. Non-null means a fetch is
     * due or running. It is parceled so a recreated activity can start the fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it. The callbacks reset it to null.
     */
    TrackInfoTask infoTask;
    /**
     * Last text put in the title view. It is saved under TITLE_TEXT and compared against the
     * no_track placeholder when playback stops.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Sound action and list position waiting on a permission step; -1 in both means nothing is
     * pending. They let the dialog listeners, onActivityResult and onRequestPermissionsResult
     * finish the action that started the request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True on a fresh launch that was not opened from the notification. The first time both
     * playlist and service are available, track 0 may be played, and the flag is then cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while a configuration change retains the instance, and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Refilled from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text shown instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy it is the
     * same object the service holds, so changes to its index or modes also reach the service.
     */
    private Playlist playlist;
    /**
     * Tint for the control icons and texts; applyThemeColor replaces the initial value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private MetadataLoader metadataLoader;
    /**
     * Local broadcast manager taken in onCreate and used to register and unregister the three
     * receivers in onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * audioServiceBound becomes true in onServiceConnected and false on unbind or disconnect.
     * audioService keeps its last reference after an unbind and is cleared only in onDestroy.
     */
    private boolean audioServiceBound = false;
    private AudioService audioService;
    /**
     * Set by cacheConnection. While audioCacheService is null, cache actions are sent as intents
     * to AudioCacheService instead of direct calls.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache entries; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View references are looked up lazily by the helpers that use them. onStop drops titleView
     * and seekBar so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the blinking time view while paused; it flips on each blink tick.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * startProgressOnReady records that refresh progress was requested before the menu item
     * existed. refreshActionNeeded keeps the refresh menu entry. playlistExpandable says the list
     * comes from the playlist manager service rather than straight from resources.
     */
    private boolean startProgressOnReady;
    private boolean refreshActionNeeded;
    private boolean playlistExpandable;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator. It is null until
     * the menu is built, and null when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Feature switches for the context menu and the share action. When a switch is false, its
     * entries are not added and its handlers do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one item. It starts with the title, then lists the non-empty
     * album, artist and year in parentheses separated by commas, then adds the URI when the item
     * is remote. An untitled item gives just its URI. For example, title Song with no album,
     * artist Ann and year 1999 gives Song (Ann, 1999). The result always passes through the
     * listening_to string, even when it is empty or the item is null.
     */
    private String describeTrack(AudioItem ai) {
        String result = "";
        if (ai != null) {
            String trackName = ai.title;
            if (trackName != null && trackName.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                result = trackName;
                // Parentheses appear only if at least one of album, artist or year is present.
                // Each present part after the first is preceded by a comma and a space.
                if (haveAlbum || haveArtist || haveYear) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }
                // Remote items also get their URI appended, after a space.
                if (ai.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += ai.uri;
                }
            } else {
                // Without a title the URI stands alone. An item with neither title nor URI leaves
                // the text empty before formatting.
                String url = ai.uri;
                if (url != null && url.length() > 0) {
                    result = ai.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Binding callback for AudioService. On connect it reconciles the screen's and the service's
     * playlists and may start auto-play. On disconnect it only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder exposes a reference to the service, and get() returns the service object.
            // The null checks below cover a get() that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // Refreshes title, time and buttons first. The call does nothing unless the service
            // already holds this screen's playlist.
            updateNowPlaying();

            // A service paused on this playlist makes the time blink right away, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty list that isSameAs ours, that list replaces our
            // field, so screen and service share one object and the adapter shows the service's
            // position. An empty or missing service list is given ours instead. A non-empty
            // service list that differs is left alone, so that list keeps playing.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only when the service is stopped, or paused on a different
                // list. It never interrupts playback, nor a paused track of this same list.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A track index from the launch intent wins over the generic start flag. Both
                // flags are cleared whether or not playback started, so a later rebind does not
                // play again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference. onStart requests a new
        // binding once onStop has reset bindingRequested.
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };
    /**
     * True from the bindService call until onStop, so repeated onStart calls do not bind twice.
     */
    private boolean bindingRequested = false;
    /**
     * Binding callback for AudioCacheService. On connect it selects FILE_CACHE_NAME before merging
     * and deleting CACHE_STATE_FILE. On disconnect it also drops metadataLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile(FILE_CACHE_NAME);
            audioCacheService.mergeAndDelete(CACHE_STATE_FILE);
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataLoader = null;
        }
    };
    /**
     * Tick action for BlinkTimer while paused. It applies the current phase and then flips it:
     * starting from false, the first tick hides the time, the next shows it, and so on.
     * stopBlinking makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it plays. It writes the position to the seek bar,
     * when there is one, and to the time view, then posts itself again with a 1000 ms delay. A
     * position of -1 shows 0:00. Once the service is no longer playing, nothing is reposted and
     * the chain ends.
     */
    private Runnable progressRunnable = new Runnable() {

        public final void run() {
            if (audioService == null) {
                return;
            }
            // The repost goes through whichever view exists: the seek bar, or else the time view.
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Track to play on launch, taken from the AutoPlayTrack extra on a fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Fixed activity type reported to analytics by the base class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113793_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * Delegates to the shared checker with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Plays the tapped row. Negative positions, such as a row no longer bound to the list, are
     * ignored.
     */
    @Override // PlaylistAdapter.ItemClickListener
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Second step for setting a sound from a track, which needs storage write permission. The
     * request code and index are stored first, because the dialog listeners and
     * onRequestPermissionsResult only get them back from these fields. With permission the sound
     * is set at once and the pending pair cleared. Without it, the user sees a rationale dialog if
     * the platform says one is due, otherwise the system permission prompt.
     */
    private void applyWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK and Cancel share this listener, so the button id decides between requesting
                // the permission and dropping the pending action.
                DialogInterface.OnClickListener onClick =
                        new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio113793.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                // Dismissing the dialog by back press or outside touch also drops the pending
                // action.
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        onClick, onCancel);
            } else {
                // The outcome arrives in onRequestPermissionsResult under the same code, where the
                // pending index is used.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to RingtoneManager sound types. Any other code falls through and
            // only clears the pending pair.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. onCreate passes 0 while a track info dialog is being restored,
     * and 86400000 (one day) otherwise.
     */
    private void loadPlaylist(long maxAge) {

        Intent getIntent = new Intent("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.action.LOAD",
                null, this, Radio113793_PlaylistManager.class);
        getIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113793_playlist.json");
        getIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(getIntent);
    }

    /**
     * Shows live-stream info for an item. It may be called from a task callback, so the task
     * references are cleared at once and the dialog work is posted to the main-thread handler.
     * StreamMetadata.empty() is compared by identity as the no-data marker; in that case only the
     * title and description are shown.
     */
    private void showTrackInfo(final AudioItem ai, final StreamMetadata info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {
                    String desc = "";
                    removeDialog(DIALOG_GETTING_INFO);
                    if (info != null && info != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a song title, the dialog title reads the item title, two line
                        // separators, then the song. Otherwise it is just the item title.
                        trackInfoTitle =
                                (info.getSongTitle().length() > 0) ? (ai.title +
                                                                  nl + nl + info.getSongTitle()) : ai.title;
                        // The status line uses the online string for any non-zero status and the
                        // offline string for 0. It is followed by current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        desc = getString(info.status != 0 ?
                                         R.string.metadata_status_online :
                                         R.string.metadata_status_offline) + nl;
                        desc += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl;
                        desc += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + nl;
                        desc += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + nl;
                        desc += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those rows for a
                    // stream. The scroll position starts at the top.
                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    differsFromLastBad(ai.uri);
                }
            });
        }
    }

    /**
     * Sets the playback order on both this screen's list and the service's list, which may be
     * separate objects. It then stores the order name under PLAYLIST_MODE in the named preferences
     * file. A null or empty message, as the options menu passes, skips the toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.playbackOrder = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on this screen's list, then stores its name
     * under REPEAT_MODE. As with setShuffleMode, only a non-empty message shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows a message with OK and Cancel, both reporting to onClick. A back press or outside touch
     * reports to onCancel instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows the pause button only while playing and while the service holds this screen's list; in
     * every other case the play button is shown. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * gives for it exists on disk.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True when the address is non-null and differs from the last address recorded as failing, so
     * a known failing stream is not asked again. A null address gives false.
     */
    private boolean differsFromLastBad(String last7) {
        return (last7 != null) && !last7.equals(lastBadHtml);
    }

    // Copies the current position and state of the service's playlist into the given one
    // and hands it to the audio service.
    private void applyStoredPlaylist(Playlist stored) {
        // Nothing happens without a service or a stored list, and a service with no list gets the
        // stored list unchanged. If the service's list neither matches this screen's list nor
        // isSameAs the stored one, the method returns and the service keeps what it has.
        if (audioService != null && stored != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(stored)) {
                        return;
                    }
                    // The index comes from the service's list unless it is -1 or its item differs
                    // from the item the service reports as current. In that case the playing item
                    // is looked up in the stored list, first as an item and then by URI. Example:
                    // the service list says index 5, but the item it plays sits at 7 in the stored
                    // list, so 7 is used.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = stored.indexOf(playing);
                            if (index == -1) {
                                index = stored.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the stored list's own current index as
                    // it was.
                    if (stored.isValidIndex(index)) {
                        stored.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list, including the
                // matches case that skips the index step.
                stored.playerState = audioService.getState();
            }
            audioService.setPlaylist(stored);
            audioService.playerType = 3;
        }
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and an action
     * is pending, the flow moves on to the storage permission step; otherwise the pending pair is
     * dropped. Every result is still passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    applyWithPermission(pendingRequestCode, pendingTrackIndex);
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

    /**
     * Handles the control buttons and the shuffle and repeat indicators by view id; unknown ids do
     * nothing.
     */
    @Override // View.OnClickListener
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this screen's list to the service and asks it to play the list's current
            // index, or 0 when there is no list. The intent targets the service's runtime class
            // with that service's own play action.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the local cursor moves and the rows are redrawn, with a toast when there is no
            // list.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            if (getPlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing list or mode
            // counts as OFF.
            switch ((playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            }
        }
    }

    /**
     * The item id is the list position and the group id the action, as set in
     * onCreateItemContextMenu. Track info opens the progress dialog and lets onPrepareDialog start
     * the fetch. Other actions either call a bound service directly or fill info with an intent
     * that is started after the switch. Unknown groups and items with id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position != -1) {
            int category = item.getGroupId();
            if (category == CONTEXT_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        pendingInfoItem = ai;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
            } else {
                Intent info = null;
                switch (category) {
                    // Share sends the plain text built by describeTrack through ACTION_SEND. A
                    // missing item or list gives a long toast instead.
                    case CONTEXT_SHARE:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            int errRes = 0;
                            if (playlist != null) {
                                AudioItem ai = playlist.getItem(position);
                                if (ai != null) {
                                    String msg = describeTrack(ai);
                                    if (msg.length() == 0) {
                                        msg = getString(R.string.listening_to,
                                                ColorHelper.getAppName(this, themeColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                } else {
                                    errRes = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errRes,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errRes = R.string.error_no_playlist;
                                Toast.makeText(this, errRes,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download-and-play applies only to downloadable items that are not live
                    // streams. It builds a pending play intent for AudioService carrying the
                    // position, player type, playlist id, manager prefix, title, and a nested
                    // pending intent that reloads the playlist. That intent goes to the cache
                    // service along with the download request, with autoplay set.
                    case CONTEXT_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                // Each PendingIntent.getService call gets its own request code
                                // from RequestCodes.next(). Pending intents that differ only in
                                // extras would otherwise be treated as the same one.
                                int requestCode = RequestCodes.next();
                                Playlist list = playlist;
                                String title = ai.title;
                                Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                                if (list != null) {
                                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio113793_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio113793_PlaylistManager.createLoadIntent(this,
                                        "Radio113793_playlist.json");
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service takes the request directly. Otherwise
                                    // a DOWNLOAD intent with autoplay set carries the same pending
                                    // intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(ai.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", ai.uri);
                                        downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download without autoplay, again only for downloadable items that are
                    // not live streams.
                    case CONTEXT_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    info = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    info.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", ai.uri);
                                    info.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                } else {
                                    audioCacheService.download(ai.uri);
                                }
                            }
                        }
                        break;
                    // Cancel needs a bound cache service; without one it does nothing.
                    case CONTEXT_CANCEL_DOWNLOAD:
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.uri);
                            }
                        }
                        break;
                    case CONTEXT_PLAY:
                    case CONTEXT_RESUME:
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only on the row that is current in the list the service
                    // holds; other rows do nothing.
                    case CONTEXT_PAUSE:
                        if (audioService != null && playlist != null) {
                            boolean isSamePlaylist =
                                    playlist.isSameAs(audioService.getPlaylist());
                            if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                info = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                        }
                        break;
                    case CONTEXT_STOP:
                        if (audioService != null && playlist != null) {
                            boolean isSamePlaylist =
                                    playlist.isSameAs(audioService.getPlaylist());
                            if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                info = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                        }
                        break;
                    // Restart rewinds the service when the row is current in the service's list.
                    // It also resets the item's cached size to 0 when the cache service is bound.
                    // Either change redraws the rows.
                    case CONTEXT_RESTART:
                        if (audioService != null && playlist != null) {
                            boolean updated = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deleting a download uses a DELETE intent when the cache service is unbound.
                    case CONTEXT_DELETE_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                if (audioCacheService == null) {
                                    info = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    info.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", ai.uri);
                                } else {
                                    audioCacheService.deleteItem(ai.uri);
                                }
                            }
                        }
                        break;
                    // Sound actions first need the write-settings permission. With it granted they
                    // go to applyWithPermission; otherwise requestWriteSettings asks for it and
                    // the flow resumes in onActivityResult.
                    case REQUEST_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                applyWithPermission(REQUEST_RINGTONE, position);
                            } else {
                                requestWriteSettings(REQUEST_RINGTONE, position);
                            }
                        }
                        break;
                    case REQUEST_NOTIFICATION_SOUND:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                applyWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                            } else {
                                requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                            }
                        }
                        break;
                    case REQUEST_ALARM_SOUND:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                applyWithPermission(REQUEST_ALARM_SOUND, position);
                            } else {
                                requestWriteSettings(REQUEST_ALARM_SOUND, position);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Intents built in the switch are started only here, once, after the chosen
                // branch.
                if (info != null) {
                    startService(info);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order. It inflates the control bar, wires the buttons and list,
     * restores dialog and flag state from the bundle, and reads the auto-play extras. It then
     * either builds the playlist from resources or leaves loading to the playlist manager. The
     * service binding itself happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean autoPlay;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113793_activity_title);

        // The stub is replaced by the radio control layout, and NO_ID as inflated id keeps the
        // root's own layout id. If inflation yields null, the stub is hidden.
        ViewStub buttons =
                (ViewStub) findViewById(R.id.music_controls);
        if (buttons != null) {
            buttons.setLayoutResource(R.layout.radio_controls);
            buttons.setInflatedId(View.NO_ID);
            if (buttons.inflate() == null) {
                buttons.setVisibility(View.GONE);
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

        // Fixed size tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorHelper.getThemeIndex(this);
        }

        // True when a track info dialog was showing or a fetch was pending before recreation. A
        // pending item is restored so the re-shown progress dialog can start its fetch again in
        // onPrepareDialog.
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            isShowingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_INFO);
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString(LAST_BAD7_HTML);

            pendingInfoItem = (AudioItem)
                    savedInstanceState.getParcelable(GETTING_INFO);
            if (pendingInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown again at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString(TITLE_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady =
                    savedInstanceState.getBoolean(PREF_START_PROGRESS);
            refreshActionNeeded =
                    savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);

            playlistExpandable =
                    savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Launch extras are read only on a fresh start, so recreation after rotation does not
            // play the track again.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch that was not opened from the playback
        // notification.
        autoPlay = (savedInstanceState == null) && (!fromNotification);
        autoPlayOnStart = autoPlay;

        // When the manager service is idle, this decides where the list comes from. An expandable
        // list is loaded through the manager, with maxAge 0 while a track info dialog is restored.
        // Any other list is built here from four resource arrays and shown at once.
        if (!Radio113793_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio113793_track_types, R.array.Radio113793_track_files);
            if (playlistExpandable) {

                refreshActionNeeded = true;
                loadPlaylist(isShowingTrackInfo ? 0L : 86400000L);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Name, source, order, repeat and id match the values expandPlaylist uses for its
                // list.
                builder.name = "Radio113793/radio_playlist_20";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Radio113793_track_files,
                        R.array.Radio113793_track_titles, R.array.Radio113793_track_descriptions,
                        R.array.Radio113793_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playbackOrder = getPlaybackMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {

            // While the manager is busy, its broadcast will deliver the list. Only a fresh start
            // recomputes the flags, and a running expansion shows refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio113793_track_types, R.array.Radio113793_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Radio113793_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentHeader =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentHeader);

        // Stores the current rotation of the default display.
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor read the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs; the base activity calls it once per id until removeDialog
     * discards the instance. DIALOG_INFO keeps its inflated view in trackInfoView, so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear the showing flag, so a dismissed dialog
                                // is not saved as open.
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
            case DIALOG_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next showDialog builds and prepares it afresh. With no task, cancel only
                // dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Inflates the radio menu, pinning share as an action when enabled and removing it otherwise.
     * The refresh item is kept only when refreshActionNeeded. If progress was asked for before the
     * menu existed, it starts now. The method finishes in the base class's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressOnReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentHeader =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentHeader);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Items that set handled return true. Shuffle items, and repeat items
     * when there is no list, fall through to the base class after any change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            // Share text prefers the service's now-playing text when the service is active,
            // skipping the no_track placeholder and appending the URI of a remote item. Otherwise
            // it describes the list's current item. If that still leaves the text empty, the app
            // name is shared.
            case R.id.share:
                handled = true;
                String msg = "";
                if ((audioService != null) &&
                        audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(
                                    getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if ((playing != null) && playing.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += playing.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        msg = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ColorHelper.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Refresh saves the list scroll position, then rebuilds the list through the manager
            // service and shows progress.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each pause stores the scroll position and playlist state, and ends any
     * retained-configuration window.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog before each showing. DIALOG_INFO copies the saved strings into the
     * inflated view; DIALOG_GETTING_INFO starts the background fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView text;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_INFO:
                // Fills only while the showing flag is set. Artist, album, year, the
                // trackInfoShoutcast block and description each show their heading, divider and
                // text when the string is non-empty, and hide all three otherwise. A missing title
                // shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(R.string.track_has_no_title);
                        }
                    }

                    TextView artist =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    View artistHead =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    TextView album =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    View albumHead =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    TextView year =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    View yearHead =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    TextView shoutcast =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    View shoutcastHead =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    TextView desc =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    View descHead =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descLine =
                            trackInfoView.findViewById(R.id.description_line);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (descHead != null) {
                            descHead.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoDescription);
                            desc.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description has been laid
                            // out; before layout there is no content height to scroll through.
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
                        if (descHead != null) {
                            descHead.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                final AudioItem ai = pendingInfoItem;
                if (ai != null) {
                    // Items that are not live streams are read for tags. Live streams go to
                    // RemoteInfoTask for stream metadata, unless the address failed before.
                    if (!ai.type.isLiveStream()) {
                        pendingInfoItem = ai;
                        // On any result, the progress dialog is removed and the info dialog is
                        // shown with the item's title and description.
                        TrackInfoCallback callbacks = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                                trackInfoTitle = ai.title;
                                trackInfoShoutcast = "";
                                trackInfoDescription = ai.description;
                                // A null result leaves artist, album and year empty.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_INFO);
                            }
                        };
                        // Assets are opened as file descriptors, prefixed with the playlist folder
                        // when it is non-empty: folder radio and URI a.mp3 give radio/a.mp3.
                        if (ai.isAsset()) {
                            AssetInfoTask task =
                                    new AssetInfoTask(callbacks);
                            infoTask = task;
                            try {
                                String uri = ai.uri;
                                String base = (playlist != null) ? playlist.folder : null;
                                if ((base != null) && !"".equals(base)) {
                                    uri = base + "/" + uri;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            showTrackInfo(ai,
                                                    StreamMetadata.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            // Non-stream items that are not assets are read from their URI by
                            // FetchTrackInfoTask.
                            FetchTrackInfoTask task =
                                    new FetchTrackInfoTask(callbacks);
                            infoTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                    } else {

                        // A live address that failed before skips the request and shows only the
                        // title and description.
                        if (differsFromLastBad(ai.uri)) {
                            pendingInfoItem = ai;
                            RemoteInfoTask.LoadCallback callbacks = new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(StreamMetadata metadata) {
                                    showTrackInfo(ai, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A page without a status line (codes -3 and -1) keeps its address.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(ai, StreamMetadata.empty());
                                }
                            };
                            RemoteInfoTask task =
                                    new RemoteInfoTask(callbacks);
                            infoTask = task;
                            task.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, StreamMetadata.empty());
                        }
                    }

                } else {
                    // With no pending item, the progress dialog has nothing to wait for. Its
                    // removal is posted rather than done inside the prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            public final void run() {
                                removeDialog(DIALOG_GETTING_INFO);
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

    /**
     * Finishes the sound action after the storage permission prompt. The result carries no track
     * index, so pendingTrackIndex supplies it. A denial or an empty result does nothing, and in
     * every case the pending pair is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((results.length > 0) &&
                        (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if ((results.length > 0) &&
                        (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if ((results.length > 0) &&
                        (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to an expandable list. After the screen returns from the background, the ads
     * refresh, and the manager's last status decides what happens next. EXPANDED expands again and
     * SAVED reloads the saved list with a one-day age limit; any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio113793_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and fetch state, the refresh flags and the title, mirroring what
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_INFO, pendingInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_INFO, showingTrackInfo);

        // The scroll position is read from the live dialog view only while the dialog shows.
        // Otherwise no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PREF_START_PROGRESS, startProgressOnReady);
        outState.putBoolean(PREF_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(TITLE_TEXT, statusText);
    }

    /**
     * Connects to playback each time the screen becomes visible. It binds AudioService with player
     * type 3 unless a binding is already requested, registers each local receiver once, and
     * refreshes the now-playing display. The display stays unchanged until the service is
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, keeping one registration per start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        broadcastFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Mirror of onStart. It saves an expandable list unless the manager is already saving or
     * expanding, and cancels the cache sync. It unbinds and resets both binding flags so the next
     * onStart binds again, then unregisters the receivers. Title and seek bar references are
     * dropped, and refresh progress is hidden, which also clears startProgressOnReady.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio113793_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Receives the toolbar swatch colors. A background of -1 leaves the control bar color
     * unchanged, while the text color, -1 included, goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColor(text);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout when the base class asks for content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Resolves the control tint and applies it. A textColor of -1 takes the text color of the
     * toolbar theme when the theme attribute resolves, else primaryColor stays as it was; any
     * other value is used directly. secondaryColor becomes the theme's accent for that color, or
     * the color itself when there is no theme.
     */
    private void applyThemeColor(int textColor) {

        if (textColor == -1) {
            int themeRes =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themed =
                        ThemeUtils.getThemedContext(this, themeRes);
                textColor = ThemeUtils.getTextColor(themed);
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int themeRes =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context c = ThemeUtils.getThemedContext(this, themeRes);
            secondaryColor = ThemeUtils.getAccentColor(c, primaryColor);
        }

        // SRC_IN keeps each icon's shape and alpha but paints it in the tint color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager service to save the list to the playlist JSON file. The list itself goes
     * through Radio113793_PlaylistManager.setCurrentPlaylist; the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.action.SAVE",
                null, this, Radio113793_PlaylistManager.class);

        saveIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113793_playlist.json");
        Radio113793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. Checks run
     * in order: mounted external storage, a list, a valid index, not a live stream, and for
     * ringtones a phone radio; each failure shows its own toast. The service gets the item, the
     * list's folder and the sound type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean ok = true;
                        if (!hasPhoneService() &&
                                (type == RingtoneManager.TYPE_RINGTONE)) {
                            ok = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (ok) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }

                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use; a layout without it ignores the text.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Plays one row. The list's current index is set first, then the item is read from the adapter
     * at the same index, and a play intent is sent only when there is both an item and a service.
     * titleView is cleared because updateNowPlaying sets the title only when that reference is
     * null, so the new track's title shows. Without a binding, the play intent also binds the
     * service, and onServiceConnected updates the display.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(index);
        }
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            if (!audioServiceBound) {
                bindingRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Keeps the text in statusText so it is saved and restored with the instance.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Label for a RingtoneManager sound type, used in error toasts. Any other type throws
     * IllegalArgumentException; the callers pass only the three known types.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelRes);
    }

    /**
     * Gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from resources through the manager service. An empty playlist with the
     * same name, source, order, repeat and id as onCreate's is published as the manager's current
     * list. The intent carries the resource ids of files, titles, descriptions and types, and asks
     * for a save after expanding. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio113793_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Radio113793/radio_playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio113793_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113793_track_files);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113793_track_titles);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113793_track_descriptions);
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113793_track_types);

        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113793_playlist.json");
        expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Shows the current list: the adapter is created on the first call and afterwards only given
     * the new list. It then restores the scroll and, if a service is connected, runs the same
     * auto-play rule as onServiceConnected. Auto-play therefore happens whichever of list and
     * service arrives last.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist,
                            R.layout.audio_list_row_radio113793));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // A pending track index plays if the service is stopped or paused on another list, and
            // is cleared either way. The general start flag plays track 0 under the same rule.
            // When neither is set the method returns early; without a service, both flags wait for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file for playback modes, separate from getPreferences, which holds the
     * list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The order comes from this screen's list, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackMode() {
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
     * Scrolls to the stored first position, or 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * list's player state and current index. commit writes synchronously, so the values are stored
     * before the call returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(LIST_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the time visible. Nothing happens before the time view has been
     * found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar, which is looked up on first use, and shows 0:00.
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

    /**
     * True when the service holds a list that isSameAs this screen's, whether or not it is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API level 23 (M) there is no runtime check and the result is true; from then on the
     * system setting decides.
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
     * First step for setting a sound: it stores the pending pair and explains the need in a
     * dialog. OK opens the system write-settings screen for this package, with the result routed
     * to onActivityResult. Cancel or dismissal drops the pending pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri
                                .parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(intent,
                                REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClick, onCancel);
    }

    /**
     * False only when the telephony manager reports phone type 0, PHONE_TYPE_NONE. A missing
     * manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telMan =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMan != null) {
            if (telMan.getPhoneType() == 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as progress. When the menu is not built yet, the
     * request is remembered in startProgressOnReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressOnReady = (refreshItem == null);
    }

    /**
     * Collapses the progress view and cancels any remembered request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Builds the long-press menu for one row; every entry carries the row position as item id and
     * its action as group id. An invalid position leaves the menu empty. A null item gets a
     * generic title and no track info entry. The ringtone entry appears only on a device with a
     * phone radio.
     */
    @Override // PlaylistAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem ai;
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        ai = playlist.getItem(position);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(CONTEXT_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(REQUEST_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(REQUEST_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }

    }

    /**
     * Refreshes title, time and buttons from the service, but only while it holds this screen's
     * list. The title is set only when titleView is null, that is after creation, onStop or
     * playTrack; later changes arrive through NOW_PLAYING_TEXT_CHANGED. A playing service starts
     * the one-second progress polling.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.isActive()) {
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            String timeText = "0:00";
            if (pos != -1) {
                timeText = TimeFormatter.format(pos);
            }
            setTimeText(timeText);
            if (audioService.isPlaying()) {
                if (timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service plays, in the
     * background, and reports whether anything changed. The activity field must be set before
     * execute, since every step reads the playlist and services through it. The loop stops early
     * when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113793 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int count;
            boolean managePlayback;
            boolean didSomething = false;
            // Needs both a list and a bound cache service; otherwise it returns false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With a service, playback state is managed only if the service holds this list;
                // otherwise playing is a placeholder item.
                if (activity.audioService != null) {
                    managePlayback =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playing =
                            managePlayback ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlaying =
                                    track.matches(playing);

                            // A pinned entry whose file or storage is gone is unpinned. An
                            // unpinned downloaded entry is pinned when its file exists and reset
                            // to NONE when it does not. Example: a DOWNLOADED track whose file was
                            // deleted becomes NONE, and the list is redrawn.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item =
                                        activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (!storageAvailable || !activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        didSomething = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }
                                // The state read before the updates above decides the next step.
                                // Queued downloads start when downloads are allowed, and PLAYING
                                // or STREAMING marks on a track other than the current one become
                                // STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (downloadAllowed &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                        (!managePlayback || !isPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (managePlayback && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didSomething = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with the same pin and reset
                    // rules.
                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item =
                                        activity.audioCacheService.getItem(uri);
                                boolean needsUpdate = false;
                                if (item.pinned) {
                                    if (!storageAvailable || !activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                if (needsUpdate) {
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
            }
            return didSomething;
        }

        /**
         * Redraws the rows only when a change was made and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * list as this screen's list, reset its repeat mode to OFF, keep the existing playback order,
     * align the list with the service and redraw; LOADED also saves the list back and refreshes
     * the display. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
     * status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the list is replaced. It is true when the service has no list or
                // holds the old one, in which case the service is handed the new list.
                boolean isPlayingPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The order is read while the field still holds the old list, so shuffle carries
                // over to the new one.
                Playlist.PlaybackOrder playOrder = getPlaybackMode();
                Playlist stored = Radio113793_PlaylistManager.getCurrentPlaylist();
                if (stored != null) {
                    playlist = stored;
                    stored.repeatMode = repeatMode;
                    stored.playbackOrder = playOrder;
                    applyStoredPlaylist(stored);
                    refreshList();
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playOrder = getPlaybackMode();
                Playlist stored = Radio113793_PlaylistManager.getCurrentPlaylist();
                if (stored != null) {
                    playlist = stored;
                    stored.repeatMode = repeatMode;
                    stored.playbackOrder = playOrder;
                    applyStoredPlaylist(stored);
                    refreshList();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager had no list to give.
                hideRefreshProgress();
            } else if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra names a PlaylistStatus constant; valueOf throws for a name that
                // is not one.
                String statusName = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored while the
     * service holds another list, so playback started elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes progress.
                    // Playing refreshes the display and restarts polling, Paused starts the blink,
                    // and Stopped resets progress and clears the title unless it already shows the
                    // no_track placeholder.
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
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                int pos = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped and a title is shown is replaced by an empty one,
                // keeping the stopped display blank.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {

                // An error message, when present, replaces the title.
                String message = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
