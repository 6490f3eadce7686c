/*
 * Receives PLAY, PAUSE, STOP, NEXT and PREVIOUS as start commands and drives one MediaPlayer per
 * track through Preparing, Playing, Paused and Stopped. A PLAY that names a playlist other than
 * the one held fires the load intent and waits in pendingPlay until a manager calls
 * onPlaylistLoaded. Every state change is written into the shared playlist and sent as a local
 * broadcast. The service goes foreground with a notification once a track starts and leaves it on
 * stop. Downloaded tracks play from the audio cache file instead of the network.
 */
package com.LorbeTix.MusicSince50;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist it is given, with MediaPlayer, and tells the screens
 * through local broadcasts. It writes its state into the playlist, which it shares with the
 * screen that handed it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.LorbeTix.MusicSince50.audio.action.";
    private static final String BROADCAST = "com.LorbeTix.MusicSince50.broadcast.";
    private static final String EXTRA = "com.LorbeTix.MusicSince50.extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** 3 for a radio screen, 0 for a music screen. */
    public int playerType;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY waiting for its playlist to be loaded. */
    private Intent pendingPlay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcasts;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static calls do nothing while no service
        // exists.
        instance = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
        // From Android 8 a channel must exist before startForeground posts the notification on it;
        // low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        // A null or unknown action matches none of the branches and is ignored.
        if (getPlayAction().equals(action)) {
            // Without the extra the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Example: holding playlist "A", a PLAY for "B" with a load intent waits; a PLAY for
            // "A", or one without an id or load intent, plays at once from the held list.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlay = intent;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request, so nothing plays.
                    pendingPlay = null;
                }
            } else {
                // A missing TRACK_INDEX is -1, which resumes a paused track or else starts with
                // the track next() picks when there is no current one.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1), intent.getStringExtra(EXTRA + "TITLE"));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(true);
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        }
        // The system doesn't recreate the service after killing it unless new start intents are
        // waiting.
        return START_NOT_STICKY;
    }

    /** A manager loaded a playlist: a PLAY that waited for it now plays it. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // The work is posted to the main thread, where the player and pendingPlay are used. Only
        // the PLAY whose id matches runs, and a newer PLAY has already replaced an older one in
        // pendingPlay.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Intent play = service.pendingPlay;
                if (play != null && loaded.id != null && loaded.id.equals(play.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                    service.pendingPlay = null;
                    service.setPlaylist(loaded);
                    service.play(play.getIntExtra(EXTRA + "TRACK_INDEX", -1), play.getStringExtra(EXTRA + "TITLE"));
                }
            }
        });
    }

    /**
     * A manager expanded a playlist. The service keeps playing the list it holds until the screen
     * hands it the expanded one, which carries the current track over.
     */
    public static void onPlaylistExpanded(Playlist original)
    {
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getNextAction() { return ACTION + "NEXT"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist takes the current state at once, so a screen reading it sees the
            // service's state.
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** True plays the playlist just handed over from its current track, unless something plays. */
    public void setAutoPlay(boolean autoPlay)
    {
        // Nothing happens while a track is preparing, playing or paused, or for an empty or absent
        // playlist.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
            play(playlist.getCurrentIndex(), null);
        }
    }

    public PlaybackState getState() { return state; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** Whether there is a current track. */
    public boolean isActive()
    {
        return getCurrentItem() != null;
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track comes over the network. */
    public boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        // A remote track with a downloaded file isn't streaming.
        return item != null && item.isRemote() && cachedPath(item) == null;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    private boolean isLoaded()
    {
        // Preparing counts as not loaded, so position and duration are -1 until onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** In ms, or -1 when unknown. */
    public int getPosition()
    {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /** In ms, or -1 when unknown. */
    public int getDuration()
    {
        return isLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int ms)
    {
        if (isLoaded()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            // Screens receive the target position, not one read back from the player.
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            send(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Kept for getRepeatMode while no playlist is held; once one is, its own mode is reported.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaybackOrder getPlaybackOrder()
    {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** Plays a track, the first one for an index out of range; the paused current track resumes. */
    private void play(int index, String title)
    {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: paused on track 3, a PLAY with -1 or 3 resumes it, while a PLAY with 5 starts
        // track 5 in a new player.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            // An invalid index, -1 included, clears the current index and advances as a manual
            // skip, so the track played is the one next() picks from no current track.
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        startCurrent(title);
    }

    private void startCurrent(String title)
    {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // Each track gets a new MediaPlayer, and the old one is released first so two are never
        // alive at once.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; without a
                // folder the uri is the asset path.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes it here.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                String cached = cachedPath(item);
                player.setDataSource(cached != null ? cached : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            error(e.getMessage());
            setState(PlaybackState.Stopped);
            return;
        }
        setNowPlayingText(title != null ? title : item.title);
        // Screens hear of the new track before its state turns Preparing; onPrepared later starts
        // it.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /** The downloaded file of a track, or null when the audio cache keeps none. */
    private String cachedPath(AudioItem item)
    {
        // Only the map registered as "audio_cache.dat" is checked, and it is null while that map
        // isn't registered.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String path = cache != null && cache.isAvailable(item.uri) ? cache.getItemPath(item.uri) : null;
        // A pinned entry whose file is gone plays from the network.
        return path != null && new java.io.File(path).exists() ? path : null;
    }

    private void pause()
    {
        // Pause is ignored while Preparing, so a track still loading starts anyway.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // Leaving foreground removes the notification as well.
        stopForeground(true);
    }

    private void skip(boolean forward)
    {
        if (playlist == null) {
            return;
        }
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        // While stopped, only the index moves and screens are told; otherwise the new track
        // starts, even when the old one was paused.
        if (state == PlaybackState.Stopped) {
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
        } else {
            startCurrent(null);
        }
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
        // The service goes foreground only once sound plays, with the notification carrying the
        // current now-playing text.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        // -1 after an automatic advance ends playback; otherwise the next track starts in a new
        // player.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            startCurrent(null);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        stop();
        error(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion.
        return true;
    }

    private android.app.Notification buildNotification()
    {
        Intent open = new Intent();
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the activity class to open, so tapping the notification
            // returns to that screen; without one, MainActivity opens.
            open.setClassName(this, playlist.id);
        } else {
            open.setClass(this, MainActivity.class);
        }
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            // Screens reading the playlist and those receiving STATE_CHANGED see the same state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        send(intent);
    }

    private void error(String message)
    {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    /** Sent with no category, so that filters with CATEGORY_DEFAULT and those without both match. */
    private void send(Intent intent)
    {
        // Local broadcasts reach only receivers in this app's process.
        broadcasts.sendBroadcast(intent);
    }
}
