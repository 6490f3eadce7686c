/*
 * Shows one playlist of tracks, controls its playback through a bound AudioService, and tracks
 * per-track caching through a bound AudioCacheService. onCreate either builds the playlist
 * directly from resource arrays or asks Audio397116_PlaylistManager to load or expand it; the
 * result comes back as a local broadcast that PlaylistManagerReceiver applies. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes each of these. The two
 * ServiceConnection callbacks reconcile the activity's playlist with the one the service holds and
 * run any pending autoplay. The playlist, audioService and audioCacheService fields are shared by
 * the UI handlers, the receivers and CacheSyncTask, so nearly every path null-checks the services,
 * since binding is asynchronous. Context menus set ringtones through a two-stage permission flow,
 * and dialog 3 fetches track info asynchronously before dialog 2 displays it.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * The activity serves as the click listener for the control buttons and as both adapter callbacks.
 * onCreate wires the buttons, and updatePlaylistView passes this instance to PlaylistAdapter as
 * item-click and context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Audio397116 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * isParentReachable reads this single static instance, with the "material" key, to decide
     * whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it receives a real swatch (not -1). The music controls
     * layout is then painted with it.
     */
    private int toolbarSwatchColor;

    /**
     * Holds the last text handed to setStatusText, even when no title view exists yet.
     * onSaveInstanceState saves it. updatePlaybackUi and AudioServiceReceiver compare it with
     * R.string.no_track to decide whether to overwrite or blank it.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Until the connection
     * arrives it may be null, which is why almost every method guards on it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between cache-service connection and onStop's unbind. onStart checks it to avoid
     * binding twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created on each cache-service connection and cancelled in onStop. Its result
     * decides whether the list rows are redrawn.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog content
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
     * live ScrollView, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo* strings are the content of dialog 2. They are filled by fillTrackInfo or by
     * the TrackInfoCallback, and saved in the instance bundle. An empty or null value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * bundle, and a non-null value after restore makes onCreate treat the track info as still in
     * progress. It is cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is kept so that cancelling dialog 3 or destroying the activity can
     * call cancel(true) on it. Result paths null it first, so a later cancel does nothing.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the RemoteInfoTask error callback and read on the UI thread, hence volatile. A
     * live stream whose URI equals it skips the network fetch and shows empty metadata instead.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. In
     * that case the playlist arrives by broadcast, onRestart may reload or expand it, and onStop
     * saves it.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available.
     * onServiceConnected or updatePlaylistView consumes it, whichever gets there first. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options-menu refresh item. It is null before the menu exists and whenever
     * needRefreshAction is false, which makes startRefreshProgress defer through
     * startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed. onCreateOptionsMenu
     * replays it, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh menu item is kept or removed. It is set for expandable playlists
     * and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Both of dialog 2's dismiss paths clear it. It is
     * also saved in the bundle so that onPrepareDialog and the scroll capture run only while the
     * dialog is up.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when the two are the same list, so from then on both sides edit one object.
     * PlaylistManagerReceiver replaces it on load or expand.
     */
    private Playlist playlist;
    private MetadataLoader pendingAdapter;

    // View holders
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it from ColorHelper.getThemeIndex, and the share
     * actions use it to look up the app name for the fallback "listening to" text.
     */
    int appNameId = -1;

    /**
     * The pair pendingPermissionRequest / pendingPermissionItem holds the request type (1
     * ringtone, 2 notification, 3 alarm) and the row index across permission dialogs, the settings
     * screen and the permission callbacks. -1 means nothing is pending, and each finishing path
     * resets both fields.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Initial tint values, used until applyControlColors replaces both primaryColorValue and
     * secondaryColorValue from the theme or the toolbar swatch.
     */
    private int primaryColorValue = 0xdfffffff;
    private int secondaryColorValue = 0xdfffffff;

    /**
     * serviceBound becomes true on connection. bindRequested is set as soon as bindService is
     * called, so onStart and playTrackAt do not bind a second time while a connection is pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These switches gate both the creation of the context menu entries and the handlers in
     * onContextItemSelected and onCreateOptionsMenu. All of them start out true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;

    private boolean timeVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from the info-task
     * callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * start. -1 means none. It takes precedence over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Connection to AudioService. Binding happens in onStart, or in playTrackAt if playback starts
     * before the connection exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a reference that get() can return null from,
            // so the following code checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isProgressLogging();

            // Resumes the blinking time display if this playlist was already paused in the service
            // when the activity attached.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The service already holds an equal, non-empty playlist, so the activity
                    // adopts the service's instance. From then on, index and order changes on
                    // either side are visible to both. A non-empty service playlist that differs
                    // from the activity's is left untouched.
                    if (playlist.isSameAs(currentPlaylist)) {
                        // the service already holds this playlist, take over its copy
                        playlist = currentPlaylist;
                        audioService.playerType = 0;
                        // Autoplay is switched off here, because isVerboseLogging() returns false.
                        audioService.setAutoPlay(isVerboseLogging());
                        isVerboseLogging();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // bound to empty service, push our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(isVerboseLogging());
                }
                isVerboseLogging();

                // Autoplay may only start playback when the service is stopped, or when it is
                // paused on a different playlist. Example: the service is paused on this same
                // playlist, so canAutoPlay is false and the user's paused position is kept. The
                // pending request is still cleared below.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins over the generic "play first track"
                // request. Both flags are cleared even if playback was refused, so autoplay is
                // attempted at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. bindRequested stays true, so onStart will not bind again
            // while the system keeps the binding to reconnect, and audioService keeps its last
            // reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It is bound in every onStart and unbound in onStop, so the
     * sync task below runs again each time the activity becomes visible.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Both file calls are made before the sync task starts, so the task works on the cache
            // as it stands after them.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio397116_cache.dat");
            // The task reads the activity through its activity field rather than the outer
            // instance, so that field must be set before execute().
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio397116.this;
            cacheSyncTask.execute();
            isVerboseLogging();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again. audioCacheService keeps its last
            // reference, so callers that check only for null may still use it.
            cacheBound = false;
            pendingAdapter = null;
            isVerboseLogging();
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and invisible, and timeVisible
            // records which state the next tick applies. stopTimeBlink stops the ticks and forces
            // the view back to visible so the time is never left hidden.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (timeVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second while playing. It reposts itself only while
     * audioService.isPlaying() is true, so the chain ends on pause or stop. It also ends when
     * onStop has nulled seekBar.
     */
    private Runnable updateProgressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition() returns -1 when no position is known. The time text then falls
                    // back to "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                    return;
                }
                isProgressLogging();
            }
        }
    };

    /**
     * Builds the share line as "title (artist, album, year)", leaving out empty parts. Examples:
     * title "Song", artist "A", year "1999" gives "Song (A, 1999)"; only album "B" gives "Song
     * (B)". Remote items get a space and their URI appended. Without a title, the URI alone is
     * used. The result is always wrapped in R.string.listening_to.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists, so a bare title
                // stays "Song" and never becomes "Song ()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Only remote items carry their URI in the share text. A local or asset item
                // shares its descriptive title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage of setting a sound, after the write-settings check. It records the pending
     * request, then needs WRITE_EXTERNAL_STORAGE. If the permission is missing, it either shows a
     * rationale dialog or asks the system directly, and onRequestPermissionsResult finishes the
     * job. If the permission is already granted, setSound runs at once.
     */
    private void setSoundWithPermission(int requestType, int itemIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionItem = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
                        // Positive keeps the pending fields and passes the request type as the
                        // request code, so onRequestPermissionsResult can tell ringtone,
                        // notification and alarm apart. Anything else drops the pending request.
                        switch (which) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio397116.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // The request type doubles as the permission request code. onRequestPermissionsResult
            // maps codes 1, 2 and 3 back to sound types 1, 2 and 4.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // request 1: ringtone, 2: notification sound, 3: alarm sound
        int soundType;
        // Request type 3 becomes sound type 4, which getSoundTypeName treats as alarm. Passing 3
        // straight through would make getSoundTypeName throw.
        switch (requestType) {
            case 1:
                setSound(itemIndex, 1);
                break;
            case 2:
                soundType = 2;
                setSound(itemIndex, soundType);
                break;
            case 3:
                soundType = 4;
                setSound(itemIndex, soundType);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist. onCreate passes one day normally and 0 when track info is being
     * shown or restored, while onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.action.LOAD", null,
                this, Audio397116_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Audio397116_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Only null and the shared StreamMetadata.empty() instance count as no data, since the
     * comparison is by identity. With a song title, the heading becomes the item title, two line
     * separators, then the song title, e.g. "Station", blank line, "Song". Artist, album and year
     * are always cleared on this path.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcastText;
        if (info != null && info != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // getSongTitle() is dereferenced without a null check, so StreamMetadata must return a
            // non-null string, possibly an empty one.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Builds five lines of listener statistics: online or offline depending on whether
            // status is non-zero, current and unique listeners, peak, maximum and bitrate. Each is
            // formatted by its own string resource and joined by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for live-stream info. The task fields are cleared first, so the progress
     * dialog's cancel listener has nothing left to cancel. The dialog work is posted to the
     * main-thread handler because this may be called from the task's callbacks.
     */
    private void showShoutcastInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // removeDialog(3) discards the progress dialog so that the next showDialog(3)
            // recreates it and re-runs onPrepareDialog. Dialog 2 is then shown with scroll reset
            // to the top.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL and any
     * other value reset the shuffle icon and tint it with the secondary color, so the two states
     * differ only by tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColorValue;
                    break;
                case SHUFFLE:
                    color = primaryColorValue;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, redraws the
     * indicator, and saves the mode name under PLAYLIST_MODE so getShuffleMode returns it next
     * time. The toast appears only when a message is given; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            // The service playlist is reshuffled only when its order differs from the already
            // shuffled activity playlist. When both fields refer to one object, which happens
            // after onServiceConnected takes over the service's copy, this stops it from being
            // shuffled twice.
            if (mode == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit() writes synchronously, so a following getShuffleMode already sees the
                // new value. loadPlaylistMode reads it back with valueOf, so only enum names may
                // be stored here.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary tint. Any other value falls back to OFF's
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColorValue;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColorValue;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColorValue;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, redraws the indicator, and
     * stores the name under REPEAT_MODE, which getRepeatMode prefers over both objects. Callers
     * pass null as the message to suppress the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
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
     * One click listener serves both buttons and tells them apart by the which code, while the
     * cancel listener covers back-press and outside touches. Between them, every way out of the
     * dialog reaches one of the callers' handlers.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running and the service's playlist is this one.
     * Otherwise the play button shows, so playback of another playlist never shows pause here. The
     * views are looked up lazily because they live in the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    /**
     * Resolves the cache file's path through the service and checks that it exists on disk. It
     * returns false when the cache service is unbound or the name is null or empty. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URL counts as bad, so onPrepareDialog does not start a network fetch for it.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First stage for API 23+ when the app cannot write system settings. The positive button opens
     * the system screen for this package with request code 50, and onActivityResult checks the
     * grant again and continues with setSoundWithPermission. The pending fields are kept only
     * across that path.
     */
    private void requestWriteSettings(int requestType, int itemIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionItem = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Carries playback state over to a freshly loaded or expanded playlist and hands it to the
     * service. It returns without pushing when the service plays a playlist that is neither the
     * current one nor equal to the new one.
     */
    private void transferPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches the activity's but equals the new
                // one, the playing track's index is moved onto the new list so the new rows
                // highlight it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the
                    // item actually playing. Otherwise the new list is searched by item, then by
                    // URI. Example: the service plays an item at index 4 that now sits at index 2
                    // of the new list, so index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist even when no index
                // was transferred.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist or the playlists are related. The new
            // playlist is pushed, and playerType is reset to 0 as at every other push.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Empty or null messages are dropped. The shared Toast gets its text replaced, so quick
     * successive mode changes show only the latest message.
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

    private static boolean isProgressLogging() {
        return false;
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". If the theme cannot be resolved
     * either, the primary color stays unchanged. The secondary color is the theme's accent derived
     * from the primary, or the primary itself when there is no theme. Transport buttons and times
     * get the primary color; the shuffle and repeat indicators get the secondary.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColorValue = color;
            }
        } else {
            primaryColorValue = color;
        }
        // The secondary color is reset to the primary first, so a missing toolbar theme leaves
        // both tints identical instead of keeping an earlier accent.
        secondaryColorValue = primaryColorValue;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColorValue = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColorValue);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColorValue);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColorValue);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColorValue);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and telephony exists when setting a ringtone (type 1). Each
     * failure ends in its own long toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone radio. Notification and alarm sounds are allowed on
                    // devices without telephony.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    /**
     * Moves the playlist's current index first, so the list highlights the row even when playback
     * cannot start. Playback starts only when the adapter has an item at that row and the service
     * is bound. In that case the playlist is pushed, autoplay is disabled, and the play action is
     * sent with the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view forces updatePlaybackUi to replace the status text
            // with the service's now-playing text, because its check treats a null view as "needs
            // refresh".
            trackTitleView = null;
            // When not yet bound, the play intent itself is used for binding, and
            // onServiceConnected refreshes the UI when the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification-sound and alarm-sound labels. Any
     * other value, including request type 3 passed unconverted, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The text is stored even when the title view cannot be found yet, so onSaveInstanceState
     * still preserves it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The empty playlist descriptor carries the saved shuffle and repeat modes and the
     * class name as id. The refresh progress starts here and stops when PlaylistManagerReceiver
     * sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio397116_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio397116/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The descriptor is handed over through the manager's static current-playlist slot rather
        // than the intent. PlaylistManagerReceiver later reads the result back from the same slot.
        Audio397116_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio397116_track_files);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio397116_track_titles);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio397116_track_descriptions);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio397116_track_types);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Audio397116_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time, passing this activity as all three callbacks, or swaps
     * in the new playlist. It then scrolls back to the saved row and, if the service is bound,
     * runs the pending autoplay.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio397116));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or (paused and on another
                // playlist)". Example: paused on the same playlist gives false, and the paused
                // track is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences, the activity-private file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadRepeatMode returns OFF by default whenever preferences exist,
     * so the playlist and service fallbacks apply only when getSharedPreferences yields null. A
     * stored value that is not an enum name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = loadPlaylistMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaybackOrder loadPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index saved by saveListState. The default is 0, the top of the list.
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
     * Saves the first fully visible row for restoreListPosition, with -1 (none fully visible)
     * stored as 0. It also records the playlist's player state and current track. Called from
     * onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The main gate for UI updates. Service state is shown only when the service's playlist equals
     * this activity's, so playback of another playlist leaves these controls idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime grant is needed for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE (0) disables
     * ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu calls this again once the item is available.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // the menu is not ready yet, start once it is created
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings all playback controls in line with the service. The seek bar is looked up again on
     * each call because onStop nulls it. When this playlist is active in the service, the bar is
     * enabled with the track duration as maximum. Otherwise everything resets to a disabled "no
     * track" state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is replaced only when it is missing or still says "no
                    // track", or when the title view is uncached, which playTrackAt forces. An
                    // error message set by AudioServiceReceiver is therefore not overwritten here
                    // while the view is cached.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress polling only while playing. A paused track
                    // shows its position once and then stays still.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags count. The seek reaches the service only while this playlist is
                // the active one, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatPosition(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No active playlist of ours in the service: disable and zero the bar, show the play
            // button, stop blinking, and show "no track".
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot and asks it to write the JSON
     * file. The reply is a PLAYLIST_SAVED broadcast, which needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.action.SAVE", null,
                this, Audio397116_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Audio397116_playlist.json");
        Audio397116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both indicators are drawn from getShuffleMode and getRepeatMode, so they show the saved
     * preferences, which take priority over the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until the current-time view has been found, so it never leaves the view hidden
     * without a reference to restore it.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry encodes the action in its group id and the row in its item id, and
     * onContextItemSelected decodes both. Nothing is added for an invalid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is offered only when the row has an item. It leads to
                // showDialog(3) in onContextItemSelected.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Downloads for offline: 12 get, 11 get and play, 13 cancel, 19 remove.
            AudioItem downloadable = playlist.getItem(position);
            // Download entries apply only to downloadable items that are not live streams.
            if (downloadable != null && downloadable.isDownloadable() && !downloadable.type.isLiveStream()) {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio397116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 comes from requestWriteSettings. If the settings grant was given,
            // the storage-permission stage resumes with the remembered request and row. If not,
            // the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. When the service is not bound, play, pause and stop do
     * nothing. Previous and next go to the service only while it plays this playlist; otherwise
     * they just move the local index and redraw the rows. Shuffle toggles the order, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // Play pushes the playlist first and then starts at its current index, or at 0
                    // without a playlist, so a row chosen while another playlist was playing is
                    // honoured.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The toggle reads the saved mode, so the result matches what the indicator
                    // shows.
                    if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Decodes the context menu entry: item id is the row, group id the action. An item id of -1
     * goes to the base class. Group 6 stores the item and opens progress dialog 3, whose
     * onPrepareDialog starts the info fetch. Every group handled here returns true, even when its
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Sounds need two grants in sequence: write settings first
                            // (requestWriteSettings and onActivityResult), then storage
                            // (setSoundWithPermission).
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                            } else {
                                requestWriteSettings(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                            } else {
                                requestWriteSettings(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                            } else {
                                requestWriteSettings(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildShareText(selected);
                                    // Falls back to "listening to" with the app name when the
                                    // share text is empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ColorHelper.getAppName(this, this.appNameId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        // download the track and play it once cached
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                // Download-and-play: the play intent, wrapped in a PendingIntent,
                                // is handed to the cache service to fire once the file is ready.
                                // It carries the row, the playlist id, the manager's action prefix
                                // and a PendingIntent that reloads the saved playlist. Each
                                // PendingIntent gets a fresh request code, so pending requests do
                                // not overwrite each other, since PendingIntent matching ignores
                                // extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio397116_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio397116_PlaylistManager.createLoadIntent(this,
                                        "Audio397116_playlist.json");
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // With the cache service bound, the download request goes
                                    // through it directly. Otherwise the service is started with a
                                    // DOWNLOAD intent carrying the same autoplay PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(selected.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
                                                service);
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
                    case 12:
                        // download the track without playing it
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                            selected.uri);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(selected.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service. Without it the menu choice
                        // does nothing.
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the selected row.
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Groups 16 and 17 (pause and stop) act only when the row is the current
                        // track of the playlist the service is playing, so another playlist's
                        // playback is not touched.
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Group 18: for the current track of this playlist, seek to 0 and reset
                        // its cached size to 0. For any other row only the cached size is reset,
                        // which needs the cache service. The rows are redrawn when anything
                        // changed.
                        if (audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // delete the cached file
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                            selected.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteItem(selected.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            // Every handled group reports true, so the base class never receives these selections.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Startup order: inflate the controls, wire listeners, set up the list, restore the saved
     * state, read the autoplay extra, then obtain the playlist. If the manager is already loading
     * or expanding, no new request is sent and the broadcast will deliver the result. The volume
     * stream, ad and colors are set up last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio397116_activity_title);
        // The music controls come from a ViewStub. If inflation yields nothing, the stub is hidden
        // and the lazy view lookups stay null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = ColorHelper.getThemeIndex(this);
        }
        // True when dialog 2 was showing or an info fetch was in progress before recreation. A
        // true value makes the playlist load below pass 0 instead of one day.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a configuration change does not replay the requested
            // track.
            if (bundle == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Only start a load when the manager is idle. Otherwise its pending broadcast will deliver
        // the playlist.
        if (!Audio397116_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio397116_track_types,
                    R.array.Audio397116_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // reload the saved playlist if it is older than a day
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved modes. updatePlaylistView then shows them and may autoplay.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio397116/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio397116_track_files,
                        R.array.Audio397116_track_titles,
                        R.array.Audio397116_track_descriptions,
                        R.array.Audio397116_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // start. After recreation they come from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio397116_track_types, R.array.Audio397116_track_files);
            }
            if (Audio397116_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this screen is shown.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Only stored for later reads; nothing in this class uses the rotation after this.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme. onToolbarSwatchReady may apply different
        // ones later.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 is the progress dialog shown while the info loads.
     * onPrepareDialog fills 2 and starts the fetch for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position. Both OK and cancel clear
                // showingTrackInfo.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // progress while track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 stops the running task and removes the dialog, so a later
                // request recreates it and starts a new fetch. If the task already finished, the
                // field is null and nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, then either keeps the share item as an always-visible action or
     * removes it. The refresh item is kept only when needRefreshAction is set, and a progress
     * request that was deferred before the menu existed is replayed then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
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
        // Without a refresh action, refreshMenuItem stays null, so startRefreshProgress only
        // records a pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info task and drops the service reference, so late callbacks find nothing to act
     * on.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat entries need a playlist and pass no toast message. Share
     * builds text from the service when it is active, otherwise from the playlist's current item.
     * Refresh saves the list position and then rebuilds through expandPlaylist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.PlaybackOrder playlistMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The now-playing text is used unless it is empty or the "no track" placeholder
                // string. A remote current item's URI is appended after a space.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service, the playlist's current item is shared, formatted
                    // by buildShareText.
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ColorHelper.getAppName(this, appNameId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.PlaybackOrder.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here lets restoreListPosition scroll back when the list is shown again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo* fields, showing each section only when its text is
     * non-empty. Dialog 3 starts the info fetch suited to the item: live streams use
     * RemoteInfoTask, assets use AssetInfoTask, and everything else uses FetchTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filling happens only while showingTrackInfo is set and the view exists, so a stale
        // prepare after dismissal leaves the view untouched.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the previous scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The item comes from trackInfoItem, which the context menu or the restored bundle
            // sets.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // For a live stream whose URI previously failed, no network request is made and
                // the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.trackInfoItem = item;
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(new RemoteInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(StreamMetadata info) {
                                showShoutcastInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Error codes -3 and -1 mark the URL as bad for later requests.
                                // Every error still shows the dialog with empty metadata.
                                if (code == -3 || code == -1) {
                                    lastBadUrl = html;
                                }
                                showShoutcastInfo(item, StreamMetadata.empty());
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                // Shared result handler for the asset and remote-file tasks. A null info or an
                // empty title falls back to the item's own title, while album, artist and year
                // become "" for null info. Shoutcast text is cleared, the progress dialog is
                // removed, and dialog 2 opens at the top.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null, album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened from the playlist folder when one is set. Example: folder
                // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder uses "a.mp3"
                // alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FetchTrackInfoTask streamTask = new FetchTrackInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed. The removal is posted so
            // that it runs after the current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries that match the saved shuffle and repeat modes each time the menu
     * opens. Any repeat value other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the request types from setSoundWithPermission. On a grant, setSound
     * runs for the remembered row, with 4 as the sound type for alarms. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int itemIndex;
        int soundType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    itemIndex = this.pendingPermissionItem;
                    soundType = 1;
                    setSound(itemIndex, soundType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    itemIndex = this.pendingPermissionItem;
                    soundType = 2;
                    setSound(itemIndex, soundType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    itemIndex = this.pendingPermissionItem;
                    soundType = 4;
                    setSound(itemIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handled by the base
        // class.
        pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * When returning to the screen with an expandable playlist, the manager's saved status picks
     * the action: EXPANDED expands again, and SAVED reloads if the file is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio397116_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being recreated with retained state. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise the field keeps its last value, and the key is skipped
     * when the dialog is not showing or has no scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service and registers the cache receiver, then binds AudioService unless a
     * binding is already active or requested. After that the three other receivers are registered.
     * The null checks make repeated starts safe, and onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to the cache service, and listen for its download messages
        if (!cacheBound) {
            bindService(new Intent("com.LorbeTix.MusicSince50.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 0. The connection callback then
        // reconciles playlists and performs autoplay.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls with whatever service reference is held now. onServiceConnected
        // redraws them once the binding completes.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: unregisters the receivers, unbinds both services, and cancels the cache
     * sync task. An expandable playlist is saved unless the manager is already saving or
     * expanding.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Saving happens before the service is unbound, so the activity's current index and order
        // are written while still shared with the service.
        if (playlistIsExpandable && !Audio397116_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Nulling seekBar ends the progress polling chain, because updateProgressRunnable stops
        // reposting when it finds no bar. Nulling trackTitleView makes the next updatePlaybackUi
        // refresh the status text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The icon color goes to
     * applyControlColors, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyControlColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the layout that holds the toolbar, the controls stub, the recycler and the ad
     * container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A {@link BroadcastReceiver} used to receive the ringtone setting result.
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

    /**
     * A {@link BroadcastReceiver} used to receive updated playlist information.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the one
         * in the manager's static slot and reapply the saved modes. NOT_LOADED falls back to
         * expanding from resources. ERROR stops the refresh spinner only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean pushToService = true;
            // pushToService is decided before the playlist field is replaced, by comparing the
            // service with the old playlist. If the service plays something else, or is unbound,
            // the new list is not pushed directly.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getShuffleMode();
                // The loaded playlist keeps the modes saved in preferences rather than those in
                // the file. It is saved again right after being shown.
                Playlist loadedPlaylist = Audio397116_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    // transferPlaylistState may already push the playlist to the service itself.
                    // The explicit push below then repeats it for the related-playlist case.
                    transferPlaylistState(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    shouldRefreshOnPlay();
                    updatePlaybackUi();
                    isProgressLogging();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isVerboseLogging();
                }
                return;
            }
            // The saved file could not be used, so the playlist is rebuilt from the resource
            // arrays.
            if ("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as LOADED but without savePlaylist. The spinner started by
            // expandPlaylist is stopped in every case, even when the slot is empty.
            if ("com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getShuffleMode();
                Playlist expandedPlaylist = Audio397116_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    transferPlaylistState(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isVerboseLogging();
                }
                stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra must hold a
            // PlaylistStatus name, or valueOf throws. Only ERROR_EXPANDING stops the
            // refresh spinner.
            if (!"com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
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

    /**
     * Registered in onStart for cache STATUS_CHANGE broadcasts and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isVerboseLogging();
            // A download moved on: the rows show each track's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * A {@link BroadcastReceiver} used to receive updated audio-service information.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies AudioService broadcasts to the controls. Broadcasts are ignored unless the
         * service's playlist is this one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Filters out playback of other playlists, so their state changes and errors never
            // reach this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not an enum name, so the service
                // must always send one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zeroed time, before audio
                        // actually starts.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, a status other than "no track" is blanked. A "no track" text is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        shouldRefreshOnPlay();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatPosition(position));
                    return;
                }
                isProgressLogging();
                return;
            }
            // An empty or missing now-playing text becomes "no track". A non-empty text is blanked
            // instead when the service has stopped and the status does not already read "no
            // track".
            if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String nowPlaying = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // Example: the service is stopped, the status shows "Song", and the new text is
                // "Song 2"; the status becomes "" rather than "Song 2".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no handling here. ERROR shows its message in the status line
            // when one is present.
            if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute(). doInBackground reads playlist and both
         * services through it from the background thread.
         */
        Audio397116 activity;

        /**
         * Walks every playlist item that has a cache entry and reconciles it. Pinned entries whose
         * file or storage is missing are unpinned. DOWNLOADED entries are pinned if their file
         * exists, or reset to NONE otherwise. Returns whether anything changed; the loops stop
         * early on cancellation.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With the service bound, the track the service is playing from this playlist
                    // is compared too. When another playlist is playing, items are compared
                    // against AudioItem.empty() instead.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only while storage is mounted and
                                // its file exists.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are restarted when downloads are allowed, except
                                // for local and live-stream items. PLAYING or STREAMING marks on
                                // anything but the current track of this playlist become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // Example: row 3 is still marked PLAYING while the service
                                    // plays row 5, so row 3 becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED. This runs even
                            // for items without a cache entry.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and DOWNLOADED reconciliation runs.
                    // Playback states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
            // Becomes the Boolean that onPostExecute reads. It is false when the cache service or
            // playlist is missing.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when the task was not cancelled, something changed, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
