/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while keeping its own Playlist in step with the service's. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Radio113808_PlaylistManager, which answers by local broadcast and hands the Playlist over
 * through its static setLoadedPlaylist/getLoadedPlaylist pair. onCreate builds or requests the
 * playlist, onStart binds the service and registers receivers, the service connection reconciles
 * playlists and runs pending auto-play, and onStop saves, unbinds and unregisters.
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
 * Serves as the click listener for its own control buttons and as both item-click and context-menu
 * listener of the PlaylistAdapter it creates in refreshPlaylistAdapter, so all list and button
 * input ends up in methods of this class.
 */
public class Radio113808 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /* Settings */

  private boolean i_am_active;
  protected RecyclerView i_recyclerView;  /* recycler view listing radio stations */
  protected LinearLayoutManager i_layoutManager;
  /**
   * -1 means not yet read; onCreate fills it from ColorHelper.getThemeIndex, and the share actions
   * pass it to ColorHelper.getAppName when they need fallback text.
   */
  int stationIndex = -1;

  /* State */

  private static boolean initialized = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable
   * delegates to it.
   */
  private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

  /* Services */

  private AudioService audioService;
  /**
   * Stays null until cacheConnection connects; several context-menu actions check it and, when it
   * is null, send an equivalent intent to AudioCacheService with startService instead of calling
   * it directly.
   */
  private AudioCacheService audioCacheService;
  /**
   * Local broadcasts only: the three receivers are registered on it in onStart and unregistered in
   * onStop, so messages arriving while the activity is stopped are not seen here.
   */
  private LocalBroadcastManager broadcastManager;

  /* AudioService */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to ServiceBinder and the service is read from its serviceRef; the steps
      // below still test audioService for null before using it.
      Radio113808.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      // serviceBound is set before updatePlaybackUi so that later playTrack calls see the service
      // as bound and refresh the UI instead of binding again.
      Radio113808.this.serviceBound = true;
      Radio113808.this.updatePlaybackUi();

      // When the service is paused on this activity's playlist, the blink timer is stopped, the
      // same thing the Paused state broadcast does, so a rebind shows the same time display the
      // broadcast would have left.
      if ((Radio113808.this.audioService != null) && Radio113808.this.isPlayingPlaylist()
          && (Radio113808.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
          if (Radio113808.this.blinkTimer != null) {
            Radio113808.this.blinkTimer.stop();
          }
      }

      /*
       * Service created or rebound - update service with new playlist if
       * playlist is ready and not loaded
       */
      if ((Radio113808.this.playlist != null) && (Radio113808.this.audioService != null)) {
        Playlist currentPlaylist = Radio113808.this.audioService.getPlaylist();
        if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
          // isSameAs identifies the same playlist even when the objects differ; the activity then
          // adopts the service's instance so that the current index and state the service advances
          // are what the adapter shows.
          if (Radio113808.this.playlist.isSameAs(currentPlaylist)) {
            /* the service may be playing a copy of our playlist */
            Radio113808.this.playlist = currentPlaylist;
            // Player type 3 and autoplay off are set every time this activity hands its playlist
            // to the service, here and in every other hand-over.
            Radio113808.this.audioService.playerType = 3;
            Radio113808.this.audioService.setAutoPlay(false);
            // The adapter is created in refreshPlaylistAdapter; it is null when the playlist has
            // not yet been shown, in which case only the field is switched.
            PlaylistAdapter adapter = (PlaylistAdapter) Radio113808.this.i_recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        } else {
          /* Nothing loaded - load our playlist */
          Radio113808.this.audioService.setPlaylist(Radio113808.this.playlist);
          // Reached when the service holds no playlist or an empty one, so the service gets this
          // activity's playlist without any index reconciliation.
          Radio113808.this.audioService.playerType = 3;
          Radio113808.this.audioService.setAutoPlay(false);
        }

        /* If a track has been specified to play immediately, play that now */
        boolean canAutoPlay = Radio113808.this.audioService.isStopped() || (Radio113808.this.audioService.isPaused() && !Radio113808.this.playlist.isSameAs(Radio113808.this.audioService.getPlaylist()));
        // An explicit track from the AutoPlayTrack intent extra wins over the generic pending
        // flag. Playback starts only if the service is stopped, or paused on a different playlist,
        // so a track the user paused here is not restarted. Both flags are cleared whether or not
        // playback started, so auto-play is tried once; refreshPlaylistAdapter performs the same
        // check, and whichever of the two runs first with both playlist and service present
        // consumes it. Example: autoPlayTrack 2 and a stopped service give playTrack(2), then
        // autoPlayTrack -1.
        if (Radio113808.this.autoPlayTrack >= 0) {
          if (canAutoPlay) Radio113808.this.playTrack(Radio113808.this.autoPlayTrack);
          Radio113808.this.autoPlayTrack = -1;
          Radio113808.this.autoPlayPending = false;
        } else if (Radio113808.this.autoPlayPending) {
          // Without an explicit track, the first track (index 0) is played.
          if (canAutoPlay) Radio113808.this.playTrack(0);
          Radio113808.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its last reference, and code that uses
      // it checks the field for null rather than serviceBound.
      Radio113808.this.serviceBound = false;
    }
  };

  /* CacheService */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Same binder pattern as the audio connection; cacheBound records that the cache service can
      // be called directly.
      Radio113808.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Radio113808.this.cacheBound = true;
      // Each time the cache service connects, the shared cache file is selected before the
      // activity-specific cache file is handed to mergeAndDelete.
      Radio113808.this.audioCacheService.selectFile("audio_cache.dat");
      Radio113808.this.audioCacheService.mergeAndDelete("Radio113808_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Radio113808.this.cacheBound = false;
      // The metadata loader reference is dropped together with the cache binding.
      Radio113808.this.metadataTask = null;
    }
  };

  /* State variables */

  private int displayRotation = -1;           /* display rotation (-1 = not yet set) */
  /**
   * True only on a fresh start that was not opened from a notification; it is consumed by the
   * audio connection callback or by refreshPlaylistAdapter, whichever runs first with a playlist
   * and a service.
   */
  private boolean autoPlayPending;
  /**
   * -1 means no track was requested; a value of zero or more is played once and then reset to -1.
   */
  private int autoPlayTrack = -1;     /* track number to auto-play */
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType sourceMode = PlayerType.STREAM;
  /**
   * Flipped by the blink timer on every tick, so the time text alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created once by showToast and reused, so a new message replaces the text of the one on screen
   * instead of queuing another toast.
   */
  private Toast toast = null;
  private AudioServiceReceiver audioServiceReceiver;      /* from AudioService */
  private SetRingtoneReceiver setRingtoneReceiver;      /* from SetRingtoneService */
  private PlaylistManagerReceiver playlistManagerReceiver;  /* from PlaylistManager */
  /**
   * Set and cleared only by cacheConnection.
   */
  private boolean cacheBound;             /* AudioCacheService bound? */
  private boolean serviceBound = false;   /* service bound? */
  /**
   * onStart binds only when both this flag and serviceBound are false, which keeps a second
   * bindService from being issued while the first is pending; onStop resets it only when the
   * service was bound.
   */
  private boolean bindingInProgress = false; /* called bindService but not serviceBound yet? */
  /**
   * Decides whether onCreate loads and expands through the playlist manager or builds the playlist
   * directly; it is saved in instance state and checked again in onStop and onRestart.
   */
  private boolean playlistExpandable;          /* playlist is expandable */
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Last toolbar colour received by onToolbarSwatchReady, applied to the controls background.
   */
  private int controlsBackgroundColor;

  /* SeekBars and TextView */

  private TextView timeCurrentText;                  /* current time text */
  /**
   * Cached view; onStop and playTrack set it to null, and because updatePlaybackUi only writes the
   * now-playing title while this is null, clearing it in playTrack makes the next update show the
   * new track's title.
   */
  private TextView trackTitleText;                  /* track title */
  /**
   * May be null when the layout has no R.id.seekbar; every use has a branch that updates only the
   * time text in that case.
   */
  private SeekBar seekBar;                     /* progress bar */
  /**
   * Holds the sound choice from the context menu (1 ringtone, 2 notification, 3 alarm) and doubles
   * as the storage permission request code; -1 means nothing is pending.
   */
  private int pendingPermissionCode = -1;  /* for permission check before accessing File system */
  /**
   * Despite its name, holds the context-menu item id, which is the playlist index of the track to
   * turn into a sound; reset to -1 together with the code after each outcome.
   */
  private int pendingPermissionType = -1;

  /* ActionBar */

  private boolean startProgressWhenActionReady;                      /* setting progress in action bar? */
  /**
   * Starting value only; applyToolbarTheme replaces it with the theme's text colour or the colour
   * passed in.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  /**
   * Null until onCreateOptionsMenu runs, and stays null when no refresh action is needed, in which
   * case show and hide only update startProgressWhenActionReady.
   */
  private MenuItem refreshMenuItem;               /* progress item in app bar */
  /**
   * True when the playlist is expandable; it keeps the refresh item in the menu and is saved in
   * instance state.
   */
  private boolean needRefreshAction;                      /* need refresh app bar action? */
  /**
   * These flags gate both the entries added in onCreateItemContextMenu and the handling of those
   * entries in onContextItemSelected, so a disabled action cannot run even if its menu id arrives.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = true;
  private boolean showShareAction = true;

  /* Button */

  private ImageButton playButton;               /* play button */
  private ImageButton pauseButton;               /* pause button */
  private ImageButton stopButton;               /* stop button */

  /* PlaylistViewer */

  private Playlist playlist;

  /* Status */

  private String statusText;

  /* Track Info */

  boolean showingTrackInfo;                      /* track info dialog showing? */
  /**
   * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its text views and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;   /* track info view in dialog */
  /**
   * Saved in instance state and re-applied by onPrepareDialog after a recreation; set back to 0
   * whenever new track info arrives.
   */
  int trackInfoScrollY;         /* current scroll pos of track info view */

  /* Saved state */

  AudioItem pendingTrackInfoItem;
  /**
   * The background task feeding dialog 3; cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared when a result is shown.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile because it is written from the metadata task's onError callback and read on the main
   * thread by isNewHtml; holds the last stream URL whose page gave no usable status.
   */
  volatile String lastBadHtml;
  /**
   * These strings fill the text views of dialog 2; an empty or null value hides that row's
   * heading, line and text.
   */
  String trackInfoTitle;
  String trackInfoShoutcast;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoDescription;
  String trackInfoYear;

  /**
   * Cleared when the cache service disconnects.
   */
  private MetadataLoader metadataTask;

  /* Handler */

  private final Handler handler = new Handler();

  /**
   * Sends the SAVE action to the playlist manager service. The playlist itself does not travel in
   * the intent but through the static setLoadedPlaylist, so it has to be set before startService;
   * the manager replies with PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist() {
    Intent msgIntent = new Intent("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.action.SAVE", null,
        this, Radio113808_PlaylistManager.class);
    msgIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113808_playlist.json");
    Radio113808_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(msgIntent);
  }

  /* Blink Timer */

  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Radio113808.this.timeCurrentText != null) {

        // Shows the text when blinkVisible is true and hides it otherwise, then flips the flag;
        // starting from false, the first tick hides the text and the second shows it.
        Radio113808.this.timeCurrentText.setVisibility(Radio113808.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Radio113808.this.blinkVisible = !Radio113808.this.blinkVisible;
      }
    }
  });

  /* Progress updater */
  /*
   * Determine elapsed time by asking AudioService instead of using a timer,
   * since the AudioService retains the elapsed time.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Radio113808.this.audioService != null) {
        if (Radio113808.this.seekBar != null) {
          // getPosition returns -1 when there is no position; the seek bar still receives that
          // value and the text falls back to "0:00".
          int ms = Radio113808.this.audioService.getPosition();
          if (ms != -1) {
            Radio113808.this.seekBar.setProgress(ms);
            Radio113808.this.setTimeText(TimeFormatter.format(ms));
          } else {
            Radio113808.this.seekBar.setProgress(ms);
            Radio113808.this.setTimeText("0:00");
          }
          /* Update elapsed time again in one second */
          if (Radio113808.this.audioService.isPlaying()) {
            // The runnable reposts itself only while the service reports playing, so the
            // one-second chain ends by itself once playback pauses or stops.
            Radio113808.this.seekBar.postDelayed(Radio113808.this.progressUpdater, 1000L);
          }
        }
        else {
          // Layout without a seek bar: only the time text is refreshed and the repost goes through
          // the time view.
          int ms = Radio113808.this.audioService.getPosition();
          if (ms != -1) {
            Radio113808.this.setTimeText(TimeFormatter.format(ms));
          } else {
            Radio113808.this.setTimeText("0:00");
          }
          /* Update elapsed time again in one second */
          if (Radio113808.this.audioService.isPlaying()) {
            Radio113808.this.timeCurrentText.postDelayed(Radio113808.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /* Broadcast receivers */

  /*
   * The BroadcastReceiver: receives the broadcasts that indicate what the
   * MediaPlayer is up to.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the five actions registered in onStart: STATE_CHANGED, POSITION_CHANGED,
      // NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
      String action = intent.getAction();

      /*
       * For any message that affects UI, verify that the playlist in the
       * message is actually the current playlist.
       */
      if (!Radio113808.this.isPlayingPlaylist()) {
        // Every action is ignored unless the service is playing this activity's playlist, so
        // position, title and error messages from another playlist's playback never reach these
        // views.
        return;
      }

      /* Handle message */

      if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
        intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a null or unknown name, so the STATE extra has to carry the
        // exact name of an AudioService.PlaybackState.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing: show the title the service reports, show the pause button, start the
          // blinking time display and reset progress to 0:00.
          case Preparing:
            if (Radio113808.this.audioService != null) {
              Radio113808.this.setTrackTitle(Radio113808.this.audioService.getNowPlayingText());
            }
            Radio113808.this.updatePlayPauseButtons(true);
            if ((Radio113808.this.blinkTimer != null) && (Radio113808.this.timeCurrentText != null)) {
              Radio113808.this.blinkTimer.start();
              Radio113808.this.timeCurrentText.setVisibility(View.VISIBLE);
            }
            if (Radio113808.this.seekBar != null) {
              Radio113808.this.seekBar.setProgress(0);
            }
            Radio113808.this.setTimeText("0:00");
            break;
          case Playing:
            // Playing: updatePlaybackUi restarts the one-second progress chain and refreshes title
            // and buttons.
            Radio113808.this.updatePlaybackUi();
            Radio113808.this.updatePlayPauseButtons(true);
            if ((Radio113808.this.blinkTimer != null) && (Radio113808.this.timeCurrentText != null)) {
              Radio113808.this.blinkTimer.start();
              Radio113808.this.timeCurrentText.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // Paused: the play button returns and the time display stops blinking.
            Radio113808.this.updatePlayPauseButtons(false);
            if (Radio113808.this.blinkTimer != null) {
              Radio113808.this.blinkTimer.stop();
            }
            break;
          case Stopped:
            if (Radio113808.this.seekBar == null) {
              // onStop sets seekBar to null, so it is looked up again here before being reset to
              // zero.
              Radio113808.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (Radio113808.this.seekBar != null) {
              Radio113808.this.seekBar.setProgress(0);
            }
            Radio113808.this.setTimeText("0:00");
            Radio113808.this.updatePlayPauseButtons(false);
            if ((Radio113808.this.blinkTimer != null) && (Radio113808.this.timeCurrentText != null)) {
              Radio113808.this.blinkTimer.start();
              Radio113808.this.timeCurrentText.setVisibility(View.VISIBLE);
            }

            // After a stop, the title is blanked unless it already shows the no-track text, which
            // is left in place.
            if ((Radio113808.this.statusText != null) &&
                (!(Radio113808.this.statusText.equals(Radio113808.this.getString(R.string.no_track))))) {
              Radio113808.this.setTrackTitle("");
            }
            break;
          default:
            break;
          }
        // Every state change redraws the list so rows can reflect which track is current and its
        // state.
        RecyclerView.Adapter adapter = Radio113808.this.i_recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio113808.this.seekBar != null) {
          // A missing SEEK_POSITION extra counts as position 0.
          int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
          Radio113808.this.seekBar.setProgress(seekPosition);
          Radio113808.this.setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
          Radio113808.this.setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String name = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
        // An empty or missing name shows the no-track text. A non-empty name while the service is
        // stopped is replaced by an empty title unless the no-track text is currently shown.
        // Example: stopped service, status "Song A", broadcast "Song B" gives an empty title.
        if ((name == null) || (name.length() == 0)) {
          name = Radio113808.this.getString(R.string.no_track);
        }
        else if ((Radio113808.this.audioService != null) && (Radio113808.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
            (Radio113808.this.statusText != null) && (!(Radio113808.this.statusText.equals(Radio113808.this.getString(R.string.no_track))))) {
          name = "";
        }
        Radio113808.this.setTrackTitle(name);
      } else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)
          && "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title line; a missing message leaves the title as it was, and
        // TRACK_CHANGED gets no handling here.
        final String msg = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
        if (msg != null) {
          Radio113808.this.setTrackTitle(msg);
        }
      }
    }
  }

  /*
   * The BroadcastReceiver for broadcasts from the AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /*
   * The BroadcastReceiver: receives the broadcasts that indicate what the
   * PlaylistManager is up to.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Reacts to the manager's replies: LOADED and EXPANDED install the playlist the manager
      // produced, NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING hides the
      // refresh progress.
      String action = intent.getAction();

      /* Handle message */

      if ("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        /* Check whether service is currently playing our playlist */
        boolean sameAsServicePlaylist = true;
        // Computed before this.playlist is replaced, so it compares against the old playlist. It
        // is false when there is no service or the service holds a different non-null playlist,
        // and stays true when the service holds none; true therefore always implies a non-null
        // audioService.
        if ((Radio113808.this.audioService == null)
            || ((Radio113808.this.audioService.getPlaylist() != null) && (!Radio113808.this.audioService.getPlaylist().isSameAs(Radio113808.this.playlist)))) {
          sameAsServicePlaylist = false;
        }

        /*
         * Initialize the new playlist and make it consistent with the old
         * one
         */
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Repeat mode is reset to OFF, while the play order is taken from the old playlist via
        // getPlayOrder, which is why it is read before the field is overwritten.
        Playlist.PlaybackOrder playbackOrder = Radio113808.this.getPlayOrder();
        // Static hand-over from the manager service; when it yields null the message changes
        // nothing.
        Playlist playlist = Radio113808_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
          Radio113808.this.playlist = playlist;
          Radio113808.this.playlist.repeatMode = repeatMode;
          Radio113808.this.playlist.playbackOrder = playbackOrder;

          // Hand-over first, so the new playlist picks up the service's current track and state
          // before the adapter shows it.
          Radio113808.this.attachPlaylistToService(Radio113808.this.playlist);

          /* Repopulate play list */

          Radio113808.this.refreshPlaylistAdapter();

          /* Save the associated playlist in case it's new */

          Radio113808.this.savePlaylist();

          /* If service still needs our playlist, give it to the service */
          if (sameAsServicePlaylist) {
            // Only when the service was already on the old version of this playlist, or on none,
            // does it receive the new object again; a service on another playlist keeps it.
            Radio113808.this.audioService.setPlaylist(Radio113808.this.playlist);
            Radio113808.this.audioService.playerType = 3;
          }

          // Refresh controls and stop blinking when paused, as the connection callback does after
          // its own hand-over.
          Radio113808.this.updatePlaybackUi();

          if ((Radio113808.this.audioService != null) && Radio113808.this.isPlayingPlaylist()
              && (Radio113808.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
              if (Radio113808.this.blinkTimer != null) {
                Radio113808.this.blinkTimer.stop();
              }
          }
        }
      } else if ("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        /*
         * No playlist saved yet - expand sub folders, if any, and save to
         * disk
         */
        Radio113808.this.expandPlaylist();
      } else if ("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        /* Check whether service is currently playing our playlist */
        boolean sameAsServicePlaylist = true;
        if ((Radio113808.this.audioService == null)
            || ((Radio113808.this.audioService.getPlaylist() != null) && (!Radio113808.this.audioService.getPlaylist().isSameAs(Radio113808.this.playlist)))) {
          sameAsServicePlaylist = false;
        }

        /*
         * Initialize the new playlist and make it consistent with the old
         * one
         */
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Same installation steps as for PLAYLIST_LOADED, except that nothing is saved here
        // because the expand request already asks the manager to save afterwards.
        Playlist.PlaybackOrder playbackOrder = Radio113808.this.getPlayOrder();
        Playlist playlist = Radio113808_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
          Radio113808.this.playlist = playlist;
          Radio113808.this.playlist.repeatMode = repeatMode;
          Radio113808.this.playlist.playbackOrder = playbackOrder;

          Radio113808.this.attachPlaylistToService(Radio113808.this.playlist);

          /* Repopulate play list */

          Radio113808.this.refreshPlaylistAdapter();

          /* If service still needs our playlist, give it to the service */

          if (sameAsServicePlaylist) {
            Radio113808.this.audioService.setPlaylist(Radio113808.this.playlist);
            Radio113808.this.audioService.playerType = 3;
          }
        }

        // Runs even when no playlist was handed over, so the refresh progress always ends with an
        // EXPANDED reply.
        Radio113808.this.hideRefreshAction();
      } else if (!"com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be a PlaylistStatus name, since valueOf throws otherwise; only
        // ERROR_EXPANDING has an effect.
        String errorCode = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
        if (errorCode != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
          switch (status) {
            case ERROR_EXPANDING:
              Radio113808.this.hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /*
   * The BroadcastReceiver: receives the broadcasts that indicate what the
   * SetRingtoneService is up to.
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
   * Associates the given playlist with the AudioService, taking over the
   * current track and playback state of the service's playlist if it is the
   * same playlist.
   */
  private void attachPlaylistToService(Playlist playlist) {
    // Nothing happens without both a service and a playlist. When the service holds no playlist,
    // the new one is handed over directly.
    if ((this.audioService != null) && (playlist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();

        // The comparison is against this.playlist, which equals the argument when called from the
        // manager receiver. If the service already matches it, only the playback state is copied;
        // if the service holds an unrelated playlist, the method returns and the service keeps its
        // own.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }

          /* Select the service's current track in the new playlist */
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when its item is the service's current item;
          // otherwise the current item is searched in the new playlist, first as an item and then
          // by URI. Example: index 4 points at a different item and the new playlist holds the
          // current item at 2, so 2 is selected.
          if ((currentIndex == -1)
              || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
            AudioItem oldItem = this.audioService.getCurrentItem();
            if (oldItem != null) {
              /* look for matching track */
              currentIndex = playlist.indexOf(oldItem);
              if (currentIndex == -1) {
                /* look for matching filename */
                currentIndex = playlist.indexOfUri(oldItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          // An index that is -1 or out of range leaves the new playlist's current index unchanged.
          if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
          }
        }

        /* Update the new playlist with the old playback state */
        playlist.playerState = this.audioService.getState();
      }

      // Reached after index and state were copied, or directly when the service held no playlist.
      this.audioService.setPlaylist(playlist);
      this.audioService.playerType = 3;
    }
  }

  /* Lifecycle callbacks */

  @SuppressWarnings("checkstyle:AvoidInlineConditionals")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* Get broadcast manager */

    broadcastManager = LocalBroadcastManager.getInstance(this);

    /* Set title */

    setToolbarTitle(R.string.Radio113808_activity_title);

    /* Get the music controls layout */
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The controls stub is replaced by the radio controls layout; with an inflated id of -1
    // (View.NO_ID) the inflated root keeps the id from its own layout.
    if (stub != null) {
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(-1);
        View inflated = stub.inflate();

        if (inflated == null)
        {
            stub.setVisibility(View.GONE);
        }
    }

    /* Initialize buttons*/
    if (playButton == null) {
      // Buttons are fetched only if not already set and get this activity as click listener; a
      // layout without one of them is tolerated.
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

    /* Set up playlist view */

    i_recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size because row changes never resize the RecyclerView itself; a LinearLayoutManager
    // is kept in a field for saving and restoring the scroll position.
    i_recyclerView.setHasFixedSize(true);
    i_layoutManager = new LinearLayoutManager(this);
    i_recyclerView.setLayoutManager(i_layoutManager);

    // Read only once per instance.
    if (stationIndex == -1)
    {
      stationIndex = ColorHelper.getThemeIndex(this);
    }

    /* Read any saved extra state */

    boolean wasShowingTrackInfoDialog = false;
    if (savedInstanceState != null) {

      // Restores everything onSaveInstanceState wrote, under the same keys.
      wasShowingTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = wasShowingTrackInfoDialog;

      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A saved pending item means a track-info fetch was in progress, so the dialog counts as
      // showing; this affects the maximum playlist age below.
      this.pendingTrackInfoItem = (AudioItem)
          savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrackInfoItem != null) {
        wasShowingTrackInfoDialog = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The last title shown is put back before any broadcast arrives.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }

      this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    /* Get extra info from intent */

    boolean fromNotification = false;
    Intent intent = this.getIntent();
    if (intent != null) {
      /* Automatically play track specified by intent, if any */
      if (savedInstanceState == null) this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      // Opened from the playback notification: auto-play is suppressed so the notification does
      // not restart or change the track.
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    /*
     * Auto-play the current track if activity was not just
     * destroyed and recreated
     */
    this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

    /* Create playlist */
    if (!Radio113808_PlaylistManager.isLoadingOrExpanding(this)) {
      // Checked only when the manager is not already loading or expanding this playlist, so a
      // recreation during a load does not start a second request.
      this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio113808_track_types, R.array.Radio113808_track_files);
      if (this.playlistExpandable) {
        /*
         * Playlist is expandable - first load from disk, then expand
         * sub-folders if playlist hasn't been saved yet
         */
        this.needRefreshAction = true;

        // With the track-info dialog showing or about to be restored, MAX_AGE_MILLISECS is 0;
        // otherwise 86400000 ms, that is 24 hours.
        long maxAge = 0L;
        if (!this.showingTrackInfo && !wasShowingTrackInfoDialog) {
          maxAge = 86400000L;
        }

        this.loadPlaylist(maxAge);
      } else /* Playlist is not expandable - create non-expandable playlist */
      {
        // Non-expandable playlists are built here in one step from the four track resource arrays;
        // the id is the class name, the same id expandPlaylist gives its playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio113808/radio_playlist_32";
        builder = builder.addTracks(this, R.array.Radio113808_track_files,
            R.array.Radio113808_track_titles, R.array.Radio113808_track_descriptions,
            R.array.Radio113808_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // On a new instance neither playlist nor service exists yet, so getPlayOrder falls back to
        // SEQUENTIAL here.
        builder.playbackOrder = this.getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        this.playlist = builder.build();
        // audioService is still null here, so any auto-play is left to the audio connection
        // callback.
        this.refreshPlaylistAdapter();
      }
    } else /* Service is already loading our playlist */
    {
      // While the manager is already working, no request is sent; expandability is recomputed only
      // on a fresh start because restored state already holds it, and the progress action is shown
      // if an expansion is running.
      if (savedInstanceState == null) {
        /* Check whether playlist should be expandable */
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio113808_track_types, R.array.Radio113808_track_files);
      }
      if (Radio113808_PlaylistManager.isExpanding(this))
      {
        this.showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this activity is in front, even when nothing
    // plays.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    /* Initialize ads */

    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    /* Get the display rotation */
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Stored for later comparison; -1 stays if no display is available.
      this.displayRotation = display.getRotation();
    }

    /* Apply colors */

    applyToolbarTheme(-1);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared parent checker with the "material" key.
    return Radio113808.parentNavigator.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(
        R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio113808_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onStart() {
    super.onStart();

    /* Update source (stream or podcast) */

    this.sourceMode = PodcastPreferences.getPlayerType(this);

    /* Bind to audio service */

    if ((this.serviceBound == false) && (this.bindingInProgress == false)) {
      this.bindingInProgress = true;
      // BIND_AUTO_CREATE starts the service if it is not running; the START action and player type
      // 3 go with the bind intent.
      Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    /*
     * The activity registers the broadcast receivers in the start method,
     * not the resume method, because the resume method is also called if
     * the status bar is pulled down or another popup is drawn on screen.
     */
    if (this.audioServiceReceiver == null) {
      // Receivers are created only when the previous ones were released in onStop, so registration
      // happens once per start.
      IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
      filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
      filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
      filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      // Ringtone results arrive on this filter as RINGTONE_SET or ERROR.
      IntentFilter filter2 = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
      filter2.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
      filter2.addCategory(Intent.CATEGORY_DEFAULT);

      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
      }
    }

    if (this.playlistManagerReceiver == null) {
      // All five playlist manager replies, including PLAYLIST_SAVED, which the receiver accepts
      // without action.
      IntentFilter filter3 = new
          IntentFilter("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter3.addAction("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter3.addAction("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter3.addAction("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter3.addAction("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.ERROR");
      filter3.addCategory(Intent.CATEGORY_DEFAULT);

      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
      }
    }

    /*
     * Get the latest progress while showing, even if we miss the
     * corresponding broadcasts
     */

    this.updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    /* Save folder playlists so expanded folders will be restored next time */

    if (this.playlistExpandable) {
      // Expandable playlists are saved on every stop so expanded folders come back next time, but
      // not while the manager is already saving or expanding, so two writes to the same file are
      // not started together.
      if (Radio113808_PlaylistManager.isSavingOrExpanding(this) == false) {
        this.savePlaylist(); /* save current playlist state */
      }
    }

    /* Stop cache sync task */

    if (this.cacheSyncTask != null) {
      // cancel(true) also interrupts the background thread; the task reference is dropped so the
      // next sync creates a fresh one.
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    /* Unbind from audio service */

    if (this.serviceBound == true) {
      // Unbinds only when the connection completed; the service keeps its playlist and may keep
      // playing.
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindingInProgress = false;
    }

    /* Unregister receivers */

    if (this.audioServiceReceiver != null) {
      // Each receiver is unregistered and set to null so onStart registers a new one.
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    /* Clear view references */

    this.trackTitleText = null;
    // Cleared so later uses look the views up again in the current layout.
    this.seekBar = null;

    /* Hide the refresh action */

    this.hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // The track-info fetch is cancelled and the service reference dropped before the superclass
    // tears the activity down.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /*
   * Audio Management Functions
   */

  /**
   * Show refreshing action.
   */
  private void showRefreshAction() {
    // Without a menu item the request is remembered; onCreateOptionsMenu then calls this method
    // again with the item present, clearing the flag and expanding the action view to show
    // progress.
    this.startProgressWhenActionReady = ((this.refreshMenuItem == null) ? true : false);
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
  }

  /**
   * Hide refreshing action.
   */
  private void hideRefreshAction() {
    // Clears any remembered request as well, so a menu created later does not show progress.
    this.startProgressWhenActionReady = false;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
  }

  /**
   * Update the button/seekbar/textview after this activity appears.
   */
  private void updatePlaybackUi() {
    // Runs only when the service plays this playlist; otherwise the controls keep whatever they
    // showed.
    if (this.audioService != null) {
      if (this.isPlayingPlaylist()) {
        boolean isActive = this.audioService.isActive();
        if (isActive) {
          // The title is only written while the title view is not cached, which playTrack arranges
          // by clearing the cache.
          if ((this.trackTitleText == null)) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }
          int ms = this.audioService.getPosition();
          // A position of -1 shows "0:00"; the progress chain is started only while the service
          // plays and the time view exists.
          this.setTimeText((ms != -1) ? TimeFormatter.format(ms) : "0:00");

          if (this.audioService.isPlaying()) {
            if (this.timeCurrentText != null) {
              this.timeCurrentText.postDelayed(this.progressUpdater, 1000L);
            }
          }
        } else {
          this.setTimeText("0:00");
        }

        // Button visibility follows the service's playing state.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
    }
  }

  /**
   * Update the play/pause buttons to show/hide the currently playing track.
   *
   * @param isPlaying
   *          Flag indicating whether a track is currently playing
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    /* If the currently-selected item is now playing, show the pause button */

    isPlaying = (isPlaying && this.isPlayingPlaylist());

    // Exactly one of play and pause is visible; isPlaying is forced false when the service plays
    // another playlist, so the play button shows then.
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (isPlaying) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (isPlaying) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Maps the sound type codes used by saveAsSound to their display names: 1 ringtone, 2
   * notification sound, 4 alarm sound. Any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    String soundTypeName;
    switch (soundType) {
      case 1:
        soundTypeName = getString(R.string.ringtone);
        break;

      case 2:
        soundTypeName = getString(R.string.notification_sound);
        break;

      case 4:
        soundTypeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return soundTypeName;
  }

  /**
   * Check the storage permission, and if not granted, ask user to grant it.
   * Otherwise, continue with saveAsSound operation.
   */
  private void setSoundWithPermission(int which, int contextItemId) {
    // which is the menu group (1 ringtone, 2 notification, 3 alarm) and contextItemId the track
    // index. Both are stored first because the permission dialog and request finish in callbacks.
    // which also serves as the permission request code, so onRequestPermissionsResult can tell
    // which sound was wanted.
    this.pendingPermissionCode = which;
    this.pendingPermissionType = contextItemId;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      /*
       * Permission is not granted, so ask user to grant permission. Should we show an explanation?
       */
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        /*
         * Show an explanation to the user asynchronously. After the user sees the explanation,
         * try again to request the permission (callback onRequestPermissionsResult will be called).
         */
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // OK requests the permission with the stored code; Cancel, any other button and a
                // dismiss all clear the pending values.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    /* Request the permission */ ActivityCompat.requestPermissions(Radio113808.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        Radio113808.this.pendingPermissionCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    Radio113808.this.pendingPermissionCode = -1;
                    Radio113808.this.pendingPermissionType = -1;
                    break;

                  default:
                    Radio113808.this.pendingPermissionCode = -1;
                    Radio113808.this.pendingPermissionType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Radio113808.this.pendingPermissionCode = -1;
                Radio113808.this.pendingPermissionType = -1;
              }
            });
      } else {
        /* No explanation needed; request the permission */
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
      }
    } else {
      /*
       * Permission has already been granted -- save file
       */
      switch (which) {
        // Permission already held: group 3 maps to sound type 4, the others keep their number.
        // Example: alarm on track 5 gives saveAsSound(5, 4).
        case 1:
          saveAsSound(contextItemId, 1);
          break;
        case 2:
          saveAsSound(contextItemId, 2);
          break;
        case 3:
          saveAsSound(contextItemId, 4);
          break;
        default:
          break;
      }
      // Pending values are cleared after a direct save; in the other branches the callbacks clear
      // them.
      this.pendingPermissionCode = -1;
      this.pendingPermissionType = -1;
    }
  }

  /**
   * Checks run in order: storage mounted, a playlist exists, the index is valid, the track is not
   * a live stream, and for ringtones the device has a phone. Each failure shows a toast and stops.
   */
  private void saveAsSound(int id, int soundType) {
    if (isStorageMounted()) {
      Playlist playlist;
      playlist = this.playlist;

      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

      // An out-of-range index is treated like a missing item.
      AudioItem item = (playlist.isValidIndex(id)) ? playlist.getItem(id) : null;
      if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        return;
      }

      if (item.type.isLiveStream()) {
        // The message names the kind of sound through getSoundTypeName, which throws for codes
        // other than 1, 2 and 4.
        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return;
      }

      // Only ringtones require telephony; notification and alarm sounds are allowed on devices
      // without a phone.
      if (!hasPhone() && (soundType == 1)) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

      // The service gets the item, the playlist folder and the sound type; its outcome comes back
      // as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", soundType);

      startService(intent);
    } else {
      String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isStorageMounted() {
    // Only MEDIA_MOUNTED counts; a read-only or absent card fails. Static so CacheSyncTask can
    // call it.
    String storageState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(storageState);
  }

  private boolean hasPhone() {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Without a TelephonyManager the device is assumed to have a phone.
    return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings() {
    // Before Android M, writing system settings needs no runtime grant, so true is returned.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System
        .canWrite(this) : true;
  }

  /**
   * Display dialog telling user that it needs permission to set system Settings. If dialog is
   * positively answered, then opens the Write Settings system page for this app, causing
   * onActivityResult to be called with request code 50.
   */
  private void requestWriteSettings(int which, int contextItemId) {
    // Stores the choice, then asks for confirmation; OK opens the system write-settings page for
    // this package with request code 50, and every other answer clears the pending values.
    this.pendingPermissionCode = which;
    this.pendingPermissionType = contextItemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                /*
                 * Bring up the system Settings > WriteSettings page for this app and let user grant
                 * permission
                 */
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI is written out and has to match the app's package name for the
                // right settings page to open.
                intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                Radio113808.this.startActivityForResult(intent, 50);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                Radio113808.this.pendingPermissionCode = -1;
                Radio113808.this.pendingPermissionType = -1;
                break;

              default:
                Radio113808.this.pendingPermissionCode = -1;
                Radio113808.this.pendingPermissionType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio113808.this.pendingPermissionCode = -1;
            Radio113808.this.pendingPermissionType = -1;
          }
        });
  }

  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument; back or an
    // outside tap goes to the cancel listener.
    new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
        .create().show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 comes back from the write-settings page. If the grant is now present, the flow
    // continues through setSoundWithPermission, which may still ask for storage access; otherwise
    // the pending values are cleared.
    if (requestCode == 50) {
      /* came back from user granting WRITE SETTINGS */
      boolean ready = canWriteSettings();
      if (ready) {
        if ((this.pendingPermissionCode != -1) && (this.pendingPermissionType != -1)) {
          setSoundWithPermission(this.pendingPermissionCode, this.pendingPermissionType);
        }
      } else {
        /* permission was not granted */
        this.pendingPermissionCode = -1;
        this.pendingPermissionType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                              String[] permissions, int[] grantResults) {
    // The request code is the sound choice passed as which, so codes 1, 2 and 3 save the stored
    // track as sound type 1, 2 and 4; an empty result array means the request was cancelled and
    // nothing is saved.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          /* permission was granted */
          saveAsSound(this.pendingPermissionType, 1);
        }
        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          /* permission was granted */
          saveAsSound(this.pendingPermissionType, 2);
        }
        break;
      }

      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          /* permission was granted */
          saveAsSound(this.pendingPermissionType, 4);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // Cleared for every request code, granted or not.
    this.pendingPermissionCode = -1;
    this.pendingPermissionType = -1;
  }

  /** Implementation of {@link PlaylistAdapter.ItemClickListener} */
  @Override
  public final void onItemClick(int index) {
    // Negative positions, such as a row no longer bound to an item, are ignored.
    if (index < 0) {
      return;
    }

    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /** Implementation of {@link PlaylistAdapter.ContextMenuListener} */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Group ids carry the action and the item id carries the track index; onContextItemSelected
    // decodes both. Track info (group 6) is offered only for a real item, and the ringtone entry
    // only when the device has a phone.
    if ((this.playlist == null) || (!this.playlist.isValidIndex(index))) {
      return;
    }

    AudioItem item = this.playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (canSetRingtone && hasPhone()) {
      menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (canSetNotificationSound) {
      menu.add(2, index, Menu.NONE,
          R.string.audio_context_menu_notification_sound);
    }
    if (canSetAlarmSound) {
      menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (canShare) {
      menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /** Implementation of {@link android.view.View.OnClickListener} */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      // Play gives the service this playlist and starts it at the playlist's current index, or 0
      // without a playlist, using the service's own action string and class.
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;

          Intent dialogIntent = new Intent(this.audioService.getPlayAction(), null, this,
              this.audioService.getClass());
          dialogIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
              (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
          dialogIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
          startService(dialogIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        // Pause and stop only send the service's action; the UI follows through the state
        // broadcasts.
        if (this.audioService != null) {
          final Intent dialogIntent = new Intent(this.audioService.getPauseAction(), null, this,
              this.audioService.getClass());
          startService(dialogIntent);
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent dialogIntent = new Intent(this.audioService.getStopAction(), null, this,
              this.audioService.getClass());
          startService(dialogIntent);
        }

        /* Previous/next button handling */
      } else if (id == R.id.prev) {
        // While the service plays this playlist it moves to the previous track. Otherwise only the
        // local playlist's current index moves and the list is redrawn; nothing starts playing.
        if (this.isPlayingPlaylist()) {
          Intent dialogIntent = new Intent(this.audioService.getPreviousAction(), null, this,
              this.audioService.getClass());
          startService(dialogIntent);
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.i_recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Same as previous, advancing with AdvanceReason.MANUAL.
        if (this.isPlayingPlaylist()) {
          Intent dialogIntent = new Intent(this.audioService.getNextAction(), null, this,
              this.audioService.getClass());
          startService(dialogIntent);
        }
        else  if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.i_recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        /* Status footer */
      } else if (id == R.id.indicator_shuffle) {
        // Toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
        if (this.getPlayOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
          this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; without a playlist the current mode
        // counts as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Id -1 is not a track index and goes to the superclass.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Track info records the item and shows progress dialog 3, whose onPrepareDialog starts the
    // fetch.
    if (groupId == 6) {
      /* Track info */
      if (this.playlist != null) {
        AudioItem selectedItem = this.playlist.getItem(itemId);
        if (selectedItem != null) {
          this.pendingTrackInfoItem = selectedItem;
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId) {
      // Sound choices first need the write-settings grant and then storage permission; either
      // request may finish in a callback.
      case 1:
        if (this.canSetRingtone) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, itemId);
          } else {
            requestWriteSettings(1, itemId);
          }
        }
        break;
      case 2:
        if (this.canSetNotificationSound) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, itemId);
          } else {
            requestWriteSettings(2, itemId);
          }
        }
        break;
      case 3:
        if (this.canSetAlarmSound) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, itemId);
          } else {
            requestWriteSettings(3, itemId);
          }
        }
        break;
      case 4:
        // Shares plain text built by getListeningText; a missing item or playlist shows a toast
        // and no chooser.
        if (this.canShare) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if (selectedItem != null) {
              String subject = getListeningText(selectedItem);
              if (subject.length() == 0) {
                subject = getString(R.string.listening_to, ColorHelper.getAppName(this, this.stationIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, subject);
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
        break;
      // Download then play: a PendingIntent for the service's PLAY action, carrying index,
      // playlist id, manager prefix, title and a second PendingIntent that reloads the saved
      // playlist, is given to the cache service to fire when the download ends. Two
      // RequestCodes.next values keep the PendingIntents apart, because PendingIntents that differ
      // only in extras are treated as the same.
      case 11:
        /* Download the track and play it when done */
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = selectedItem.title;
            Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                Radio113808_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
            }
            Intent loadIntent = Radio113808_PlaylistManager.createLoadIntent(this, "Radio113808_playlist.json");
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              // With the cache service bound it is called directly; otherwise a DOWNLOAD intent
              // with autoplay and the PendingIntent starts it.
              if (this.audioCacheService != null) {
                this.audioCacheService.downloadItem(selectedItem.uri, false, true, service);
              } else {
                Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
                downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", service);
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
        /* Download the track */
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          // Download only: live streams and items that are not downloadable are skipped silently.
          if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            if (this.audioCacheService == null) {
              Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              this.audioCacheService.download(selectedItem.uri);
            }
          }
        }
        break;
      case 13:
        // Cancel needs a bound cache service; otherwise the request is dropped.
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null) {
            this.audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        // Both play entries start the track through playTrack.
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the chosen row is the current track of the service's
        // playlist, which must be this one.
        if ((this.audioService != null) && (this.playlist != null)
            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null)
            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        /* Reset the playback position of the track */
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean changed = false;
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.i_recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        /* Delete the downloaded track */
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null) {
            // Delete goes directly to a bound cache service, otherwise through a DELETE intent.
            if (this.audioCacheService == null) {
              Intent deleteIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
            } else {
              this.audioCacheService.deleteItem(selectedItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is pinned to the toolbar with its icon, or removed. The refresh item is kept
    // only when needRefreshAction is set, and a progress request recorded earlier is honoured now
    // that the item exists.
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (this.showShareAction == true) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    /* Determine which progress item to use */

    if (this.needRefreshAction == true) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady == true) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Content ad is requested again when the superclass signals a delayed ad load.
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shuffle options leave result false, so the superclass also handles them; repeat options
    // count as handled only with a playlist.
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.shuffle_mode_on:
        this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.refresh:
        // Refresh saves the scroll position, then asks the manager for a new expansion.
        this.savePlaylistState();
        this.expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this,
                              this.audioService.getClass()));
        }
        result = true;
        break;
      case R.id.share:
      {
        String subject = "";
        // With an active service the text is "listening to" plus the now-playing title, followed
        // by the item's URI for remote items. Example: title "Song" on a remote item gives
        // listening_to("Song") + " " + uri. Otherwise the playlist's current item is described
        // through getListeningText, with the app name as last fallback.
        if ((this.audioService != null) && (this.audioService.isActive())) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
             !nowPlaying.equals(getString(R.string.no_track))) {
            subject = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isRemote())) {
            if (subject.length() > 0) {
              subject += " ";
            }
            subject += currentItem.uri;
          }
        } else {
            if (this.playlist != null) {
              if (this.playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = this.playlist.getCurrentItem();
                subject = getListeningText(currentItem);
              }
            }
        }
        if (subject.length() == 0) {
          subject = getString(R.string.listening_to, ColorHelper.getAppName(this, stationIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        this.startActivity(intent);
        result = true;
        break;
      }
      default:
        result = false;
        break;
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  private static String getEventName() {
    // Returns "radio_event": the type name lower-cased plus a suffix.
    String eventName = "Radio".toLowerCase();
    eventName += "_event";
    return eventName;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Scroll position and current track are saved on every pause.
    this.savePlaylistState();

    /* No longer actively showing */

    this.i_am_active = false;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Keys must match those read in onCreate, including the "LastBad7Html" spelling.
    super.onSaveInstanceState(savedInstanceState);

    /* Save audio item in case the activity is killed and recreated */

    if (this.pendingTrackInfoItem != null) {
      // Saved so that a restored dialog 3, which runs onPrepareDialog again, has an item to fetch
      // info for.
      savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo",
        this.showingTrackInfo);

    /* Save scroll position of track info dialog */

    if (this.showingTrackInfo && (this.trackInfoView != null)) {
      // The scroll position is read from the live dialog view only while the dialog is showing;
      // otherwise the last stored value is written out unchanged.
      View scrollView = this.trackInfoView
          .findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY",
            this.trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle",
        this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum",
        this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist",
        this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear",
        this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast",
        this.trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription",
        this.trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady",
        this.startProgressWhenActionReady);
    savedInstanceState.putBoolean("NeedRefreshAction",
        this.needRefreshAction);

    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    savedInstanceState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.i_am_active = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();

  }

  @SuppressWarnings("checkstyle:AvoidInlineConditionals")
  @Override
  protected void onRestart() {
    // Only expandable playlists are refreshed: a manager status of EXPANDED leads to a new
    // expansion and SAVED to a load with a 24-hour maximum age; any other status changes nothing.
    super.onRestart();

    if (this.playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio113808_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        /* Playlist has been expanded - refresh playlist */
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        /* Playlist has been saved - read saved playlist */
        this.loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /*
   * Private (non-API) methods
   */

  /**
   * Ask the playlist manager to expand the playlist and show the progress action.
   */
  private void expandPlaylist() {
    // The static hand-over is seeded with an empty playlist carrying name, order, repeat mode and
    // id, which the manager fills from the four resource arrays and saves afterwards. The answer
    // is PLAYLIST_EXPANDED or ERROR, and the refresh progress stays up until one of them, or
    // onStop, hides it.
    Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio113808_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.name = "Radio113808/radio_playlist_32";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.playbackOrder = this.getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = this.getClass().getName();

    Radio113808_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio113808_track_files);
    intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio113808_track_titles);
    intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio113808_track_descriptions);
    intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio113808_track_types);
    intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113808_playlist.json");
    intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    this.showRefreshAction();
  }

  private void loadPlaylist(long maxAgeMillisecs) {
    // The manager answers PLAYLIST_LOADED with a saved playlist or PLAYLIST_NOT_LOADED, which
    // makes the receiver start an expansion.
    Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.action.LOAD", null,
        this, Radio113808_PlaylistManager.class);

    intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113808_playlist.json");
    intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Show the playlist in the recycler view and auto-play a track if one is pending.
   */
  private void refreshPlaylistAdapter() {
    // The adapter is created once with this activity as its listeners; later calls only swap in
    // the current playlist, then the saved scroll position is restored.
    if (this.i_recyclerView == null) {
      return;
    }

    if (this.i_recyclerView.getAdapter() == null) {
      this.i_recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
          R.layout.audio_list_row_radio113808));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.i_recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    this.restoreListPosition();

    // Same auto-play rule as in the audio connection callback; it runs only with a service
    // present, otherwise the callback takes over once bound.
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist)) {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayPending) {
          return;
        }
        boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist)) {
          this.playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /* Audio Service Action Methods */

  private void playTrack(int trackNumber) {
    // The local current index is set first; if the adapter or its item is missing, or there is no
    // service, nothing is sent.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackNumber);
    }

    Intent intent;

    PlaylistAdapter adapter = (PlaylistAdapter) this.i_recyclerView.getAdapter();
    AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackNumber) : null;
    if ((selectedItem != null) && (this.audioService != null)) {
      // The service gets this playlist before the PLAY intent with the track index.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);

      intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
      intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackNumber);
      startService(intent);
      this.trackTitleText = null;

      // If the service is not bound yet, the play intent also serves as bind intent; the
      // connection callback then refreshes the UI.
      if (!this.serviceBound) {
        this.bindingInProgress = true;
        this.bindService(intent, Radio113808.this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        this.updatePlaybackUi();
      }
    }
  }

  /**
   * Update play order pref and Service playing stream
   */
  private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String toast) {
    // The order is written to the local playlist, to the service's playlist and to the audio
    // preferences under PLAYLIST_MODE as the enum name; commit writes synchronously. The toast is
    // optional.
    if (this.playlist != null) {
      this.playlist.playbackOrder = playbackOrder;
    }
    Playlist servicePlaylist = (this.audioService != null)
                        ? this.audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = playbackOrder;
    }

    SharedPreferences prefs = this.getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playbackOrder.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      this.showToast(toast);
    }
  }

  /**
   * Update audio service repeat mode and save it in shared preferences
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    // Like setPlaylistMode, but the service is told through setRepeatMode and the preference key
    // is REPEAT_MODE.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = this.getAudioPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      this.showToast(toast);
    }
  }

  /**
   * Scroll the list to the position saved by savePlaylistState().
   */
  private void restoreListPosition() {
    // Uses the activity-private preferences written by savePlaylistState; with nothing saved it
    // scrolls to position 0.
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int first = prefs.getInt("listIndex", 0);
      if (this.i_layoutManager != null) {
        this.i_layoutManager.scrollToPosition(first);
      }
    }
  }

  /**
   * Save activity state to shared preferences.
   */
  private void savePlaylistState() {
    if (this.i_layoutManager != null) {
      // No completely visible row gives NO_POSITION, which is stored as 0.
      int first = this.i_layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == RecyclerView.NO_POSITION) {
        first = 0;
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", first);
          if (this.playlist != null) {
            // Player state is stored by enum name together with the current index.
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());

          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingPlaylist() {
    // Central guard for broadcasts and controls: true only with a service and a playlist that
    // isSameAs the service's.
    boolean val = ((this.audioService != null) && (this.playlist != null) &&
        (this.playlist.isSameAs(this.audioService.getPlaylist())));
    return val;
  }

  private boolean cachedFileExists(String path) {
    // An empty or null path counts as missing; otherwise the cache service maps the name to a file
    // path that is checked on disk.
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
        && new File(this.audioCacheService.getItemPath(path)).exists();
  }

  private void showToast(String msg) {
    if (msg != null) {
      if (msg.length() > 0) {
        if (toast == null) {
          this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
          this.toast.setText(msg);
          this.toast.show();
        }
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    // -1 means no swatch colour, so the controls background is left alone; the title colour is
    // applied in either case.
    if (toolbarColor != -1) {
      this.controlsBackgroundColor = toolbarColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.controlsBackgroundColor);
      }
    }
    this.applyToolbarTheme(titleTextColor);
  }

  /**
   * Apply the given color (or the toolbar theme's color if -1) to the music controls.
   */
  private void applyToolbarTheme(int color) {
    // With -1 the toolbar theme's text colour is used; if the theme attribute is missing,
    // primaryColor keeps its previous value. Play, pause and stop icons are tinted with SRC_IN,
    // which keeps each icon's shape and replaces its colour.
    if (color == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        this.primaryColor = color;
      }
    } else {
      this.primaryColor = color;
    }

    /* Get accent color from theme */
    this.accentColor = this.primaryColor;

    // The accent starts as the primary colour and is replaced by the theme's accent when the
    // toolbar theme resolves.
    int themeId = ThemeUtils.getThemeResId(this,
        R.attr.toolbar_theme);
    if (themeId != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
    }

    ImageView imageView;

    /* Colorize play button */
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /* Colorize pause button */
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    /* Colorize title */
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
    /* Colorize current time */
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
    /* Colorize stop button */
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private SharedPreferences getAudioPrefs() {
    // Play order and repeat mode are stored in this named preferences file, separate from the
    // activity-private one used for scroll position.
    return this.getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.PlaybackOrder getPlayOrder() {
    // Priority: the activity's playlist, then the service's order, then SEQUENTIAL.
    Playlist.PlaybackOrder playbackOrder = null;
    if (playbackOrder == null) {
      /* Get preferred play order */
      if (this.playlist != null) { /* get the order from the playlist */
        playbackOrder = this.playlist.playbackOrder;
      } else if (this.audioService != null) { /* get the order from the service */
        playbackOrder = this.audioService.getPlaybackOrder();
      } else {
        playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return playbackOrder;
  }

  private void setTimeText(String text) {
    if (this.timeCurrentText == null) {
      this.timeCurrentText = (TextView)this.findViewById(R.id.time_current);
    }
    if (this.timeCurrentText != null) {
      this.timeCurrentText.setText(text);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing, so the title survives into instance
    // state.
    this.statusText = title;
    if (this.trackTitleText == null) {
      this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
    }
    if (this.trackTitleText != null) {
      this.trackTitleText.setText(title);
    }
  }

  @Override
  protected void setContentView() {
    super.setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Builds title plus artist, album and year in brackets, joined by ", ", with the URI appended
   * for remote items; without a title the URI alone is used. Example: title "T", artist "A", no
   * album, year "Y" gives "T (A, Y)". The result always goes through the listening_to format
   * string, even when empty.
   */
  private String getListeningText(AudioItem item) {
    String result = "";
    if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        result = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        if (hasArtist || hasAlbum || hasYear) {
          result = item.title + " (";
          if (hasArtist) {
            result += artist;
            if (hasAlbum) {
              result += ", " + album;
            }
            if (hasYear) {
              result += ", " + year;
            }
          } else {
            if (hasAlbum) {
              result += album;
              if (hasYear) {
                result += ", " + year;
              }
            } else if (hasYear) {
              result += year;
            }
          }
          result += ")";
        }
        if (item.isRemote()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      } else if ((item.uri != null) && (item.uri.length() > 0)) {
        result = item.uri;
      }
    }
    result = getString(R.string.listening_to, result);
    return result;
  }

  @SuppressWarnings("checkstyle:AvoidInlineConditionals")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // Dialog 2 shows track info; its view is kept for onPrepareDialog and scroll saving, and
        // OK or cancel clear showingTrackInfo.
        this.trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              Radio113808.this.showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              Radio113808.this.showingTrackInfo = false;
            }
          })
          .create();
        break;

      case 3:
        // Dialog 3 is the indeterminate progress shown while info loads; cancelling it cancels the
        // task and removes the dialog so the next showDialog(3) builds a new one.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (Radio113808.this.trackInfoTask != null) {
              Radio113808.this.trackInfoTask.cancel(true);
              Radio113808.this.trackInfoTask = null;
              Radio113808.this.pendingTrackInfoItem = null;
              Radio113808.this.removeDialog(3);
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

  @SuppressWarnings("checkstyle:AnonInnerLength")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Rows are filled only while the info is meant to be visible. Each of artist, album, year,
        // stream info and description shows its heading, divider and text when non-empty and hides
        // all three otherwise; an empty title shows a placeholder.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
          /* Update track info text views */

          /* Title */
          TextView tv = (TextView) this.trackInfoView
              .findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText((this.trackInfoTitle != null)
                && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle
                : getString(R.string.track_has_no_title));
          }

          /* Artist */
          View headingView = this.trackInfoView
              .findViewById(R.id.artist_heading);
          View lineView = this.trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) this.trackInfoView
              .findViewById(R.id.artist_text);

          if ((this.trackInfoArtist != null)
              && (this.trackInfoArtist.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(this.trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          /* Album */
          headingView = this.trackInfoView.findViewById(R.id.album_heading);
          lineView = this.trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) this.trackInfoView
              .findViewById(R.id.album_text);

          if ((this.trackInfoAlbum != null)
              && (this.trackInfoAlbum.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(this.trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          /* Year */
          headingView = this.trackInfoView.findViewById(R.id.year_heading);
          lineView = this.trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) this.trackInfoView
              .findViewById(R.id.year_text);

          if ((this.trackInfoYear != null)
              && (this.trackInfoYear.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(this.trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          /* Shoutcast info */
          headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) this.trackInfoView
              .findViewById(R.id.shoutcast_text);

          if ((this.trackInfoShoutcast != null)
              && (this.trackInfoShoutcast.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(this.trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          /* Description */
          headingView = this.trackInfoView.findViewById(R.id.description_heading);
          lineView = this.trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) this.trackInfoView
              .findViewById(R.id.description_text);

          if ((this.trackInfoDescription != null)
              && (this.trackInfoDescription.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(this.trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              /* Restore the saved scroll position */
              final ScrollView scrollView = (ScrollView) this.trackInfoView
                  .findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog is laid out; scrolling before
                // layout would have no content height to scroll within.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, Radio113808.this.trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

        }
        break;

      case 3:
        // Chooses the fetch by item kind: live streams query stream metadata, assets are read from
        // the APK and other tracks are fetched from their URI. Every path ends by removing dialog
        // 3.
        final AudioItem item = this.pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            /* Live stream: fetch the stream's metadata unless this URL failed last time */
            if (this.isNewHtml(item.uri)) {
              this.pendingTrackInfoItem = item;
              RemoteInfoTask.LoadCallback metadataListener = new RemoteInfoTask.LoadCallback() {
                @Override
                public void onLoaded(StreamMetadata metadata) {
                  Radio113808.this.showTrackInfo(item, metadata);
                }

                @Override
                public void onError(String url, int code) {
                  // A page without a status line (codes -3 and -1) records the URL, so that
                  // isNewHtml() skips it on the next request.
                  if (code == -3 || code == -1) {
                    Radio113808.this.lastBadHtml = url;
                  }
                  // Any error still opens the info dialog, with empty metadata.
                  Radio113808.this.showTrackInfo(item, StreamMetadata.empty());
                }
              };

              RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
              this.trackInfoTask = remoteTask;
              remoteTask.execute(new String[] { item.uri });
            } else {
              this.showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            /* Get track info from the file in a background thread */
            this.pendingTrackInfoItem = item;

            TrackInfoCallback infoListener = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(final TrackInfo info) {
                // Task state is cleared at once; the dialog work is posted to the handler, created
                // with the activity on the main thread, so views are touched only there.
                Radio113808.this.trackInfoTask = null;
                Radio113808.this.pendingTrackInfoItem = null;
                if (Radio113808.this.handler != null) {
                  Radio113808.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio113808.this.removeDialog(3);
                      Radio113808.this.trackInfoTitle = item.title;
                      Radio113808.this.trackInfoAlbum = (info != null) ? info.album : "";
                      Radio113808.this.trackInfoArtist = (info != null) ? info.artist : "";
                      Radio113808.this.trackInfoYear = (info != null) ? info.year : "";
                      Radio113808.this.trackInfoShoutcast = "";
                      Radio113808.this.trackInfoDescription = item.description;
                      Radio113808.this.trackInfoScrollY = 0;
                      Radio113808.this.showingTrackInfo = true;
                      Radio113808.this.showDialog(2);
                    }
                  });
                }
              }
            };

            // Asset paths are prefixed with the playlist folder when it is set. Example: folder
            // "music" and uri "a.mp3" open "music/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(infoListener);
              this.trackInfoTask = assetTask;
              try {
                String url = item.uri;
                String prefix = this.playlist != null ? this.playlist.folder : null;
                String path = ((prefix != null) && (!"".equals(prefix))) ? prefix + "/" + url : url;
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              } catch (IOException ex) {
                // If the asset cannot be opened, the fetch is abandoned and the progress dialog
                // closed with an error toast.
                ex.printStackTrace();
                this.trackInfoTask = null;
                this.pendingTrackInfoItem = null;
                if (this.handler != null) {
                  this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio113808.this.removeDialog(3);
                      Toast.makeText(Radio113808.this, R.string.error_could_not_get_track_info,
                          Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else /* downloadable */ {
              // Other tracks have their tags fetched from the URI by a background task.
              FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(infoListener);
              this.trackInfoTask = fetchTask;
              fetchTask.execute(new String[] { item.uri });
            }

          }
        } else {
          // No pending item, for example when a restored dialog has nothing to fetch: the progress
          // dialog is simply removed.
          if (this.handler != null) {
            this.handler.post(new Runnable() {
              @Override
              public final void run() {
                Radio113808.this.removeDialog(3);
              }
            });
          }
        }
        break;

      default:
        break;
    }
  }

  /* Whether the URL differs from the last one whose metadata could not be fetched */
  @SuppressWarnings("checkstyle:AvoidInlineConditionals")
  private boolean isNewHtml(String url) {
    // A null URL returns false, so live streams without a URL skip the fetch; otherwise true
    // unless it equals lastBadHtml. Example: lastBadHtml "u1" and url "u1" gives false.
    boolean result = (url != null)
      ? (!url.equals(this.lastBadHtml)) : false;
    return result;
  }

  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // Task state is cleared immediately; the view work is posted to the main thread.
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;

    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio113808.this.removeDialog(3);
          // Metadata other than the object StreamMetadata.empty() returns is formatted: the song
          // title goes under the item title after two line separators, followed by status,
          // listeners, peak, maximum and bitrate, one per line.
          if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            String title = metadata.getSongTitle();
            if (title.length() > 0) {
              Radio113808.this.trackInfoTitle = item.title + lineSeparator + lineSeparator
                                                    + title;
            } else {
              Radio113808.this.trackInfoTitle = item.title;
            }

            // A non-zero status shows online, zero offline.
            String status = getString((metadata.status != 0)
            ? R.string.metadata_status_online : R.string.metadata_status_offline);
            Radio113808.this.trackInfoShoutcast = status + lineSeparator // status online/offline
                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + lineSeparator
                // current listeners
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator // peak listeners
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                // max listeners
                + getString(R.string.metadata_bitrate, metadata.bitrate); // bitrate
          } else {
            Radio113808.this.trackInfoTitle = item.title;
            Radio113808.this.trackInfoShoutcast = ""; /* Shoutcast metadata */
          }
          // Streams carry no artist, album or year, so those rows are hidden.
          Radio113808.this.trackInfoArtist = "";
          Radio113808.this.trackInfoAlbum = "";
          Radio113808.this.trackInfoYear = "";
          Radio113808.this.trackInfoDescription = item.description;
          Radio113808.this.trackInfoScrollY = 0;
          Radio113808.this.showingTrackInfo = true;

          Radio113808.this.showDialog(2);

          Radio113808.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Brings the download state of the playlist's items in the cache in line with
   * the files on storage and with the AudioService's playback state.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio113808 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (activity.audioCacheService != null)) {
        boolean storageAvailable = isStorageMounted();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty item is compared, so no item counts
          // as current.
          AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.pinned) {
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                    && (!isServicePlaylist || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isServicePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    // A current item that is neither playing nor paused keeps its cache state.
                    continue;
                  }
                  service = activity.audioCacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(url, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without an audio service only the pin and downloaded-file checks run.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.pinned) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
      // Whether any cache entry was changed, autoboxed into the Object result.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The list is redrawn only if the task was not cancelled, something changed and the
      // RecyclerView exists.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && (activity.i_recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.i_recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
