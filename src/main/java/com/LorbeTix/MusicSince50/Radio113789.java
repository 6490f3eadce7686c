/*
 * Runs a screen that lists the tracks of one radio playlist and controls their playback through a
 * bound AudioService. The playlist is either built at once from resource arrays, or loaded and
 * expanded by the Radio113789_PlaylistManager service, whose results come back as local
 * broadcasts. onStart binds the audio service and registers three local receivers, and onStop
 * undoes both, so service state and broadcasts reach the UI only while the screen is started.
 * Buttons, list rows and context menu entries send action intents to the services. Context menu
 * entries can also set a track as a system sound after the permission dialogs, share it, or show
 * its details in a dialog filled by background tasks.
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
 * Acts as its own click listener for the transport buttons, and as the adapter's item-click and
 * context-menu listener. Row taps and long-press menus therefore come back into onItemClick and
 * onCreateItemContextMenu with the row's adapter position.
 */
public class Radio113789 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Set when playerConnection connects and cleared only in onDestroy. It stays null until the
     * asynchronous bind completes, so every caller checks it for null first. It can still be
     * non-null after onServiceDisconnected, which clears only serviceBound.
     */
    private AudioService audioService;
    /**
     * When this reference is null, the download, delete and cancel paths fall back to starting
     * AudioCacheService with explicit action intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * A no-argument Handler is tied to the looper of the thread that constructs the activity. Task
     * callbacks post their dialog changes here so that removeDialog and showDialog run on that
     * thread.
     */
    private final Handler handler = new Handler();

    /* Various status strings */
    private String statusText;

    /* Broadcast receiver for AudioService */
    private AudioServiceReceiver audioReceiver;

    /* Broadcast receiver for SetRingtoneService */
    private SetRingtoneReceiver ringtoneReceiver;

    /* Broadcast receiver for PlaylistManager */
    private PlaylistManagerReceiver playlistReceiver;

    /* Broadcast receiver registration */
    private LocalBroadcastManager broadcastManager;

    /* Async tasks */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private MetadataLoader cacheWorker;
    /**
     * Inflated again each time onCreateDialog builds the track info dialog. onPrepareDialog fills
     * its sections, and onSaveInstanceState reads its scroll view's offset while the dialog is
     * showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved only while the dialog is
     * visible, reset to 0 whenever a new track's info is shown, and re-applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text for the track info dialog. setTrackInfo and the track
     * info callback fill them, and onSaveInstanceState and onCreate carry them across recreation
     * so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the moment the progress dialog is
     * requested until the fetch reports back or is cancelled. If it is restored from saved state,
     * onCreate treats the track info as in progress and passes a zero max age to loadPlaylistFile.
     */
    AudioItem pendingTrackItem;
    /**
     * The task currently fetching track details, if any. The progress dialog's cancel listener and
     * onDestroy cancel it, and fetchTrackInfo and the track info callback drop the reference once
     * they have a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value from the last remote info error with code -3 or -1. isNewBadHtml compares an
     * item's uri against it, and a live stream whose uri equals it skips the remote fetch and
     * shows empty metadata. It is marked volatile so that a write made on one thread is visible to
     * reads on another.
     */
    volatile String lastBadHtml;

    /* Playlist management */
    private boolean playlistExpandable;

    /* Config changes */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /* Track list */
    protected RecyclerView trackList;
    /**
     * Shared between the list and the scroll-position helpers. It must exist before
     * refreshTrackList runs, because restoreScrollPosition skips scrolling while it is null.
     */
    protected LinearLayoutManager layoutManager;

    /* Options menu */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu, and so
     * refreshMenuItem, existed. onCreateOptionsMenu starts the spinner once the menu item is
     * available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists, and it survives recreation through saved state.
     */
    private boolean needRefreshAction;

    /* Dialog */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Id passed to showDialog for the indeterminate progress dialog. onPrepareDialog starts the
     * fetch for pendingTrackItem under this same id.
     */
    private static final int DIALOG_ID_DOWNLOADING_TRACK_INFO = 3;
    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and it is saved so that a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * 0xffffffff marks the color as not yet read. onCreate replaces it with
     * ColorHelper.getThemeIndex, and the value is later passed to ColorHelper.getAppName for the
     * default share text.
     */
    int themeColor = 0xffffffff;

    /* Restored requests */
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this keeps the ringtone request alive across the
     * permission dialogs and the settings screen. -1 in either field means no request is pending.
     * Each dialog outcome, permission result and direct success resets both to -1.
     */
    private int pendingTrackPosition = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. It can be replaced by a loaded or expanded playlist, or by
     * the service's own instance when isSameAs reports the two as the same playlist.
     */
    private Playlist playlist;

    /* Views in the layout */
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily by the setter helpers. onStop sets trackTitleView
     * and seekBar to null so that they are found again after a restart, and playTrack clears
     * trackTitleView so that updateNowPlayingUi rewrites the title.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /* Toast handling */
    private Toast toast = null;

    /* Theme colors */
    private int foregroundColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarSwatchColor;

    /* Service binding */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and cleared in onStop when a bound connection is released.
     * onStart checks it so that a bind still waiting for its connection is not started a second
     * time.
     */
    private boolean bindPending = false;

    /* Selectively enabled features */
    private boolean ringtoneAllowed = false;
    /**
     * Feature switches for the context menu. The ringtone, notification and alarm entries are
     * added, and acted on, only when their flag is true. Sharing is on, and the share action is
     * shown in the action bar.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    /* BlinkTimer for paused playback */
    private boolean timeBlinkVisible = false;
    /**
     * Each tick shows the time view if timeBlinkVisible is true, hides it otherwise, and then
     * flips the flag, so the time flashes while playback is paused. stopBlinking stops the timer
     * and forces the view visible again, so it never stays hidden after a pause ends.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate. It stays -1 if no default display was returned.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing automatically, read from the "AutoPlayTrack" extra only on a fresh
     * create. -1 means none. Whichever of onServiceConnected or refreshTrackList runs with both a
     * playlist and a service resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * One ParentChecker shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper =
            new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /* Time updates are published at 1 second intervals */
    private Runnable progressRunnable =
            new Runnable() {
                // Each run shows the service position on the seek bar and the time label, with
                // "0:00" when the position is -1. It reposts itself after 1000 ms only while the
                // service reports playing, so the loop stops by itself on pause or stop, and
                // updateNowPlayingUi starts it again.
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int currentPosition = audioService.getPosition();
                            if (currentPosition != -1) {
                                seekBar.setProgress(currentPosition);
                                setTimeText(TimeFormatter.format(currentPosition));
                            } else {
                                seekBar.setProgress(currentPosition);
                                setTimeText("0:00");
                            }

                            // The loop posts through the seek bar when one is cached, and through
                            // the time view otherwise. Either way the delay is one second,
                            // matching the whole-second text made by TimeFormatter.
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressRunnable, 1000L);
                            }
                        } else {
                            int currentPosition = audioService.getPosition();
                            if (currentPosition != -1) {
                                setTimeText(TimeFormatter.format(currentPosition));
                            } else {
                                setTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                timeCurrentView.postDelayed(progressRunnable, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * Connection for AudioService. On connect it refreshes the UI, reconciles this screen's
     * playlist with the service's playlist, and performs any autoplay requested at launch.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName cn, IBinder binder) {
                    // The binder must be a ServiceBinder whose serviceRef holds the service. If
                    // the reference yields null, the null checks below skip all playlist work.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    serviceBound = true;

                    updateNowPlayingUi();
                    // A paused session of this same playlist resumes blinking as soon as the
                    // screen reconnects, since no Paused broadcast was received while it was
                    // stopped.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist pl = audioService.getPlaylist();
                        // If the service has no playlist, or an empty one, it takes this playlist
                        // with autoplay off, so binding alone never starts sound.
                        if (pl == null || pl.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else {
                            // If the service already holds the same playlist, this screen switches
                            // to the service's instance and hands it to the adapter. Both then
                            // share one current index and player state.
                            if (playlist.isSameAs(pl)) {
                                playlist = pl;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) trackList.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(pl);
                            }
                        }

                        // Autoplay is allowed when the service is stopped, or when it is paused on
                        // a different playlist. For example, if the service is paused on this same
                        // playlist, canAutoPlay is false and the paused track is not restarted.
                        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                        // An explicit autoPlayTrack wins over autoPlayPending. Both flags are
                        // cleared whether or not playback actually started, so the same launch
                        // does not trigger autoplay again from refreshTrackList.
                        if (autoPlayTrack >= 0) {
                            if (canAutoPlay) playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            if (canAutoPlay) playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName cn) {
                    // Only the flag is cleared; audioService keeps its last reference.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder contract as playerConnection. selectFile is called before
            // mergeAndDelete, so the merge of "Radio113789_cache.dat" happens after
            // "audio_cache.dat" is selected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio113789_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheWorker is dropped together with the binding.
            cacheBound = false;
            cacheWorker = null;
        }
    };

    /**
     * True only when the service is bound to a non-null reference and holds a playlist that
     * isSameAs this one. AudioServiceReceiver ignores every broadcast while this is false, and the
     * play/pause buttons and prev/next choose their behaviour by it.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Makes the given row current, hands the playlist to the service, and sends the service its
     * play action with the row index. The index is set on the playlist first, so the selection is
     * remembered even when the adapter has no item at that position or no service is available.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        // The item is taken from the adapter rather than from the playlist. A position the adapter
        // cannot resolve therefore does nothing beyond moving the current index.
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The intent uses the service's own play action and class, so it is delivered to the
            // same service this activity binds to.
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
            startService(playIntent);

            /* Force an update of the track's title when the broadcast is received */
            trackTitleView = null;

            // audioService can be non-null while serviceBound is false, because
            // onServiceDisconnected clears only the flag. In that case the play intent is also
            // used to bind again, and onServiceConnected refreshes the UI later.
            if (!serviceBound) {
                /* bind to Service */
                bindPending = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Refreshes title, time, progress loop and buttons from the service, but only when this
     * playlist is the active one. Otherwise the UI keeps whatever it showed.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                // The title is read from the service only when the cached view reference has been
                // cleared, by playTrack or onStop. Between those points broadcasts keep it up to
                // date.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String timeText = "0:00";
                if (currentPosition != -1)
                    timeText = TimeFormatter.format(currentPosition);
                setTimeText(timeText);

                // Each call made while playing posts another progressRunnable, which restarts the
                // one-second loop after a pause or after reconnecting.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Does nothing if the time view was never looked up, so the timer keeps running until the view
     * exists.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar if it is not cached yet, then rewinds it and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists, so the text is still saved in
        // instance state and can be compared against the no_track string by the receivers.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and this playlist is active. If
        // the service is playing another playlist, this screen still offers play.
        boolean viewPlaying = isPlaying && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (viewPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (viewPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        // Looks the view up on first use and after onStop; does nothing when the layout has no
        // time view.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Play, pause and stop need the service; prev and next fall back to
        // moving through the local playlist; shuffle and repeat cycle their modes and show a
        // toast.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this playlist again and starts from its current
                    // index, or from index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent controlIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    controlIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                            trackIndex);
                    controlIntent.putExtra(
                            "com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    startService(controlIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent controlIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(controlIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent controlIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(controlIntent);
                }
            } else if (viewId == R.id.prev) {
                // When another playlist (or none) is playing, prev and next only move the current
                // index of this list and redraw the rows, without starting playback.
                if (isPlaylistActive()) {
                    Intent controlIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(controlIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent controlIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(controlIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other
                // order becomes SEQUENTIAL.
                if (getPlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     * The callers in this class pass only TYPE_NOTIFICATION, TYPE_ALARM or TYPE_RINGTONE.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(labelId);
    }

    private void setItemAsSound(int position, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and for TYPE_RINGTONE only, a device with phone telephony. The first failed
        // check shows its own toast and stops. After all pass, SetRingtoneService receives the
        // item, the playlist folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if(item.type.isLiveStream() == true)
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if(isCellularPhone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent controlIntent = new Intent(this, SetRingtoneService.class);
                    controlIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                    controlIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    controlIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(controlIntent);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
     * Updates the player UI from AudioService broadcasts, but only while this playlist is the
     * service's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf throws for null or for any unknown name.
                String playbackState = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        /* also set the track title to the default title */
                        if (statusText != null &&  !(statusText.equals(
                                getString(R.string.no_track))))
                        setTrackTitle("");
                        break;
                    }

                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Preparing already shows the pause button and rewinds the progress
                        // display to zero before any position broadcast arrives.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    default:
                        break;
                }
                // After every state change the list is redrawn so that each row's playback
                // indicator follows the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0 and shown as the track start.
                    int position =
                            intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position =
                            intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. Non-empty text is replaced with "" when
                // the service is already stopped and the title is not no_track. For example, a
                // late "Song" after Stopped clears the title instead of showing "Song".
                if (message != null && message.length() != 0) {
                    /*
                     *  Clear the track title if the service has stopped,
                     *  unless it already shows the default title
                     */
                    AudioService svc = audioService;
                    if (svc != null &&
                            svc.getState() ==
                                    AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !(statusText.equals(
                                    getString(R.string.no_track)))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results by installing the loaded or expanded playlist,
     * syncing it with the service, or stopping the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. The result is false with no service, true when the
                // service has no playlist, and otherwise whether the service holds the same
                // playlist.
                boolean isPlaying = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSameAs(playlist);
                // A loaded playlist always starts with repeat OFF. Its playback order is copied
                // from getPlaybackMode, which reads the previous playlist, so shuffle carries over
                // across reloads.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackMode();

                Playlist pl = Radio113789_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The order matters: the service gets the new playlist first, then the list is
                    // redrawn against it, then savePlaylist stores it.
                    mergeServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded from file, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here (the expand
                // request already asks the manager to save) and blinking is not restarted. The
                // spinner stops even when no playlist is returned.
                boolean isPlaying = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackMode();

                Playlist pl = Radio113789_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    mergeServicePlaylist(playlist);
                    refreshTrackList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                    "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold the exact name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus s =
                            PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Hands the given playlist to the audio service, keeping its current track where possible */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service or the new playlist is missing. When the service holds no
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPl = audioService.getPlaylist();
            if (svcPl != null) {
                Playlist.prepare();
                // Both callers pass the playlist field itself, so the playlist compared here is
                // the same object as newPlaylist.
                if (!svcPl.matches(playlist)) {
                    // If the service holds an unrelated playlist, the method returns without
                    // replacing it, and the service keeps its own playlist.
                    if (!svcPl.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item still matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by uri. For example, if the playing uri
                    // sits at index 4 in the old list and at 2 in the new one, index 2 becomes
                    // current.
                    int trackIndex = svcPl.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            svcPl.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied onto the new playlist, so
                // saveScrollPosition stores the real player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113789_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Passes "material" to the shared ParentChecker together with this activity.
        return parentHelper.isReachable(this, "material");
    }

    private void savePlaylist() {
        // The manager receives the playlist through the static setCurrentPlaylist, set before the
        // service is started. The intent itself carries only the file name.
        Intent managerIntent = new Intent("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.action.SAVE",
                null,
                this,
                Radio113789_PlaylistManager.class);
        managerIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113789_playlist.json");
        Radio113789_PlaylistManager.setCurrentPlaylist(playlist);

        startService(managerIntent);
    }

    private void loadPlaylistFile(long maxAgeMilliseconds) {
        // Asks the manager to load "Radio113789_playlist.json" with the given max age. onCreate
        // passes 0 when the track info dialog is involved and 24 hours otherwise; onRestart passes
        // 24 hours. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent managerIntent = new Intent("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.action.LOAD",
                null,
                this,
                Radio113789_PlaylistManager.class);
        managerIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113789_playlist.json");
        managerIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(managerIntent);
    }

    private void expandPlaylist() {
        // Hands the manager a placeholder playlist with this screen's name, id, playback order and
        // repeat OFF, along with the ids of the four track arrays. The manager is asked to save
        // after expanding, and the refresh spinner starts at once.
        Intent managerIntent = new Intent("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio113789_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio113789/radio_playlist_16";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playbackOrder = getPlaybackMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // Same name and id as the playlist built in onCreate, so playlists made on either path
        // carry identical identifiers.
        playlistBuilder.id = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Radio113789_PlaylistManager.setCurrentPlaylist(playlist);
        managerIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113789_track_files);
        managerIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113789_track_titles);
        managerIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113789_track_descriptions);
        managerIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113789_track_types);
        managerIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113789_playlist.json");
        managerIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        startRefreshSpinner();
    }

    private void applyThemeColors(int layoutForeground) {
        /* Check if there's a theme state color */
        if (layoutForeground == -1) {
            /* Get the theme state color we should be using */
            int tc3 = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (tc3 != 0) {
                layoutForeground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tc3));
                foregroundColor = layoutForeground;
            }
        } else {
            foregroundColor = layoutForeground;
        }

        // The accent falls back to the foreground color and is replaced by the toolbar theme's
        // accent only when that attribute exists.
        accentColor = foregroundColor;
        int tc3 = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (tc3 != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tc3), foregroundColor);
        }

        /* Set button colors */
        ImageView iv2 = (ImageView) findViewById(R.id.play);
        if (iv2 != null) {
            int fc = foregroundColor;
            iv2.setColorFilter(fc,
                    PorterDuff.Mode.SRC_IN);
        }
        iv2 = (ImageView) findViewById(R.id.pause);
        if (iv2 != null) {
            int fc = foregroundColor;
            iv2.setColorFilter(fc,
                    PorterDuff.Mode.SRC_IN);
        }

        /* Set title color */
        TextView tv2 = (TextView) findViewById(R.id.track_title);
        if (tv2 != null) {
            tv2.setTextColor(foregroundColor);
        }

        /* Set time tracker color */
        tv2 = (TextView) findViewById(R.id.time_current);
        if (tv2 != null) {
            int fc = foregroundColor;
            tv2.setTextColor(fc);
        }

        iv2 = (ImageView) findViewById(R.id.stop);
        if (iv2 != null) {
            iv2.setColorFilter(foregroundColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from the activity_000_classes array.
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

    private void refreshTrackList() {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls back to
        // the saved row and runs any pending autoplay.
        if (trackList == null)
            return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio113789));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different playlist. An explicit autoPlayTrack is used once and reset;
            // otherwise row 0 plays only when autoPlayPending is set.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method returns early and leaves the flags as they
                // are.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared whenever a playlist and a service were both present, so the launch autoplay
            // can fire at most once from this path.
            autoPlayPending = false;
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean canWrite;
        String state = Environment.getExternalStorageState();
        canWrite = Environment.MEDIA_MOUNTED.equals(state);
        return canWrite;
    }

    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone, as does any phone type other than
        // PHONE_TYPE_NONE.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private SharedPreferences getPrefs() {
        // Preferences shared under a fixed name, where the shuffle and repeat settings are stored.
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", MODE_PRIVATE);
    }

    private void setPlaybackMode(Playlist.PlaybackOrder mode, String message) {
        // The local playlist and the service's playlist may be separate objects, so both are
        // updated. The mode is then persisted with a synchronous commit. Menu callers pass a null
        // message, so only button taps show a toast.
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist pl = null;
        if (audioService != null)
            pl = audioService.getPlaylist();
        if (pl != null)
            pl.playbackOrder = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.PlaybackOrder getPlaybackMode() {
        // Priority order: the local playlist's order, then the service's order, then SEQUENTIAL
        // when neither is available.
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playbackOrder;
            else if (audioService != null)
                mode = audioService.getPlaybackOrder();
            else
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated through its setter and the local playlist through its field, then
        // the mode name is committed under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity, unlike getPrefs. A missing "listIndex"
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible (-1). With a
            // playlist, its player state name and current index are stored too. Nothing is written
            // while the layout manager is null.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState",
                                playlist.playerState.name());
                        ed.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void startRefreshSpinner() {
        // Before onCreateOptionsMenu has run, refreshMenuItem is null, so the request is deferred
        // through startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // Clears the deferred request as well, so a later menu creation does not start the
        // spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate fills.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean isNewBadHtml(String itemFileName) {
        // True for a non-null name that differs from the last recorded error value. For example,
        // after lastBadHtml has been set to a stream's uri, that same stream returns false and is
        // shown without a remote fetch.
        return (itemFileName != null && !itemFileName.equals(lastBadHtml));
    }

    /* Whether the cached file at the given path is present */
    private boolean cacheFileExists(String path) {
        // Needs the cache service, a non-empty path, and a file at the path that the service maps
        // it to.
        return audioCacheService != null &&
                path != null &&
                path.length() > 0 &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    private void fetchTrackInfo(final AudioItem item, final StreamMetadata meta) {
        // The task and item references are cleared immediately on the calling thread. The dialog
        // swap is posted to the handler, so the progress dialog is removed and the info dialog
        // shown on the handler's thread, in that order.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_DOWNLOADING_TRACK_INFO);
                    setTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
    }

    private void setTrackInfo(AudioItem item, StreamMetadata meta) {
        String shoutcastText;
        // The empty check compares references, so only the very object returned by
        // StreamMetadata.empty() is treated as empty. With a song title, trackInfoTitle becomes
        // item title, two line separators and the song title, for example "Jazz FM", a blank line,
        // then "Song".
        if (meta != null && meta != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = meta.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + meta.getSongTitle() :
                    item.title;
            // Builds five lines: online or offline status (from a non-zero status), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each joined with
            // the platform line separator.
            shoutcastText = getString(meta.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            meta.currentListeners, meta.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                            meta.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                            meta.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate,
                            meta.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always reset to empty here. Only the track info callback
        // fills them in afterwards, for non-stream items.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showToast(String message) {
        // A single Toast is created on first use and reused, so each new message updates that
        // toast's text before showing it again.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons and tells them apart by the which argument.
        // Dismissing the dialog without a button goes to cancelListener.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        /* Set dialog attributes */
        builder.setMessage(message);

        /* Set actions */
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        /* Create, then show the dialog */
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Stores the request before asking. OK opens the system write-settings screen for this
        // package with request code 50, which onActivityResult handles; Cancel or dismissal drops
        // the pending request.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                                startActivityForResult(permIntent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    private void setRingtoneWithPermission(final int requestCode, final int position) {
        /*
         *  Show an explanation if requested
         */
        pendingRequestCode = requestCode;
        // The request is recorded first, so the permission results can recover which sound and row
        // were chosen. If storage permission is missing, either an explanation dialog or the
        // system request follows. Only with permission already granted is the sound set at once.
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                /* make a dialog to explain to the user why we need this permission */
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The explanation dialog passes the stored
                                        // pendingRequestCode as the permission request code, so
                                        // onRequestPermissionsResult sees 1, 2 or 3 just as on the
                                        // direct path.
                                        ActivityCompat.requestPermissions(Radio113789.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                /*
                 *  Show the system dialog to request permission, and return
                 *  to get the result at onRequestPermissionsResult()
                 */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The pending values are kept here on purpose; onRequestPermissionsResult uses
                // pendingTrackPosition and resets both.
                return;
            }
        } else {
            /* request codes 1, 2 and 3 stand for ringtone, notification and alarm */
            switch (requestCode) {
                case 1: {
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }
            // After a direct success the pending request is cleared, so a later result callback
            // cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API level 23 there is no runtime write-settings permission, so the method always
        // returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 set the matching sound for the stored row when the first result is
        // granted. An empty results array, delivered when the request is interrupted, does
        // nothing. Pending values are cleared for every code, including those passed on to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* file save permission; set the ringtone */
                    setItemAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* file save permission; set the notification sound */
                    setItemAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* file save permission; set the alarm sound */
                    setItemAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen started by requestWriteSettingsPermission. If write
        // access is now granted and a request is still pending, the flow continues through
        // setRingtoneWithPermission, which may then ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                /* set the requested ringtone */
                if (pendingRequestCode != -1 &&
                        pendingTrackPosition != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackPosition);
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. A status of EXPANDED expands again
        // from resources, and SAVED reloads the file with a max age of 24 × 60 × 60 × 1000 =
        // 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Radio113789_PlaylistManager.readStatus(Radio113789.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Set up local broadcast system */
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113789_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the radio controls into the stub's place. An inflated id of -1 (View.NO_ID)
            // leaves the root view with its own layout id. The buttons below can only be found
            // after this inflation.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        /* initialize the RecyclerView */
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView must be found and given its layout manager before any refreshTrackList
        // call in this method.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColor == 0xffffffff)
            themeColor = ColorHelper.getThemeIndex(this);

        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            // The dialog counts as restored if it was showing or if a fetch was pending. Either
            // case makes the playlist load below use a zero max age.
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoredTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The autoplay row is read only on a fresh create, so a rotation does not replay it. A
            // notification launch never sets autoPlayPending.
            if (savedInstanceState == null) autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification",
                    false);
        }
        autoPlayPending = (savedInstanceState == null && fromNotification == false);

        if (!Radio113789_PlaylistManager.isLoading(this)) {
            // When the manager is not busy, the track arrays decide how the playlist is built. An
            // expandable playlist is loaded from file asynchronously, and the result arrives
            // through PlaylistManagerReceiver. Otherwise it is built synchronously from the four
            // arrays and shown at once.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio113789_track_types,
                            R.array.Radio113789_track_files);
            if (playlistExpandable) {
                /* Initialize the playlist asynchronously */
                needRefreshAction = true;
                // Passes 0 when the track info dialog was showing or pending, and 24 hours in
                // milliseconds otherwise.
                loadPlaylistFile(showingTrackInfo || restoredTrackInfo ?
                        0L : 24L * 60L * 60L * 1000L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio113789/radio_playlist_16";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio113789_track_files,
                        R.array.Radio113789_track_titles,
                        R.array.Radio113789_track_descriptions,
                        R.array.Radio113789_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.playbackOrder = getPlaybackMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshTrackList();
            }
        } else {
            // While the manager is still loading, no new load starts, and the result is delivered
            // to the receivers once onStart registers them. The expandable flags are computed here
            // only on a fresh create; otherwise they come from saved state.
            if (savedInstanceState == null) {
                boolean isExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio113789_track_types,
                                R.array.Radio113789_track_files);
                playlistExpandable = isExpandable;
                needRefreshAction = playlistExpandable;
            }
            if (Radio113789_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        /* set volume button setting */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* make ads visible */
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is in progress, so a restore with no such
        // item reads null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog and its view exist. Otherwise
        // the key is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            // Runs every time the dialog is shown. Each section hides its heading, divider and
            // text when its string is null or empty. An empty title shows the track_has_no_title
            // string instead.
            case DIALOG_ID_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle == null ||
                            trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) :
                            trackInfoTitle);

                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. It is restored only in this branch, where there is a
                            // description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            }

            case DIALOG_ID_DOWNLOADING_TRACK_INFO: {
                final AudioItem pendingItem = pendingTrackItem;
                // With nothing to fetch, removing the dialog is posted rather than done inside
                // this prepare callback.
                if (pendingItem == null) {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_DOWNLOADING_TRACK_INFO);
                            }
                        });
                    return;
                }

                // Live streams get server metadata through RemoteInfoTask, unless their uri
                // matches lastBadHtml, in which case the dialog opens at once with empty metadata.
                if (pendingItem.type.isLiveStream()) {
                    String itemFileName = pendingItem.uri;
                    if (isNewBadHtml(itemFileName)) {
                        pendingTrackItem = pendingItem;
                        RemoteInfoTask.LoadCallback remoteCallback =
                                new RemoteInfoTask.LoadCallback() {
                                    @Override
                                    public void onLoaded(StreamMetadata metadata) {
                                        fetchTrackInfo(pendingItem, metadata);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                        // Only codes -3 and -1 record the HTML.
                                        if (code == -3 || code == -1) {
                                            lastBadHtml = html;
                                        }
                                        // Every error still opens the dialog, showing the item's
                                        // own title and description with the status block hidden.
                                        fetchTrackInfo(pendingItem, StreamMetadata.empty());
                                    }
                                };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(remoteCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(pendingItem.uri);
                    } else {
                        StreamMetadata meta = StreamMetadata.empty();
                        fetchTrackInfo(pendingItem, meta);
                    }
                } else {
                    // Other items get tag details. The callback clears the task state, removes the
                    // progress dialog, fills the base fields, then adds artist, album and year
                    // before showing the info dialog.
                    pendingTrackItem = pendingItem;
                    TrackInfoCallback infoCallback =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_ID_DOWNLOADING_TRACK_INFO);
                                    setTrackInfo(pendingItem, null);
                                    // A null result leaves artist, album and year empty.
                                    if (info != null) {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_ID_TRACK_INFO);
                                }
                            };
                    // Bundled assets are opened from the playlist folder when one is set. For
                    // example, folder "music" and uri "x.mp3" open "music/x.mp3"; an empty folder
                    // opens "x.mp3".
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String destFileName = pendingItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                destFileName = folderName + "/" + destFileName;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(destFileName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the dialog
                            // shows just the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        /* show the item's own title and description */
                                        removeDialog(DIALOG_ID_DOWNLOADING_TRACK_INFO);
                                        setTrackInfo(pendingItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                        }
                    } else {
                        FetchTrackInfoTask infoTask = new FetchTrackInfoTask(infoCallback);
                        trackInfoTask = infoTask;
                        // Items that are not assets are fetched by uri through FetchTrackInfoTask.
                        infoTask.execute(pendingItem.uri);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a stale or missing adapter position, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // The group id of each entry encodes the action and the item id encodes the row, and
        // onContextItemSelected reads both back. No entries are added for an invalid row. The
        // ringtone entry additionally needs a phone device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the row position. -1 and unknown groups are passed to super.
        // Every group handled in the switch returns true, even when its checks skipped the action.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 request ringtone, notification and alarm sounds. Each first
                // checks its feature flag, then write-settings access, then storage permission
                // inside setRingtoneWithPermission.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            /* set the requested ringtone */
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            /* set the requested notification sound */
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            /* set the requested alarm sound */
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                // Shares a text describing the chosen row. A missing playlist or item shows an
                // error toast and no chooser.
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                String shareMessage = buildNowPlayingText(ai);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            ColorHelper.getAppName(this, themeColor));
                                }
                                shareIntent =
                                        new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        shareMessage);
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
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }

                // Records the row's item and shows the progress dialog. onPrepareDialog then
                // starts the fetch that matches the item type.
                case 6: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            pendingTrackItem = ai;
                            showDialog(DIALOG_ID_DOWNLOADING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Downloads a track and plays it when done. The play intent carries the row, the
                // playlist id, the manager's action prefix, the title, and a PendingIntent that
                // reloads the playlist file. Two separate RequestCodes.next values keep the two
                // PendingIntents distinct. Live streams and non-downloadable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String itemTitle = item2.title;
                            Intent playIntent = new Intent(
                                    "com.LorbeTix.MusicSince50.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                                    3);
                            if (pl != null) {
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio113789_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", itemTitle);

                            Intent loadIntent =
                                    Radio113789_PlaylistManager.createLoadIntent(
                                            this,
                                            "Radio113789_playlist.json");
                            playIntent.putExtra(
                                    "com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent, 0);

                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise an explicit DOWNLOAD intent carries the same
                                // uri and autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(
                                            item2.uri,
                                            false,
                                            true,
                                            autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.LorbeTix.MusicSince50.extra.FROM_URI",
                                            item2.uri);
                                    downloadIntent.putExtra(
                                            "com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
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
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Same checks as group 11, but the download has no autoplay and no play
                        // intent.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            Intent downloadIntent;
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri);
                            } else {
                                downloadIntent = new Intent(
                                        "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing. Other rows are ignored.
                    if (audioService != null && playlist != null) {
                        Playlist svcPl = audioService.getPlaylist();
                        boolean shouldPause =
                                playlist.isSameAs(svcPl) && playlist.isCurrentIndex(position);
                        if (shouldPause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist svcPl = audioService.getPlaylist();
                        boolean shouldStop =
                                playlist.isSameAs(svcPl) && playlist.isCurrentIndex(position);
                        if (shouldStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        Playlist svcPl = audioService.getPlaylist();
                        boolean changed = false;
                        // For the current track the service seeks back to 0, and the cached size
                        // is reset to 0 when the cache service is available. Other rows only get
                        // the size reset, and without a cache service nothing happens and the list
                        // is not redrawn.
                        boolean isCurrent = playlist.isSameAs(svcPl) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            Intent removeIntent;
                            // Deletes the cached copy, directly or through an explicit DELETE
                            // intent when the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.uri);
                            } else {
                                removeIntent = new Intent(
                                        "com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                removeIntent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.FROM_URI",
                                        item2.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the text "title (album, artist, year)", listing only the non-empty parts in that
        // order, then appends a space and the uri for remote items. The result is wrapped in the
        // listening_to string. For example, title "T", album "A" and year "1999" give "T (A,
        // 1999)". Without a title only the uri is used.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum =
                        (album != null && album.length() > 0) ? true : false;
                boolean hasArtist =
                        (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear =
                        (year != null && year.length() > 0) ? true : false;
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
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String audioFileName = item.uri;
                if (audioFileName != null && audioFileName.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found, so the controls keep their background. The text
        // color is still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout v2 = (LinearLayout) findViewById(R.id.music_controls);
            if (v2 != null)
                v2.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        boolean override = false;
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the action bar when shareInActionBar is set; otherwise it is
        // removed. Refresh is kept only for expandable playlists, and a spinner request made
        // before the menu existed starts here.
        if (shareInActionBar) {
            MenuItem sharer = menu.findItem(R.id.share);
            if (sharer != null) {
                sharer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharer != null) {
                    sharer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharer.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean baseReturn = super.onCreateOptionsMenu(
                mi, menu, override);
        return baseReturn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true through activityCanBeClosed; the shuffle items leave it false
        // and fall through to super. Repeat items count as handled only when a playlist exists.
        boolean activityCanBeClosed = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshTrackList returns to
                // the same row after PLAYLIST_EXPANDED.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                activityCanBeClosed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                activityCanBeClosed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaybackMode(Playlist.PlaybackOrder.SHUFFLE, null);
                activityCanBeClosed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaybackMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                activityCanBeClosed = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    activityCanBeClosed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    activityCanBeClosed = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    activityCanBeClosed = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                /* No current track */
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                activityCanBeClosed = true;
                break;
            }

            case R.id.share: {
                Intent shareIntent = null;
                String shareMessage = "";
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.isActive();
                }
                // While the service is active, the share text uses the service's now-playing text,
                // unless it is the no_track string, plus the uri of a remote current item.
                // Otherwise it uses the text built from this playlist's current item. An empty
                // result falls back to "listening to" with the app name.
                if (isPlaying && audioService != null) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !(title.equals(getString(R.string.no_track)))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += playingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMessage = buildNowPlayingText(currentItem);
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            ColorHelper.getAppName(this, themeColor));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareMessage);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    activityCanBeClosed = true;
                }
                break;
            }
        }
        return activityCanBeClosed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so a later refresh or
        // recreation scrolls back to the same row.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        dialog = null;
        // removeDialog discards a managed dialog, so the next showDialog rebuilds it here. The
        // track info view is therefore inflated again for each new track. OK and cancel both clear
        // showingTrackInfo, so the dialog is not restored after recreation.
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inf =
                        LayoutInflater.from(this);
                trackInfoView =
                        (View) inf.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case DIALOG_ID_DOWNLOADING_TRACK_INFO: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the progress dialog cancels the running task and
                                // forgets the pending item. Without a running task the dialog is
                                // just dismissed.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_ID_DOWNLOADING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from preferences before the service is bound.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding. The start intent names the service's
        // START action, and playerConnection finishes the setup when the connection arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent(
                    "com.LorbeTix.MusicSince50.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                    3);
            /* bind to Service */
            bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        /* Register the broadcast receivers */
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio113789.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio113789.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio113789.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the UI right away when the service is already bound; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (playlistExpandable &&
                !Radio113789_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only for a live connection, and both flags are reset so onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cached views are dropped so they are looked up again after restart. Clearing the title
        // view also makes updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not try to show a dialog after the
        // activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Brings each playlist item's cache state into line with storage and the player state, off the
     * main thread, and returns whether anything changed. The radio field must be set before
     * execute, since doInBackground reads every member through it. onPostExecute redraws the list
     * when changed is true.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113789 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null &&
                    radio.audioCacheService != null) {
                int i, count;
                String itemFileName;
                // Both checks are read once per run and apply to every item in the loop.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    // When this playlist is not the one playing, a placeholder empty item stands
                    // in for the current item.
                    boolean isActive =
                            radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = isActive ?
                            radio.audioService.getCurrentItem() : AudioItem.empty();
                    count = radio.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        itemFileName = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (radio.audioCacheService.hasItem(itemFileName)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(itemFileName);
                            if (cacheItem.pinned) {
                                // The downloaded flag is kept only when storage is mounted and
                                // the cached file is still present. In any other case the flag is
                                // cleared.
                                if (!(storageAvailable && radio.cacheFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setItemFlag(itemFileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && radio.cacheFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(itemFileName, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(itemFileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState appState = cacheItem.state;
                            // Queued, downloadable, non-stream items start downloading when the
                            // network allows it. If not, an item still marked PLAYING or STREAMING
                            // that is not the active current track is set to STOPPED.
                            if (downloadAllowed && appState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    radio.audioCacheService.download(item.uri);
                            } else {
                                if (appState == CacheItem.CacheState.PLAYING ||
                                        appState == CacheItem.CacheState.STREAMING) {
                                    if (!isActive || !isCurrent) {
                                        radio.audioCacheService.setItemStatus(itemFileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The active current track takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (isActive && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    /* streaming the current item */
                                    radio.audioCacheService.setItemStatus(
                                            itemFileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    /* playing a cached item */
                                    radio.audioCacheService.setItemStatus(
                                            itemFileName, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(
                                        itemFileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only pinned flags and downloaded states are
                    // checked. Each continue skips the changed flag, because nothing was updated
                    // for that item.
                    count = radio.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        itemFileName = item.uri;
                        if (radio.audioCacheService.hasItem(itemFileName)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(itemFileName);
                            if (cacheItem.pinned) {
                                if (storageAvailable && radio.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                } else {
                                    radio.audioCacheService.setItemFlag(itemFileName, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && radio.cacheFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(itemFileName, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(itemFileName, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here, and the list is redrawn only
            // when the task was not cancelled and something changed.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (radio.trackList != null) {
                    RecyclerView.Adapter adapter = radio.trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
