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

public class Audio397604 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * One checker shared by all instances of this activity; isParentReachable asks it, with the
     * key "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Theme index resolved in onCreate through ColorHelper, where -1 means not resolved yet; both
     * share actions pass it to ColorHelper.getAppName to build their fallback text.
     */
    int themeIndex = -1;

    /**
     * Sound-type code (RINGTONE, NOTIFICATION or ALARM_PERMISSION_CODE, 1 to 3) of a request that
     * is waiting on a permission step, or -1 when none is pending. The same value is handed to
     * requestPermissions as its request code, which is how onRequestPermissionsResult learns which
     * sound type was asked for.
     */
    private int permissionRequestType = -1;

    /**
     * Playlist row of the track waiting on that permission step, or -1. onActivityResult only
     * resumes the request when both this and the type are set, and the permission handlers reset
     * both once a request ends.
     */
    private int permissionRequestItem = -1;

    /**
     * Local receivers: each one is created and registered in onStart only while its field is null,
     * and unregistered and nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; all four receivers register with it, so they only hear broadcasts sent
     * through the same in-process manager, not system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playback service taken from the binder in onServiceConnected and cleared in onDestroy. It is
     * null before the first connection, so the methods below test it before each use.
     */
    private AudioService audioService;

    /**
     * Cache service from cacheConnection, null until connected. The download and delete actions
     * fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds only when
     * it is false, which keeps binds and unbinds paired.
     */
    private boolean cacheBound;

    /**
     * The playlist this screen shows. When the playback service already holds a playlist that
     * isSameAs this one, onServiceConnected replaces this reference with the service's object, so
     * both share one current index and one state.
     */
    private Playlist playlist;

    private PlayerType streamType = PlayerType.STREAM;

    private TextView trackTitleView;

    /**
     * Background pass that brings cache entries in line with the disk and the player; a new one
     * starts on each cache-service connection and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility the blinker applies on its next tick. It starts false, so the first tick after
     * the blinker starts hides the elapsed time and the second shows it again.
     */
    private boolean timeVisible = false;

    /**
     * Text most recently passed to setTrackTitle, saved across recreation. Several handlers
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info description. It is saved in instance state and
     * applied after layout when the dialog is prepared; every new track-info result resets it to
     * 0.
     */
    int trackInfoScrollY;

    /**
     * Track-info fields shown by the dialog. They survive recreation through instance state so the
     * dialog can be refilled; a null or empty value hides its section, except the title, which
     * falls back to track_has_no_title.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose details are being fetched while the wait dialog is up. It is saved as a
     * Parcelable, and it is nulled when the fetch completes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running details fetch; it is cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while the track-info dialog should be showing; onPrepareDialog only fills the dialog
     * when it is set, and the OK button or cancelling clears it.
     */
    boolean showingTrackInfo;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Set by the stream-info error callback for codes -3 and -1, and compared with an item's uri
     * by isHtmlChanged to skip a repeat stream request. It is volatile, so a write made on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * When true, the next service connection or list refresh starts track 0 if the service is
     * stopped, or paused on a different playlist; both paths clear it after acting.
     */
    private boolean needsListRefresh;

    /**
     * Row from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of onServiceConnected and refreshList first has both a playlist and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    private MetadataLoader metadataLoader;

    /**
     * Cached controls. seekBar and trackTitleView are dropped in onStop and looked up again on
     * demand, and refreshPlaybackUi re-finds the seek bar on every call.
     */
    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Binding callbacks for the playback service. onServiceConnected reconciles this screen's
     * playlist with the service's and may start the auto-play track, so its outcome depends on
     * whether onCreate or a manager broadcast has set playlist by then.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; serviceRef.get() yields the service
            // instance that every later call goes through.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Redrawn before the playlist reconciliation below, so isActivePlaylist here compares
            // against whatever playlist the service holds at this moment.
            refreshPlaybackUi();

            // A service paused on this playlist makes the elapsed time blink, as the Paused
            // broadcast would, because receivers are unregistered between onStop and onStart and
            // that broadcast may have gone unheard.
            if (audioService != null && isActivePlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Three cases: the service holds a non-empty playlist that isSameAs ours, so ours is
            // replaced by the service's object and the adapter shown it; it holds a different
            // non-empty playlist, which is left alone; or it holds none or an empty one, so it is
            // given ours. Auto-play is switched off in the adopting cases so the hand-over itself
            // does not start playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Starting a track is allowed only when the service is stopped, or paused on
                // another playlist; a pause on this same playlist is kept. Example: the service is
                // paused on another screen's list and autoPlayTrack is 3, so track 3 of this list
                // is played.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // The auto-play row wins over needsListRefresh and clears it too, so track 0 is
                // not started on top of the requested track.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsListRefresh = false;
                } else if (needsListRefresh) {
                    if (canAutoPlay) playTrack(0);
                    needsListRefresh = false;
                }
            }

            // Indicators are redrawn after the playlist may have been replaced, since
            // getShuffleMode and getRepeatMode fall back to its fields.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service: on connect it chooses the cache file and starts a
     * CacheSyncTask; on disconnect it drops the flag and the metadata loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and the activity's own file is passed to
            // mergeAndDelete afterwards; the sync task is started only after both calls have
            // returned.
            String cacheName = "audio_cache.dat";
            cacheService.selectFile(cacheName);
            cacheService.mergeAndDelete("Audio397604_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads everything through this field, so it has to be set before execute.
            cacheSyncTask.activity = Audio397604.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Blinks the elapsed-time label while playback is paused: each tick flips its visibility. It
     * is started on pause and stopped by resetCurrentTimeVisibility, which leaves the label
     * visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                        currentTimeView.setVisibility(visibility);
                        timeVisible = !timeVisible;
                    }
                }
            });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread through seekBar.postDelayed, and does nothing once onStop has
            // nulled the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentProgress = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, but the label shows 0:00
                    // rather than a formatted -1.
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormatter.format(currentProgress));
                    } else {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing makes the loop end by itself after a pause or
                    // stop; refreshPlaybackUi starts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Display rotation captured in onCreate, -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the analytics event name, audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio397604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Uses the shared checker with the key material to decide whether the parent activity can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio397604.parentChecker.isReachable(this, "material");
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
     * Resolves the repeat mode: the saved preference first, then the playlist, then the service,
     * then OFF. Because getSavedRepeatMode returns OFF when nothing has been stored, the later
     * fallbacks only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the indicator and
     * the preference file, then shows the message when it is non-empty. The repeat button passes a
     * message, the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The constant's name is stored and read back with valueOf, so renaming a constant
                // makes an old stored value throw IllegalArgumentException in getSavedRepeatMode;
                // commit writes synchronously on this thread.
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same resolution order as getRepeatMode: saved preference, playlist, service, then
     * SEQUENTIAL, with the fallbacks reached only when getPrefs returns null.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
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
     * Sets the playback order on this playlist and on the service's playlist, reshuffling when the
     * order becomes SHUFFLE, then updates the indicator, stores the choice and shows the message.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {

        if (playlist != null){
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is shuffled separately only when its order now differs from ours.
        // When the service holds the very object adopted in onServiceConnected, the shuffle above
        // already changed it, hasSameOrder is true, and it is not shuffled a second time.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;

            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                boolean shuffleList;
                if (playlist != null) {
                    shuffleList = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shuffleList = true;
                }

                if (shuffleList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playbackOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, playbackOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Called with the colour taken from the toolbar artwork; -1 means no vibrant swatch, so the
     * controls bar keeps its background and only the theme pass below runs with the adjusted
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int adjustedToolbarColor) {

        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(adjustedToolbarColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Colours the control bar. A hint of -1 takes the text colour of the toolbar theme; any other
     * hint becomes the active colour. Play, pause, previous, next, title and both time labels get
     * the active colour, while shuffle and repeat get the accent colour, which serves as the
     * inactive colour when those modes are off.
     */
    private void applyToolbarTheme(int toolbarColorHint) {

        if (toolbarColorHint == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColorHint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = toolbarColorHint;
            }
        } else {
            activeColor = toolbarColorHint;
        }

        // Without a toolbar theme the inactive colour equals the active one, so the shuffle and
        // repeat tints match in both states.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Undoes onStart: receivers unregistered, services unbound, sync task cancelled. The playlist
     * of an expandable list is saved before the audio service is unbound, unless the manager
     * reports a save already in progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable && !Audio397604_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is cleared with the unbind so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views dropped here are looked up again by the lazy setters after the next start, and the
        // refresh spinner is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * True from a bind request until onStop, so onStart does not issue a second bindService while
     * the first one is still connecting; serviceBound covers the connected state.
     */
    private boolean bindPending = false;

    private boolean serviceBound = false;

    /**
     * Binds both services, registers the four receivers and redraws the controls. Each step is
     * guarded by its field, so a repeated start does no double work. Binding completes
     * asynchronously, so on a fresh bind the refresh here runs before onServiceConnected and shows
     * the no-track state until that callback refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to the cache service, and listen for its download messages
        if (!cacheBound) {
            bindService(new Intent("com.LorbeTix.MusicSince50.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }

        // The player type preference is reread on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent audioIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent with the bind, the same value this class writes to
            // audioService.playerType wherever it hands over a playlist.
            audioIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter playerReceiverFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            playerReceiverFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerReceiverFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            playerReceiverFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            playerReceiverFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            playerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerReceiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistReceiver == null) {
            // Results of the playlist manager: loaded, not loaded, saved, expanded and error, all
            // handled by PlaylistManagerReceiver.
            IntentFilter expanderFilter = new IntentFilter("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expanderFilter.addAction("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expanderFilter.addAction("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expanderFilter.addAction("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expanderFilter.addAction("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.ERROR");
            expanderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, expanderFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Storage must be mounted both for setting a sound and for the cache sync to keep a cached
     * file's entry.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 changing system sounds needs the user-granted write-settings permission; earlier
     * versions have no such check, so the answer is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device without telephony reports PHONE_TYPE_NONE and gets false, which hides the ringtone
     * entry and refuses ringtone requests. A missing TelephonyManager is treated as capable.
     */
    private boolean isCellularCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refresh action item, captured in onCreateOptionsMenu only when the refresh action is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu then starts
     * it, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action belongs in the menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Expands the refresh item as a progress view. With no menu item yet it only records the
     * request: refreshSpinning becomes true, and onCreateOptionsMenu calls back here once the item
     * exists, which then sets it false.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = refreshMenuItem == null;
    }

    /**
     * Collapses the spinner and clears any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * True when Playlist.isExpandable reports the track arrays as expandable; the playlist then
     * comes from the manager service, is saved on stop, and a refresh action is offered.
     */
    private boolean playlistExpandable;

    /**
     * Keys for the instance-state Bundle written by onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String LAST_BAD_7HTML = "LastBad7Html";

    private static final String TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String EXPAND_PLAYLIST = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Saves the track-info and refresh state. The scroll offset is read from the live dialog only
     * while it is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The pending-spinner flag is stored so the recreated activity restarts the spinner from
        // onCreateOptionsMenu.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);

        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(EXPAND_PLAYLIST, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's saved status
     * decides the next step: EXPANDED expands again, SAVED reloads the file with a maximum age of
     * 86400000 ms, which is 24 × 60 × 60 × 1000, one day; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio397604_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels any details fetch before the activity goes and drops the pending item and the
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted, the
     * remembered request continues into setItemAsSound with the same type and row; otherwise the
     * pending request is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestItem != -1) {
                    setItemAsSound(permissionRequestType, permissionRequestItem);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the fetch callbacks use it for dialog and toast work.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Inflates the controls, wires their clicks, sets up the list, restores saved state, then
     * obtains the playlist: built directly from resources, or requested from the manager service
     * when it is expandable. A playlist request already running in the manager is not restarted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio397604_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id,
        // and a null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view has to exist in audio_main; it is used without a null check here and
        // in several handlers below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ColorHelper.getThemeIndex(this);
        }

        // True when the saved state had the track-info dialog open or a details fetch pending;
        // such a restore loads the playlist with a maximum age of 0 instead of one day.
        boolean instanceStateRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            instanceStateRestored = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                instanceStateRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(EXPAND_PLAYLIST);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so a rotation does not play the
            // track again.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsListRefresh = false;
        // While the manager is not loading, an expandable playlist is requested from it; otherwise
        // the playlist is built from the file, title, description and type arrays, tagged with
        // this class name as id and with the saved modes, and shown at once.
        if (!Audio397604_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio397604_track_types, R.array.Audio397604_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !instanceStateRestored
                        ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio397604/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio397604_track_files,
                        R.array.Audio397604_track_titles,
                        R.array.Audio397604_track_descriptions,
                        R.array.Audio397604_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playbackOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy: on a fresh start the expandable flags are computed here, on a
            // restore the saved flags are kept, and the spinner resumes if the manager is
            // expanding. The manager's broadcast then delivers the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio397604_track_types, R.array.Audio397604_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio397604_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it to
     * Audio397604_playlist.json afterwards. A seed playlist with the name, id and current modes
     * travels through the manager's static slot rather than the intent, and the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio397604_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio397604/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio397604_PlaylistManager.setLoadedPlaylist(builder.build());
        expanderIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio397604_track_files);
        expanderIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio397604_track_titles);
        expanderIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio397604_track_descriptions);
        expanderIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio397604_track_types);
        expanderIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Audio397604_playlist.json");
        expanderIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent expanderIntent = new Intent("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.action.LOAD",
                null, this, Audio397604_PlaylistManager.class);
        expanderIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Audio397604_playlist.json");
        expanderIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(expanderIntent);
    }

    /**
     * Shows the playlist, creating the adapter once and afterwards only swapping its playlist,
     * then restores the scroll position. With a connected service it applies the same auto-play
     * rules as onServiceConnected: the auto-play row first, otherwise track 0 only when
     * needsListRefresh is set.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio397604));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start, and needsListRefresh stays
                // false.
                if (!needsListRefresh) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            needsListRefresh = false;
        }
    }

    /**
     * Stored in the activity's own preference file, not in the named file used by getPrefs.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    private int toolbarColor;

    /**
     * Scrolls to the saved first row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION, for example for an empty list or when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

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
     * True only when the service is connected and holds a playlist that isSameAs this screen's;
     * player broadcasts, seeking and the prev/next buttons act through the service only then.
     */
    private boolean isActivePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Named preference file that keeps the shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Returns null only when there are no preferences; otherwise the stored name, or SEQUENTIAL
     * when nothing was stored. An unknown stored name makes valueOf throw.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString(
                PLAYLIST_MODE_PREF, Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the drawable already
     * set and tints it with the active colour.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            int colorHint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorHint = inactiveColor;
                    break;
                case SHUFFLE:
                    colorHint = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(colorHint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            int colorHint;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorHint = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorHint = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorHint = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(colorHint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Share is forced into the toolbar when enabled and removed otherwise; refresh stays only for
     * expandable playlists, and its item is kept so a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOptionFlag) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes: any order other than SEQUENTIAL
     * checks shuffle on, and the repeat entry starts from off before the switch picks the match.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Null or empty messages are ignored.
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
     * Looks the label up on first use and keeps it; nothing is shown when the layout has no such
     * view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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

    /**
     * statusText is recorded even when the view is missing, so the title can be restored from
     * instance state.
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
     * Zeroes the seek bar and the elapsed-time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws the controls from the service. When the service plays this playlist the seek bar is
     * enabled, sized to the duration and set to the position, the times are formatted, and the
     * update loop starts if playing. Otherwise everything resets to the no-track state and the
     * rows are redrawn.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced from the service when there is no view yet, no
                    // text, or the no_track placeholder, so an error message or a cleared title
                    // stays.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentProgress = audioService.getPosition();
                    String currentTime;
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        currentTime = TimeFormatter.format(currentProgress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each refresh. Only user drags seek, and only
                // while this playlist is the service's; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isActivePlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The service is missing or playing another list: controls are disabled and the
                // rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetCurrentTimeVisibility();

                final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null) {
                    theAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When both buttons exist, exactly one of them is visible. Pause shows only when playing and
     * the service is on this playlist; example: while another screen's list plays, this screen
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean paused = !isPlaying || !isActivePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinking and makes the time label visible; nothing happens until the label has
     * been looked up.
     */
    private void resetCurrentTimeVisibility() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or empty file name, or a missing cache service, counts as no file.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Sound-type codes 1 to 3, used as permission request codes and, with the same numbers, as the
     * context-menu groups for ringtone, notification and alarm.
     */
    private static final int RINGTONE_PERMISSION_CODE = 1;

    private static final int NOTIFICATION_PERMISSION_CODE = 2;

    private static final int ALARM_PERMISSION_CODE = 3;

    /**
     * Switches for the context-menu entries; showShareOptionFlag governs the toolbar share action
     * instead.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    private boolean showShareOptionFlag = true;

    /**
     * Label for a RingtoneManager type used in messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Checks each precondition in turn, with a long toast and an early return on failure: mounted
     * storage, a playlist, a valid row, not a live stream, and telephony for ringtones. It then
     * hands the item, the playlist folder and the type to SetRingtoneService, whose result comes
     * back as a broadcast.
     */
    private void applyItemSound(int index, int alarmSoundType) {

        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(alarmSoundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeLabel(alarmSoundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isCellularCapable() && alarmSoundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", audioItem);
        i.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", alarmSoundType);
        startService(i);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissing with back or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Records the request, then needs storage write permission. If it is missing, it either
     * explains first or asks directly, with the sound code as request code, and returns;
     * onRequestPermissionsResult continues. If granted, it maps the code to a RingtoneManager
     * type, for example 2 to TYPE_NOTIFICATION, applies it and clears the pending request.
     */
    private void setItemAsSound(int soundType, int index) {
        permissionRequestType = soundType;
        permissionRequestItem = index;

        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio397604.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestItem = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestType = -1;
                                permissionRequestItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }

            return;
        }

        switch (soundType) {
            case RINGTONE_PERMISSION_CODE:
                applyItemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_CODE:
                applyItemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_CODE:
                applyItemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestType = -1;
        permissionRequestItem = -1;
    }

    /**
     * Explains the need and opens the system write-settings screen for this package;
     * onActivityResult resumes with the remembered type and row. Declining or cancelling clears
     * them.
     */
    private void requestWriteSettings(int soundType, int index) {
        permissionRequestType = soundType;
        permissionRequestItem = index;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestItem = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        permissionRequestItem = -1;
                    }
                });
    }

    /**
     * A grant for codes 1 to 3 applies the remembered row with the matching type; a denial, or an
     * empty grantResults array as the platform passes when the request is interrupted, does
     * nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyItemSound(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyItemSound(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyItemSound(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, so a later dialog cannot act on an old row.
        permissionRequestType = -1;
        permissionRequestItem = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed-dialog ids for showDialog; onCreateDialog hands any other id to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Creates the legacy managed dialogs; the framework keeps each one until removeDialog and
     * calls onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate wait dialog. Cancelling it stops the fetch and removes the dialog, so
            // a later showDialog creates and prepares a fresh one.
            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null){
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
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
     * For track info, fills each section from the fields and hides sections without a value. For
     * the wait dialog, starts the fetch that fits the item: stream statistics for live streams,
     * asset metadata for bundled files, a network fetch otherwise. Each successful path ends by
     * opening the track-info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // Example: an empty trackInfoTitle shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(title);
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

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the description's text is laid out.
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
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream is queried only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            pendingTrackInfoItem = item;
                            RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Codes -3 and -1 store the html, which isHtmlChanged compares
                                    // with the uri on the next request; every error still opens
                                    // the dialog with empty metadata.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // The callback clears the fetch state, removes the wait dialog and fills
                        // the fields from the item and the info before showing track info.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                trackInfoTitle = item.title;
                                // A null info still opens the dialog, with artist, album and year
                                // empty instead of left at earlier values.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened relative to the playlist folder; example: folder audio
                        // and uri a.mp3 give audio/a.mp3.
                        if (item.isAsset()) {
                            final AssetInfoTask assetAudioInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetAudioInfoTask;
                            try {
                                String path = item.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    path = dir + "/" + path;
                                }
                                // openFd throws IOException for a missing asset, handled below.
                                assetAudioInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Dialog removal and the toast are posted, so they run after this
                                // prepare call returns.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                            showToast(item.uri + "\n" + getString(R.string.track_might_not_exist));
                                        }
                                    });
                                }
                            }
                        } else {
                            FetchTrackInfoTask fetchTrackInfoTask = new FetchTrackInfoTask(callback);
                            trackInfoTask = fetchTrackInfoTask;
                            fetchTrackInfoTask.execute(item.uri);
                        }
                    }
                    return;
                }

                // No pending item: a toast explains, and the wait dialog is removed in the same
                // posted runnable.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final CharSequence message = getString(R.string.could_not_find_item_for_track_info);
                            Toast.makeText(Audio397604.this, message, Toast.LENGTH_LONG).show();
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    });
                }

                break;

            default:
                return;
        }
    }

    /**
     * True when the uri differs from the last failing value; a null uri gives false, so no request
     * is made for it.
     */
    private boolean isHtmlChanged(String mediaUrl) {
        if (mediaUrl != null) {
            return !mediaUrl.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Receives the ringtone service's success and error actions registered in onStart; both are
     * matched with no further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isActivePlaylist()) {
                return;
            }

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        resetCurrentTimeVisibility();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        resetCurrentTimeVisibility();

                        // Stopped clears the title to an empty string unless it shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes everything, which also restarts the seek update loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeVisibility();

                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state broadcast so the current track's row reflects
                // the new state.
                final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null) {
                    theAdapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track placeholder. When the service is stopped and
                // the title is not the placeholder, the title is cleared instead; example: after
                // Stopped emptied the title, a late text is replaced with an empty one.
                String nowPlayingText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                final String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download moved on: the rows show each track's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes the manager's results. A loaded or expanded playlist is read from the manager's static
     * slot, given the current modes, synced with the service and shown; not loaded falls back to
     * expanding; an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before playlist is replaced: true when the service is connected and
                // holds no playlist or one that isSameAs the old playlist. Example: with the
                // service playing another screen's list it is false, and the service keeps that
                // list.
                boolean playingThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThisPlaylist = false;
                }
                // Modes are resolved before the swap so the loaded playlist takes the saved
                // choices instead of its own values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                final Playlist loadedPlaylist = Audio397604_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isActivePlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file: build the playlist from the resources instead.
                expandPlaylist();

            } else if ("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED without the save, since expandPlaylist already
                // asked the manager to save after expanding; the spinner stops either way.
                boolean playingThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                final Playlist expandedPlaylist = Audio397604_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING is acted on, by
                // stopping the spinner.
                String strValue = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (strValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that does not match the current one but isSameAs the
        // new one, the service's current track is located in the new one: by the service's own
        // index if it still points at the current item, else by item, then by uri. A different
        // list makes it return without touching the service. Otherwise the service's state is
        // copied and the new playlist handed to it.
        if (audioService != null && newPlaylist != null) {

            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {

                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    // Example: the service's index 4 no longer holds its current item, so the item
                    // is searched for, and if only its uri is found, at row 7, row 7 becomes
                    // current.
                    if (serviceTrackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Asks the manager to save, handing it the playlist through the static slot.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.action.SAVE", null,
                this, Audio397604_PlaylistManager.class);
        saveIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Audio397604_playlist.json");
        Audio397604_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Marks the row current, then, with a connected service and an adapter item at that row, gives
     * the service this playlist and sends a play intent with the index. Without a binding the same
     * intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        final Playlist currentList = playlist;
        if (currentList != null) {
            currentList.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Negative positions are ignored; any other click plays that row.
     */
    @Override
    public void onItemClick(final int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row, which onContextItemSelected reads
     * back as the index. Example: ringtone on row 5 is group 1, id 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its switch and a telephony-capable device.
            if (showRingtoneOption && isCellularCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Downloads for offline: 12 get, 11 get and play, 13 cancel, 19 remove.
            AudioItem downloadable = playlist.getItem(position);
            if (downloadable != null && downloadable.isDownloadable() && !downloadable.type.isLiveStream()) {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
            }
        }
    }

    /**
     * Builds the title plus the present parts of artist, album and year in parentheses, then the
     * uri for remote items; without a title, the uri alone; the result is placed in the
     * listening_to string. Example: title Song, artist A and year 1999 give Song (A, 1999).
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String trackTitle = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                nowPlayingText = trackTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Play restarts the service on this playlist at its current index, or 0 without a playlist.
     * Prev and next go to the service when it plays this list; otherwise they only move the list's
     * own index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isActivePlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null) {
                    theAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isActivePlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null) {
                    theAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * Mode entries leave itemSelected false so the superclass also sees them; repeat entries do
     * nothing without a playlist. Share uses the service's now-playing text and stream uri while
     * it is active, otherwise the current item's text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;
        Playlist.RepeatMode repeatMode = null;
        Playlist.PlaybackOrder shuffleMode = null;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                itemSelected = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                itemSelected = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.share:
                String nowTitle = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.isRemote()) {
                        if (nowTitle.length() > 0) {
                            nowTitle += " ";
                        }
                        nowTitle += nowItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1){
                        nowTitle = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Fallback share text built from the app name when no track text was found.
                String sharedText = nowTitle.length() == 0
                        ? getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex))
                        : nowTitle;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                itemSelected = false;
        }

        return itemSelected || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu and the group picks the action.
     * Sound entries first check write-settings access and go through requestWriteSettings when it
     * is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int index = itemId;

            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setItemAsSound(RINGTONE_PERMISSION_CODE, index);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_CODE, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setItemAsSound(NOTIFICATION_PERMISSION_CODE, index);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_CODE, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setItemAsSound(ALARM_PERMISSION_CODE, index);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_CODE, index);
                        }
                    }
                    break;

                case 4:
                    if (!showShareOption) {
                        break;
                    }

                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }

                    break;

                // Download and play: builds a play intent for the audio service carrying the row,
                // player type, playlist id, manager prefix, title and a pending intent that loads
                // the saved playlist, and hands it as a PendingIntent to the cache download with
                // autoplay set.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // since pending intents that differ only in extras would otherwise
                            // count as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist playlist1 = playlist;
                            String trackTitle = audioItem.title;

                            Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                            if (playlist1 != null) {
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", playlist1.id);
                            }
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio397604_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", trackTitle);
                            }

                            Intent playlistLoadIntent =
                                    Audio397604_PlaylistManager.createLoadIntent(this, "Audio397604_playlist.json");
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", autoplayIntent);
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
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service downloads directly; otherwise the download is
                            // requested by starting the service with the uri.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;

                case 13:
                    // Cancelling needs the bound cache service.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop only act on the row the service is currently playing from
                    // this list.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }

                    break;

                case 18:
                    // For the current row, seeks to the start and resets the cached size to 0; for
                    // other rows only resets the size. Rows redraw when anything changed.
                    if (audioService != null && playlist != null) {
                        boolean refreshTrackDisplay = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            refreshTrackDisplay = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            refreshTrackDisplay = true;
                        }
                        if (refreshTrackDisplay) {
                            final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                            if (theAdapter != null) {
                                theAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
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

    /**
     * Clears the fetch state at once, then on the UI thread removes the wait dialog and fills the
     * fields: with metadata, the title gains the song line and the statistics text lists status,
     * listeners, peak, maximum and bitrate; artist, album and year are emptied.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                    String title;
                    String shoutcast;

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title Radio and song Tune give Radio, a blank line, then
                        // Tune.
                        title = metadata.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + metadata.getSongTitle()
                                : item.title;

                        // A non-zero status reads as online, zero as offline.
                        shoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set before execute; the background pass reads all state through it.
         */
        Audio397604 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage state and download permission are read once per pass.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service plays this playlist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged entry whose file is gone or whose storage is unmounted
                                // loses its flag; an unflagged DOWNLOADED entry gets the flag if
                                // its file exists and falls back to NONE if not.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED downloadable, non-stream entry restarts its download
                                // when downloads are allowed; a PLAYING or STREAMING entry that is
                                // no longer the current track becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other player state
                            // leaves its entry as is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass changed something and was not cancelled.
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
