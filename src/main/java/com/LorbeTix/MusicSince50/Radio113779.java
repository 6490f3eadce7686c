/*
 * Drives a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and turns button taps and context-menu choices into direct calls on the
 * bound services or into intents for AudioService, AudioCacheService, SetRingtoneService and the
 * playlist manager service. onStart binds AudioService and registers local receivers whose
 * callbacks update the title, time text, seek bar and play/pause buttons, and onStop undoes both.
 * Most UI updates are gated by isPlayingThisPlaylist, so the controls mirror the service only
 * while it holds a playlist that isSameAs this screen's. Track details come from background
 * loaders whose results go into the trackInfo fields and are shown through two managed dialogs,
 * and those fields, the status text and the refresh flags are carried across recreation in the
 * saved instance state.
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
 * Serves as its own click listener for the transport buttons. It is also the item-click and
 * context-menu listener that refreshPlaylistView passes to each PlaylistAdapter it creates. Most
 * fields are declared at the end of the class, after the methods.
 */
public class Radio113779
    extends
        AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that reconciles each playlist item's cache record with the storage state and
     * with what AudioService is doing. It returns whether any record was written, so onPostExecute
     * knows whether to redraw the list. Everything is reached through the radio field, which must
     * point at a live activity before execute. The loop checks isCancelled before each item, so
     * onStop's cancel(true) ends it between items.
     */
    final class CacheSyncTask
        extends
            AsyncTask {
        /**
         * Nothing is undone on cancel: flags and statuses already written to the cache service
         * stay. AsyncTask does not call onPostExecute for a cancelled task, so no redraw follows.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(
                Object[] params) {
            final Playlist currentPlaylist =
                    radio.playlist;
            // Becomes true as soon as any flag or status is written and never goes back to false.
            // One change anywhere is enough to refresh the whole list.
            boolean returnValue = false;
            if (currentPlaylist != null &&
                    radio.audioCacheService != null) {
                // Storage and network state are sampled once per run. A change during the loop is only seen by
                // the next run.
                final boolean storageAvailable = isExternalStorageMounted();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a bound AudioService the pass also manages queued downloads and the
                // playback status of the current item. Without one, the else branch below runs
                // only the pinned and downloaded checks.
                if (radio.audioService != null) {
                    // When the service holds a different playlist, isSelectedPlaylist is false and
                    // the current item is AudioItem.empty(). The playback-status block at the end
                    // of the loop body then does nothing for any row, and every PLAYING or
                    // STREAMING record is downgraded to STOPPED.
                    final boolean isSelectedPlaylist =
                            radio.playlist.isSameAs(
                                    radio.audioService.getPlaylist());
                    final AudioItem currentAudioItem =
                            isSelectedPlaylist ?
                                    radio.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    final int trackCount =
                            radio.playlist.size();
                    // The bound is the size read once before the loop. isCancelled is checked
                    // before each item, so a cancel takes effect between items rather than in the
                    // middle of one.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        final AudioItem audioItem =
                                radio.playlist.getItem(index);
                        if (audioItem != null) {
                            final String fromUri =
                                    audioItem.uri;
                            final boolean isCurrentItem =
                                    audioItem.matches(currentAudioItem);
                            // Only items that already have a cache record are reconciled here. The
                            // playback-status block after this check runs for the current item
                            // whether it has a record or not.
                            if (radio.audioCacheService.hasItem(
                                        fromUri)) {
                                final CacheItem cacheItem =
                                        radio.audioCacheService.getItem(
                                                fromUri);
                                // A permanent item keeps its flag only while storage is mounted and
                                // its cached file exists.
                                if (cacheItem.pinned) {
                                    // Example: a pinned item whose cached file was deleted, or any
                                    // pinned item while external storage is unmounted, has its
                                    // flag cleared and sets returnValue to true.
                                    final boolean hasPermanentlyCachedFile =
                                            storageAvailable &&
                                            isCachedFileAvailable(
                                                    radio,
                                                    cacheItem.fileName);
                                    if (!hasPermanentlyCachedFile) {
                                        radio.audioCacheService.setItemFlag(
                                                fromUri,
                                                false);
                                        returnValue = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean hasPermanentlyCachedFile =
                                            storageAvailable &&
                                            isCachedFileAvailable(
                                                    radio,
                                                    cacheItem.fileName);
                                    if (hasPermanentlyCachedFile) {
                                        radio.audioCacheService.setItemFlag(
                                                fromUri,
                                                true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    returnValue = true;
                                }
                                // Queued items are started only when downloading is allowed at the
                                // time of this run. PLAYING or STREAMING records are downgraded
                                // when they do not belong to the service's current item.
                                final CacheItem.CacheState cacheState =
                                        cacheItem.state;
                                if (downloadAllowed &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    // The name playable here means the item can be fetched to the
                                    // cache: it must be downloadable and must not be a live
                                    // stream.
                                    final boolean playable =
                                            audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream();
                                    if (playable) {
                                        radio.audioCacheService.download(
                                                audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Example: the record for track 2 says STREAMING, but the
                                    // service has moved on to track 3. Track 2's record is then
                                    // set to STOPPED, and the list will redraw.
                                    if (!isSelectedPlaylist ||
                                            !isCurrentItem) {
                                        radio.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        returnValue = true;
                                    }
                                }
                            }
                            // The row the service is on gets its live status on every pass:
                            // STREAMING or PLAYING while playing, PAUSED while paused. When the
                            // service is stopped nothing is written here, and the record keeps
                            // whatever the code above left.
                            if (isSelectedPlaylist &&
                                    isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    returnValue = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(
                                            fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    returnValue = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service is bound. Only the pinned and downloaded reconciliation above is
                    // repeated, with no queue or playback-state handling.
                    final int trackCount =
                            radio.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        final AudioItem audioItem =
                                radio.playlist.getItem(index);
                        if (audioItem != null) {
                            final String fromUri =
                                    audioItem.uri;
                            if (radio.audioCacheService.hasItem(
                                    fromUri)) {
                                final CacheItem cacheItem =
                                        radio.audioCacheService.getItem(
                                                fromUri);
                                if (cacheItem.pinned) {
                                    final boolean hasPermanentlyCachedFile =
                                            storageAvailable &&
                                            isCachedFileAvailable(
                                                    radio,
                                                    cacheItem.fileName);
                                    if (!hasPermanentlyCachedFile) {
                                        radio.audioCacheService.setItemFlag(
                                                fromUri,
                                                false);
                                        returnValue = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean hasPermanentlyCachedFile =
                                            storageAvailable &&
                                            isCachedFileAvailable(
                                                    radio,
                                                    cacheItem.fileName);
                                    if (hasPermanentlyCachedFile) {
                                        radio.audioCacheService.setItemFlag(
                                                fromUri,
                                                true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    returnValue = true;
                                }
                            }
                        }
                    }
                }
            }
            return returnValue;
        }

        /**
         * Runs on the UI thread after doInBackground, receiving the Boolean from returnValue. A
         * full notifyDataSetChanged is used because the pass does not record which rows changed.
         */
        @Override
        protected final void onPostExecute(
                Object result) {
            final Boolean returnValue =
                    (Boolean) result;
            if (!isCancelled() &&
                    returnValue &&
                    radio.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Activity whose playlist, cache service, audio service and RecyclerView this task reads
         * and updates. doInBackground dereferences it without a null check, so it must be set
         * before execute.
         */
        Radio113779 radio;
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver
        extends
            BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action =
                    intent.getAction();
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(
                    action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends
            BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
        }
    }

    /**
     * Handles results from Radio113779_PlaylistManager. A loaded or expanded playlist replaces the
     * activity's playlist, a failed load starts an expansion, and an expansion error stops the
     * refresh spinner. The manager hands the playlist over through its static getCurrentPlaylist,
     * not through the intent.
     */
    public class PlaylistManagerReceiver
        extends
            BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action =
                    intent.getAction();
            if ("com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // autoPlay is decided before playlist is replaced, so it compares the service with
                // the old playlist. The new one is pushed to the service only when the service had
                // no playlist or was already on the list being replaced.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(
                                playlist));
                // Repeat mode is forced to OFF on every load. Playback order is carried over from
                // getPlaylistMode, which at this point still reads the old playlist's order.
                final Playlist.RepeatMode _repeatMode =
                        Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder _playbackOrder =
                        getPlaylistMode();
                final Playlist _currentPlaylist =
                        Radio113779_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current playlist and view untouched.
                // Unlike the expanded branch, this branch does not hide the spinner.
                if (_currentPlaylist != null) {
                    playlist = _currentPlaylist;
                    playlist.repeatMode = _repeatMode;
                    playlist.playbackOrder = _playbackOrder;
                    // Syncing first lets the new playlist take the service's current index and
                    // player state before the view is rebuilt from it.
                    syncPlaylistWithService(
                            playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved back through the manager right away. The
                    // expanded branch skips this step because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(
                                playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // If this screen's playlist is paused in the service, the blinking time
                    // display resumes.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // A load the manager reports as not done falls back to expandPlaylist. That
                // rebuilds the playlist from the resource arrays and shows the spinner.
                expandPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same replacement steps as PLAYLIST_LOADED, except that the list is not saved and
                // the now-playing UI is not refreshed. The spinner is hidden whether or not a
                // playlist came back.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(
                                playlist));
                final Playlist.RepeatMode _repeatMode =
                        Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder _playbackOrder =
                        getPlaylistMode();
                final Playlist _currentPlaylist =
                        Radio113779_PlaylistManager.getCurrentPlaylist();
                if (_currentPlaylist != null) {
                    playlist = _currentPlaylist;
                    playlist.repeatMode = _repeatMode;
                    playlist.playbackOrder = _playbackOrder;
                    syncPlaylistWithService(
                            playlist);
                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(
                                playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // The status travels as an enum name, and valueOf throws IllegalArgumentException
                // for a name PlaylistStatus does not define. Only ERROR_EXPANDING hides the
                // spinner; any other status is ignored.
                final String statusString =
                        intent.getStringExtra(
                                "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(
                                    statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the transport controls. Every action is ignored unless
     * the service is playing this activity's playlist, so playback started elsewhere never changes
     * this screen's title or buttons.
     */
    public class AudioServiceReceiver
        extends
            BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action =
                    intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(
                    action)) {
                // The state extra is an enum name. A missing extra makes valueOf throw
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                final String stateString =
                        intent.getStringExtra(
                                "com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra(
                        "com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                        0);
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(
                                stateString);
                switch (state) {
                    // Preparing shows the pause button at once and zeroes the seek bar and time,
                    // so the new track does not show the previous one's position while it
                    // prepares.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(
                                true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(
                                    0);
                        }
                        setTimeText(
                                "0:00");
                        break;
                    // Paused swaps back to the play button and blinks the time text until the next
                    // state arrives, which calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(
                                false);
                        startBlinking();
                        break;
                    // Stopped clears the title unless the title already shows the no-track text,
                    // so that message stays after a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(
                                false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(
                                                R.string.no_track))) {
                            setTrackTitle(
                                    "");
                        }
                        break;
                    // Playing refreshes the title, time and one-second progress loop through
                    // updateNowPlayingUi before setting the buttons.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(
                                true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change, so the row indicators follow the
                // service.
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // Progress and time both follow the position extra, and a missing extra reads as
                // 0. When no seek bar has been found yet, only the time text is updated.
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra(
                                    "com.LorbeTix.MusicSince50.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(
                            seekPosition);
                    setTimeText(
                            TimeFormatter.format(
                                    seekPosition));
                } else {
                    final int seekPosition =
                            intent.getIntExtra(
                                    "com.LorbeTix.MusicSince50.extra.SEEK_POSITION",
                                    0);
                    setTimeText(
                            TimeFormatter.format(
                                    seekPosition));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked while the service is stopped, unless the title already shows no-track,
                // which matches what the Stopped branch above leaves.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.no_track);
                } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(
                                            R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(
                        nowPlayingText);
            } else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(
                    action) &&
                    "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(
                    action)) {
                final String errorMessage =
                        intent.getStringExtra(
                                "com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(
                            errorMessage);
                }
            }
        }
    }

    /**
     * Negative positions are dropped before they reach the playlist. Any other position goes to
     * playTrackAt, which itself checks that the adapter has an item there.
     */
    @Override
    public final void onItemClick(
            int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(
                position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry is added with a CONTEXT_MENU_ constant as
     * its group id and the row position as its item id, which is how onContextItemSelected reads
     * them back. The ringtone, notification, alarm and share entries appear only when the matching
     * allowed flag is set, and the ringtone entry also needs hasTelephony.
     */
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu,
            int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(
                    position)) {
                final AudioItem item =
                        playlist.getItem(
                                position);
                if (item != null) {
                    menu.setHeaderTitle(
                            item.title);
                    menu.add(
                            CONTEXT_MENU_TRACK_INFO,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    // A null item gets the generic header and no track-info entry, since that
                    // action needs the item.
                    menu.setHeaderTitle(
                            R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed &&
                        hasTelephony()) {
                    menu.add(
                            Radio113779.CONTEXT_MENU_RINGTONE,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(
                            Radio113779.CONTEXT_MENU_NOTIFICATION_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(
                            Radio113779.CONTEXT_MENU_ALARM_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(
                            Radio113779.CONTEXT_MENU_SHARE,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns the same string resource that onCreate uses as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
                R.string.Radio113779_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return Radio113779.TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return Radio113779.HANDLE_CUSTOM_WINDOW_COLOR;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                Radio113779.PARENT_CLASSES_ARRAY_ID);
    }

    @Override
    protected boolean isDetailActivity() {
        return Radio113779.DETAIL_ACTIVITY;
    }

    /**
     * Delegates to the shared static ParentChecker with the fixed PARENT_CLASS key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio113779.parentChecker.isReachable(
                this,
                Radio113779.PARENT_CLASS);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return Radio113779.USE_TOOLBAR;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsAndSet. If access is now granted and a request is still pending, the
     * flow continues into the storage-permission step with the saved type and row. If access is
     * not granted, the pending pair is cleared so a later permission result cannot act on it.
     * Every request code, 50 included, is also passed to the superclass.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingPositionIndex != -1) {
                        requestPermissionAndSet(
                                pendingRequestCode,
                                pendingPositionIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPositionIndex = -1;
                }
                break;
        }
        super.onActivityResult(
                requestCode,
                resultCode,
                data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode controls by view id. The service commands are startService
     * intents built from the bound service's own action strings and class, so nothing is sent
     * until onServiceConnected has set audioService.
     */
    @Override
    public void onClick(
            View view) {
        if (view != null) {
            final int viewId =
                    view.getId();
            // Play first makes this activity's playlist the service's playlist, then starts at the
            // playlist's current index, or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(
                            playlist);
                    audioService.playerType = 3;
                    final Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    intent.putExtra(
                            "com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0);
                    intent.putExtra(
                            "com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                            3);
                    startService(
                            intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service only when it is playing this playlist. Otherwise
                // they move the local current index and redraw, so the change takes effect on the
                // next play. With no playlist at all a toast is shown.
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(
                            Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between two orders: SEQUENTIAL switches to
                // SHUFFLE, and any other order switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.PlaybackOrder.SHUFFLE,
                            getString(
                                    R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(
                                    R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or mode counts as OFF, so the first tap then selects ONE_TRACK; setRepeatMode
                // still updates the service and preferences when there is no playlist.
                final Playlist.RepeatMode repeatMode =
                        playlist != null && playlist.repeatMode != null ?
                                playlist.repeatMode :
                                Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(
                                        R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(
                                        R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id carries the action, as set in
     * onCreateItemContextMenu. When the bound service is available, an action calls it directly.
     * When the cache service is not bound, download and delete fall back to an intent that is
     * started after the switch through eventServiceIntent. Unknown groups go to the superclass,
     * and every handled group returns true even when its guards skipped the action.
     */
    @Override
    public boolean onContextItemSelected(
            final MenuItem menuItem) {
        final int position =
                menuItem.getItemId();
        // An item id of -1 skips every row action and goes straight to the superclass.
        if (position != -1) {
            final int menuId =
                    menuItem.getGroupId();
            Intent eventServiceIntent = null;
            switch (menuId) {
                // The item is stored before showDialog because onPrepareDialog for the progress
                // dialog reads pendingTrackInfoItem to decide which loader to start.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem item =
                                playlist.getItem(
                                        position);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(
                                    DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Ringtone, notification and alarm share one flow with request codes 1, 2 and 3.
                // Without write-settings access the user is first sent to the settings screen;
                // with it, the storage permission is checked next. The same codes select the
                // ringtone type in requestPermissionAndSet and onRequestPermissionsResult.
                case Radio113779.CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(
                                    1,
                                    position);
                        } else {
                            requestWriteSettingsAndSet(
                                    1,
                                    position);
                        }
                    }
                    break;
                case Radio113779.CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(
                                    2,
                                    position);
                        } else {
                            requestWriteSettingsAndSet(
                                    2,
                                    position);
                        }
                    }
                    break;
                case Radio113779.CONTEXT_MENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(
                                    3,
                                    position);
                        } else {
                            requestWriteSettingsAndSet(
                                    3,
                                    position);
                        }
                    }
                    break;
                case Radio113779.CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        // Share builds a plain-text send intent from the row's metadata and starts
                        // it without wrapping it in a chooser. A missing playlist or item only
                        // shows a toast. An empty built text falls back to the listening_to text
                        // with the app name.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem selectedAudioItem =
                                    playlist.getItem(
                                            position);
                            if (selectedAudioItem != null) {
                                String shareText =
                                        buildNowPlayingText(
                                                selectedAudioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            ColorHelper.getAppName(
                                                    this,
                                                    stationNameId));
                                }
                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType(
                                        "text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(
                                    shareIntent);
                        }
                    }
                    break;
                // Play-next asks the cache service to download the item and gives it a
                // PendingIntent that starts AudioService playing this row. The play intent also
                // carries the playlist id, the manager's action prefix, the title when present,
                // and a PendingIntent for the manager's load intent for PLAYLIST_FILENAME. Live
                // streams and items that are not downloadable are skipped without a message.
                case CONTEXT_MENU_QUEUE_PLAY_NEXT:
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(
                                        position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(). The
                            // system treats PendingIntents that differ only in extras and share a
                            // request code as the same one, so distinct codes keep one pending
                            // play from reusing another's extras.
                            final int notificationRequestCode =
                                    RequestCodes.next();
                            final Playlist currentPlaylist =
                                    playlist;
                            final String title = audioItem.title;
                            final Intent intent =
                                    new Intent(
                                            "com.LorbeTix.MusicSince50.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            intent.putExtra(
                                    "com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                                    position);
                            intent.putExtra(
                                    "com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                                    3);
                            if (currentPlaylist != null) {
                                intent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra(
                                    "com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio113779_PlaylistManager.getActionPrefix());
                            if (title != null &&
                                    !title.isEmpty()) {
                                intent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.TITLE",
                                        title);
                            }
                            final Intent loadIntent =
                                    Radio113779_PlaylistManager.buildLoadIntent(
                                            this,
                                            PLAYLIST_FILENAME);
                            intent.putExtra(
                                    "com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));
                            final PendingIntent notificationIntent =
                                    PendingIntent.getService(
                                            this,
                                            notificationRequestCode,
                                            intent,
                                            0);
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY true, started immediately here rather than through
                            // eventServiceIntent.
                            if (notificationIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(
                                            audioItem.uri,
                                            false,
                                            true,
                                            notificationIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.LorbeTix.MusicSince50.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.LorbeTix.MusicSince50.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
                                            notificationIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queue-download fetches without autoplay. When the cache service is bound it is
                // called directly; otherwise an intent with AUTOPLAY false is started after the
                // switch.
                case CONTEXT_MENU_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(
                                        position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri);
                            } else {
                                eventServiceIntent = new Intent(
                                        "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                eventServiceIntent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.FROM_URI",
                                        audioItem.uri);
                                eventServiceIntent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.AUTOPLAY",
                                        false);
                            }
                        }
                    }
                    break;
                // Cancel has no intent fallback, so with the cache service unbound nothing
                // happens.
                case CONTEXT_MENU_QUEUE_CANCEL:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem =
                                    playlist.getItem(
                                            position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(
                                        audioItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_QUEUE_PLAY:
                case CONTEXT_MENU_PLAY:
                    playTrackAt(
                            position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and reset act only on the row the service is currently on, and only
                // in this same playlist. Autoplay is switched off before the command is sent.
                case CONTEXT_MENU_QUEUE_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(
                                    audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(
                                            position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(
                                        false);
                                eventServiceIntent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_QUEUE_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(
                                    audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(
                                            position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(
                                        false);
                                eventServiceIntent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                            }
                        }
                    }
                    break;
                // When the row is current, reset rewinds the service to 0. In both cases the
                // item's cached size is set to 0, and the list redraws only if a cache call was
                // made. With no cache service and a non-current row nothing changes.
                case CONTEXT_MENU_QUEUE_STATE_RESET:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean cachingDone = false;
                            if (playlist.isSameAs(
                                    audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(
                                            position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(
                                        false);
                                audioService.seekTo(
                                        0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(
                                            playlist.getUri(
                                                    position),
                                            0);
                                }
                                cachingDone = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getUri(
                                                position),
                                        0);
                                cachingDone = true;
                            }
                            if (cachingDone) {
                                final RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Delete removes the cached copy, either directly when the cache service is bound
                // or through a DELETE intent started after the switch.
                case CONTEXT_MENU_QUEUE_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(
                                        position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(
                                        audioItem.uri);
                            } else {
                                eventServiceIntent = new Intent(
                                        "com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                eventServiceIntent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.FROM_URI",
                                        audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(
                            menuItem);
            }
            // Single place where the deferred intents from download, pause, stop and delete are
            // started, so each branch only has to set eventServiceIntent.
            if (eventServiceIntent != null) {
                startService(
                        eventServiceIntent);
            }
            return true;
        }
        return super.onContextItemSelected(
                menuItem);
    }

    /**
     * Sets up the controls, the list and the restored state, then decides how to get a playlist.
     * If the manager is already loading or expanding, onCreate only restores flags and the spinner
     * and waits for the broadcast. If the track arrays are expandable, it asks the manager to load
     * the saved file. Otherwise it builds the playlist directly from the resource arrays. The
     * service bind happens later, in onStart.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(
                savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
        setToolbarTitle(
                R.string.Radio113779_activity_title);
        // The transport controls come from a ViewStub filled with radio_controls.
        // setInflatedId(NO_ID) leaves the inflated root with whatever id its own layout gives it,
        // and the stub is hidden if inflation yields nothing.
        final ViewStub controlsViewStub =
                (ViewStub) findViewById(
                        R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(
                    R.layout.radio_controls);
            controlsViewStub.setInflatedId(
                    View.NO_ID);
            final View controlsView =
                    controlsViewStub.inflate();
            if (controlsView == null) {
                controlsViewStub.setVisibility(
                        View.GONE);
            }
        }
        // Each button is looked up only if it is not already cached. updatePlayPauseButtons
        // repeats the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(
                    this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(
                    this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(
                    R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(
                    this);
        }
        // The RecyclerView must exist in audio_main, because it is used without a null check here
        // and in several handlers.
        recyclerView = (RecyclerView) findViewById(
                R.id.recycler);
        recyclerView.setHasFixedSize(
                true);
        layoutManager = new LinearLayoutManager(
                this);
        recyclerView.setLayoutManager(
                layoutManager);
        // stationNameId starts at -1 and is filled once from the theme index. It is later passed
        // to ColorHelper.getAppName for the share-text fallbacks.
        if (stationNameId == -1) {
            stationNameId = ColorHelper.getThemeIndex(
                    this);
        }
        // trackInfoRequested is true when the track-info dialog was showing or still loading
        // before recreation. It makes the load request below use a max age of 0 instead of one
        // day.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            trackInfoRequested =
                    savedInstanceState.getBoolean(
                            SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastFailedHtml =
                    savedInstanceState.getString(
                            SAVED_LAST_BAD_7_HTML);
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable(
                            SAVED_GETTING_TRACK_INFO);
            // A saved pending item means the loader was interrupted. onPrepareDialog reads
            // pendingTrackInfoItem when the progress dialog is prepared, so restoring it here lets
            // that dialog start loading again.
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(
                            SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(
                            SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(
                            SAVED_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(
                            SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(
                            SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(
                            SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(
                            SAVED_TRACK_INFO_SCROLL_Y,
                            0);
            // The restored title goes back through setTrackTitle, which also stores it in
            // statusText again.
            statusText =
                    savedInstanceState.getString(
                            SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(
                        statusText);
            }
            refreshProgressPending =
                    savedInstanceState.getBoolean(
                            SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh =
                    savedInstanceState.getBoolean(
                            SAVED_NEEDS_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(
                            SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        final Intent intent =
                getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack selects a row to play once both the playlist and the service are
            // ready, and -1 means none. fromNotification suppresses the default autoplay of row 0.
            autoPlayTrack =
                    intent.getIntExtra(
                            EXTRA_AUTO_PLAY_TRACK,
                            -1);
            fromNotification =
                    intent.getBooleanExtra(
                            "fromNotification",
                            false);
        }
        // Autoplay of row 0 is wanted only on a fresh launch that did not come from the
        // notification. A recreation with a non-null saved state never triggers it.
        autoPlayPending = savedInstanceState == null &&
                !fromNotification;
        if (!Radio113779_PlaylistManager.isLoadingOrExpanding(
                this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio113779_track_types,
                    R.array.Radio113779_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 hours, passed as the max age of the saved playlist file. When
                // a track-info dialog was showing or pending, 0 is passed instead.
                final long maxAgeMillis = !showingTrackInfo &&
                        !trackInfoRequested ?
                        86400000L : 0L;
                loadPlaylistIfFresh(
                        maxAgeMillis);
            } else {
                // Non-expandable tracks are built here from the four resource arrays, with the
                // same name, id, source, order and repeat mode that expandPlaylist gives the
                // playlist it hands to the manager.
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(
                                this);
                builder.name = PLAYLIST_PATH;
                final Playlist.PlaylistBuilder arrayBuilder =
                        builder.addTracks(
                                this,
                                R.array.Radio113779_track_files,
                                R.array.Radio113779_track_titles,
                                R.array.Radio113779_track_descriptions,
                                R.array.Radio113779_track_types);
                arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                arrayBuilder.playbackOrder = getPlaylistMode();
                arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
                arrayBuilder.id = getClass().getName();
                playlist = arrayBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start still computes the expandable flags; after
            // recreation they come from the saved state. The spinner is shown only for an
            // expansion, not for a load.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio113779_track_types,
                        R.array.Radio113779_track_files);
            }
            if (Radio113779_PlaylistManager.isExpanding(
                    this)) {
                showRefreshSpinner();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));
        final WindowManager windowManager =
                (WindowManager) getSystemService(
                        Context.WINDOW_SERVICE);
        final Display display =
                windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation =
                    display.getRotation();
        }
        // -1 means there is no palette color yet, so the tint is taken from the toolbar theme.
        // onToolbarSwatchReady calls this again with a real color.
        applyToolbarColor(
                -1);
    }

    /**
     * Creates the two managed dialogs. Their content is filled in onPrepareDialog, which Activity
     * calls each time showDialog displays one.
     */
    @Override
    protected Dialog onCreateDialog(
            int id) {
        Dialog dialog = null;
        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can find its text and scroll views. Both OK and cancel clear showingTrackInfo, which
            // is saved across recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(
                                this).inflate(
                                R.layout.audio_track_info,
                                null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(
                                this).setTitle(R.string.audio_context_menu_track_info).setView(
                                trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog progressDialog =
                        new ProgressDialog(
                                this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(
                                R.string.getting_track_info));
                progressDialog.setIndeterminate(
                        true);
                // Cancelling the spinner cancels the running loader and drops the pending item.
                // removeDialog then discards the instance, so the next showDialog creates and
                // prepares a fresh one. With no stored task, cancelling only dismisses the dialog.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(
                                            true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(
                                            DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(
                        id);
                break;
        }
        return dialog;
    }

    /**
     * Share is either pinned to the action bar or removed, depending on shareMenuEnabled. The
     * refresh item is kept only when needsRefresh is set, and it is stored in refreshItem so
     * showRefreshSpinner can expand its action view. A spinner requested before the menu existed,
     * recorded in refreshProgressPending, is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {
        final MenuInflater inflater =
                getMenuInflater();
        inflater.inflate(
                R.menu.radio_list_options_menu,
                menu);
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem =
                    menu.findItem(
                            R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(
                    R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(
                    R.id.refresh);
            if (refreshProgressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(
                    R.id.refresh);
        }
        return super.onCreateOptionsMenu(
                inflater,
                menu,
                false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info loader so it does not post dialog work for a destroyed activity, and
     * drops the service reference. Unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(
                    true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled starts true. Branches that set it to false let the superclass see the item as well,
     * and the shuffle entries do this even after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, because the expansion replaces the list and
            // refreshPlaylistView scrolls back to the saved index.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.PlaybackOrder.SEQUENTIAL,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.PlaybackOrder.SHUFFLE,
                        null);
                handled = false;
                break;
            // The repeat entries need a playlist. Without one they pass to the superclass and
            // change nothing here.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                } else {
                    handled = false;
                }
                break;
            // The share text prefers what the service reports while it is active: listening_to
            // with the now-playing text, followed by the URI when the current item is remote.
            // Otherwise buildNowPlayingText describes the playlist's current row, and the app name
            // is the last fallback. Example: now-playing text "Song A" with a remote item gives
            // the listening_to text for "Song A", a space, then the item's URI.
            case R.id.share:
                String shareCurrentText = "";
                if (audioService != null &&
                        audioService.isActive()) {
                    final String nowPlayingTitle =
                            audioService.getNowPlayingText();
                    if (nowPlayingTitle != null &&
                            nowPlayingTitle.length() > 0 &&
                            !nowPlayingTitle.equals(
                                    getString(
                                            R.string.no_track))) {
                        shareCurrentText = getString(
                                R.string.listening_to,
                                nowPlayingTitle);
                    }
                    final AudioItem nowPlayingItem =
                            audioService.getCurrentItem();
                    if (nowPlayingItem != null &&
                            nowPlayingItem.isRemote()) {
                        if (shareCurrentText.length() > 0) {
                            shareCurrentText += " ";
                        }
                        shareCurrentText += nowPlayingItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem =
                                playlist.getCurrentItem();
                        shareCurrentText = buildNowPlayingText(
                                currentItem);
                    }
                }
                if (shareCurrentText.length() == 0) {
                    shareCurrentText = getString(
                            R.string.listening_to,
                            ColorHelper.getAppName(
                                    this,
                                    stationNameId));
                }
                final Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType(
                        "text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        shareCurrentText);
                startActivity(
                        shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(
                item);
    }

    /**
     * Saves the scroll position and current track on every pause. retainingConfig is reset here
     * because onRetainCustomNonConfigurationInstance sets it only during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For DIALOG_TRACK_INFO, copies the trackInfo fields into the view and hides each heading,
     * divider and text whose value is empty. For DIALOG_GET_TRACK_INFO, this is where loading
     * starts, chosen by the kind of item: stream metadata for live streams, asset tags for bundled
     * files, and a fetch for everything else.
     */
    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog) {
        super.onPrepareDialog(
                id,
                dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo asked for it and the view has been
                // inflated.
                if (!showingTrackInfo ||
                        trackInfoView == null) {
                    return;
                }
                TextView trackInfoTextView =
                        (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                if (trackInfoTextView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    // The other fields are hidden instead of being replaced.
                    trackInfoTextView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(
                                    R.string.track_has_no_title));
                }
                final View artistHeading =
                        trackInfoView.findViewById(
                                R.id.artist_heading);
                final View artistLine =
                        trackInfoView.findViewById(
                                R.id.artist_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(
                                trackInfoArtist);
                        trackInfoTextView.setVisibility(
                                View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(
                                View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(
                                View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(
                                View.GONE);
                    }
                }
                final View albumHeading =
                        trackInfoView.findViewById(
                                R.id.album_heading);
                final View albumLine =
                        trackInfoView.findViewById(
                                R.id.album_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(
                                trackInfoAlbum);
                        trackInfoTextView.setVisibility(
                                View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(
                                View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(
                                View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(
                                View.GONE);
                    }
                }
                final View yearHeading =
                        trackInfoView.findViewById(
                                R.id.year_heading);
                final View yearLine =
                        trackInfoView.findViewById(
                                R.id.year_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(
                                trackInfoYear);
                        trackInfoTextView.setVisibility(
                                View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(
                                View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(
                                View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(
                                View.GONE);
                    }
                }
                final View shoutcastHeading =
                        trackInfoView.findViewById(
                                R.id.shoutcast_heading);
                final View shoutcastLine =
                        trackInfoView.findViewById(
                                R.id.shoutcast_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(
                                trackInfoShoutcast);
                        trackInfoTextView.setVisibility(
                                View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(
                                View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(
                                View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(
                                View.GONE);
                    }
                }
                final View descriptionHeading =
                        trackInfoView.findViewById(
                                R.id.description_heading);
                final View descriptionLine =
                        trackInfoView.findViewById(
                                R.id.description_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(
                                trackInfoDescription);
                        trackInfoTextView.setVisibility(
                                View.VISIBLE);
                        // The scroll offset saved in onSaveInstanceState is applied in a posted
                        // Runnable, so it runs after the scroll view has been laid out with its
                        // new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(
                                View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(
                                View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(
                                View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem audioItem =
                        pendingTrackInfoItem;
                if (audioItem != null) {
                    // A live stream loads its metadata unless its URL is the one that failed last.
                    // In that case the dialog is shown at once with empty metadata instead of
                    // retrying.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(
                                audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            final RemoteInfoTask.LoadCallback streamInfoCallback =
                                    new RemoteInfoTask.LoadCallback() {
                                        public void onLoaded(
                                                StreamMetadata result) {
                                            showTrackInfo(
                                                    audioItem,
                                                    result);
                                        }

                                        // remember the address whose load failed
                                        public void onError(String url, int loadState) {
                                            // Only the two load states tested here record the URL
                                            // as failed. Any error still shows the dialog, with
                                            // empty metadata.
                                            if (loadState == -3 || loadState == -1) {
                                                lastFailedHtml = url;
                                            }
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    };
                            final RemoteInfoTask remoteInfoTask =
                                    new RemoteInfoTask(
                                            streamInfoCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(
                                    new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(
                                    audioItem,
                                    StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        // On failure the dialog is filled from the item alone; on success the
                        // tags that were read are added.
                        final TrackInfoCallback callback =
                                new TrackInfoCallback() {
                                    public void onTrackInfo(
                                            final TrackInfo info) {
                                        // Success and failure both close the spinner and open the
                                        // info dialog. On success this happens directly in the
                                        // callback, and on failure it is posted through handler.
                                        // Artist, album and year from the tags are set after
                                        // populateTrackInfo, because that method blanks them.
                                        boolean successful = info != null;
                                        if (successful) {
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;
                                            removeDialog(Radio113779.DIALOG_GET_TRACK_INFO);
                                            populateTrackInfo(audioItem, StreamMetadata.empty());
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            showingTrackInfo = true;
                                            showDialog(Radio113779.DIALOG_TRACK_INFO);
                                        }
                                        if (!successful) {
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;
                                            if (handler != null) {
                                                handler.post(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                removeDialog(
                                                                        Radio113779.DIALOG_GET_TRACK_INFO);
                                                                populateTrackInfo(
                                                                        audioItem,
                                                                        StreamMetadata.empty());
                                                                showingTrackInfo = true;
                                                                showDialog(
                                                                        Radio113779.DIALOG_TRACK_INFO);
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                };
                        // Bundled files are opened from assets, under the playlist folder when one
                        // is set. Example: folder "music" and uri "a.mp3" give "music/a.mp3"; with
                        // a null or empty folder the uri is used alone.
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetInfoTask =
                                    new AssetInfoTask(
                                            callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                final String filename = audioItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                String name =
                                        folder != null &&
                                                !"".equals(
                                                        folder) ?
                                                folder + "/" + filename :
                                                filename;
                                final AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(
                                                name);
                                assetInfoTask.execute(
                                        new AssetFileDescriptor[] { assetFileDescriptor });
                            } catch (final IOException ex) {
                                // If the asset cannot be opened, the dialog still appears with the
                                // item's own data. break leaves the switch without starting a
                                // loader.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(
                                                            DIALOG_GET_TRACK_INFO);
                                                    populateTrackInfo(
                                                            audioItem,
                                                            StreamMetadata.empty());
                                                    showingTrackInfo = true;
                                                    showDialog(
                                                            DIALOG_TRACK_INFO);
                                                }
                                            });
                                }
                                break;
                            }
                        } else {
                            // Any other item that is not a live stream or an asset is looked up by
                            // URI through FetchTrackInfoTask.
                            final FetchTrackInfoTask fetchTrackInfoTask =
                                    new FetchTrackInfoTask(
                                            callback);
                            trackInfoTask = fetchTrackInfoTask;
                            fetchTrackInfoTask.execute(
                                    new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to load, so the progress dialog is
                    // removed in a posted Runnable rather than during this prepare call.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(
                                                DIALOG_GET_TRACK_INFO);
                                    }
                                });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu) {
        return super.onPrepareOptionsMenu(
                menu);
    }

    /**
     * Codes 1, 2 and 3 are the storage-permission requests from requestPermissionAndSet, and a
     * grant applies the matching sound type to the saved row. Whatever the outcome, the pending
     * pair is cleared at the end, including for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(
                            pendingPositionIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(
                            pendingPositionIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(
                            pendingPositionIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPositionIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return. Status EXPANDED triggers a new
     * expansion, and SAVED reloads the file if it is no older than 24 hours. Any other status
     * leaves the current playlist in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus =
                    Radio113779_PlaylistManager.getStatus(
                            this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfFresh(
                        86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState) {
        super.onRestoreInstanceState(
                savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The pending item is saved only when non-null, and the
     * scroll offset only while the info dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(
            Bundle savedInstanceState) {
        super.onSaveInstanceState(
                savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(
                    SAVED_GETTING_TRACK_INFO,
                    pendingTrackInfoItem);
        }
        savedInstanceState.putString(
                SAVED_LAST_BAD_7_HTML,
                lastFailedHtml);
        savedInstanceState.putBoolean(
                SAVED_SHOWING_TRACK_INFO,
                showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(
                            R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                        SAVED_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString(
                SAVED_TRACK_INFO_TITLE,
                trackInfoTitle);
        savedInstanceState.putString(
                SAVED_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        savedInstanceState.putString(
                SAVED_TRACK_INFO_ARTIST,
                trackInfoArtist);
        savedInstanceState.putString(
                SAVED_TRACK_INFO_YEAR,
                trackInfoYear);
        savedInstanceState.putString(
                SAVED_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        savedInstanceState.putString(
                SAVED_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        savedInstanceState.putBoolean(
                SAVED_START_PROGRESS_WHEN_ACTION_READY,
                refreshProgressPending);
        savedInstanceState.putBoolean(
                SAVED_NEEDS_REFRESH_ACTION,
                needsRefresh);
        savedInstanceState.putBoolean(
                SAVED_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        savedInstanceState.putString(
                SAVED_STATUS_TEXT,
                statusText);
    }

    /**
     * Starts and binds AudioService once per start, with bindRequested blocking a second request
     * while the first is in flight. It then registers the three local receivers if they are
     * absent. On a first start audioService is still null at the final call, so the UI is then
     * filled in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(
                this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // With BIND_AUTO_CREATE the system creates the service if needed. The START action
                // and the player-type extra travel in the binding intent.
                final Intent startIntent =
                        new Intent(
                                "com.LorbeTix.MusicSince50.audio.action.START",
                                null,
                                this,
                                AudioService.class);
                startIntent.putExtra(
                        "com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                        3);
                bindService(
                        startIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field back to null, so every registration is paired with
        // exactly one unregistration.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter(
                            "com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.LorbeTix.MusicSince50.broadcast.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter(
                            "com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter(
                            "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter);
            }
        }
        // Update UI to show current audio state if the service is running
        updateNowPlayingUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the service and unregisters all receivers. The
     * cached title and seek-bar views are dropped so they are looked up again, and the spinner
     * state is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio113779_PlaylistManager.isSavingOrExpanding(
                    this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(
                    true);
            cacheSyncTask = null;
        }
        // Unbinding does not clear audioService; the reference stays until onDestroy or the next
        // onServiceConnected.
        if (serviceBound) {
            unbindService(
                    audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * An accent of -1 means no swatch, and the controls background is left as it is. The toolbar
     * color is passed on unchanged, where -1 again means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(
            int accentSwatch,
            int toolbarSwatch) {
        if (accentSwatch != -1) {
            accentColor = accentSwatch;
            final LinearLayout transportLayout =
                    (LinearLayout) findViewById(
                            R.id.music_controls);
            if (transportLayout != null) {
                transportLayout.setBackgroundColor(
                        accentColor);
            }
        }
        applyToolbarColor(
                toolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main, which must contain the recycler, the music_controls stub and the
     * contentAdLayout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(
                R.layout.audio_main);
    }

    /**
     * Formats an item as "title (album, artist, year)" using only the parts that are present,
     * appends the URI for remote items, and uses the URI alone when there is no title. Example:
     * title "Blue", empty album, artist "Kay" and year "1961" give "Blue (Kay, 1961)". The result
     * is always wrapped in R.string.listening_to, even when shareText is empty.
     */
    private String buildNowPlayingText(
            final AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null &&
                    title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null &&
                        album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null &&
                        artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null &&
                        year.length() > 0) {
                    hasYear = true;
                }
                shareText = title;
                if (hasAlbum ||
                        hasArtist ||
                        hasYear) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null &&
                        uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(
                R.string.listening_to,
                shareText);
    }

    /**
     * Stores the request code and row first, because the rationale dialog and
     * onRequestPermissionsResult later read these fields instead of the parameters. With storage
     * permission already granted, the sound is applied at once and the pair is cleared. Otherwise
     * the permission is requested, with the rationale dialog first when the system says one is
     * due.
     */
    private void requestPermissionAndSet(
            int requestCode,
            int position) {
        pendingRequestCode = requestCode;
        pendingPositionIndex = position;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio113779.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPositionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPositionIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code only clears the
        // pending pair.
        switch (requestCode) {
            case 1:
                setAudioAs(
                        position,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(
                        position,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(
                        position,
                        RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPositionIndex = -1;
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, but only if it is no older than the
     * given age. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylistIfFresh(
            long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.action.LOAD",
                null,
                this,
                Radio113779_PlaylistManager.class);
        intent.putExtra(
                "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(
                intent);
    }

    /**
     * Clears the task and the pending item, then posts the dialog swap to handler. Because the
     * pending item is cleared first, a recreation before the post runs does not restart the load.
     * The scroll offset is reset to the top for the new content.
     */
    private void showTrackInfo(
            final AudioItem audioItem,
            final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(
                                    DIALOG_GET_TRACK_INFO);
                            populateTrackInfo(
                                    audioItem,
                                    metadata);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(
                                    DIALOG_TRACK_INFO);
                            isNewHtml(
                                    audioItem.uri);
                        }
                    });
        }
    }

    /**
     * Applies the order to both the local playlist and the service's playlist, which may be
     * separate objects, then stores it under PLAYLIST_MODE. commit writes synchronously, unlike
     * apply. A null or empty message skips the toast.
     */
    private void setPlaylistMode(
            Playlist.PlaybackOrder order,
            String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        final Playlist servicePlaylist =
                audioService != null ?
                        audioService.getPlaylist() :
                        null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        order.name());
                editor.commit();
            }
        }
        if (message != null &&
                message.length() > 0) {
            showToast(
                    message);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode, but the service receives the mode through
     * setRepeatMode and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode,
            String message) {
        if (audioService != null) {
            audioService.setRepeatMode(
                    mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null &&
                message.length() > 0) {
            showToast(
                    message);
        }
    }

    /**
     * Uses a fixed file name, separate from the per-activity file that getPreferences uses for the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.LorbeTix.MusicSince50.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Fills the info fields from an item and optional stream metadata. With real metadata, the
     * title gains the stream's song title after a blank line, and the shoutcast text lists status,
     * listeners, peak, maximum and bitrate one per line. StreamMetadata.empty() is detected by
     * identity, not by content. Artist, album and year are always cleared, so a caller with tag
     * data must set them afterwards, as the asset and fetch callback does.
     */
    void populateTrackInfo(
            final AudioItem audioItem,
            final StreamMetadata metadata) {
        if (metadata != null &&
                metadata != StreamMetadata.empty()) {
            final String lineSep =
                    System.getProperty(
                            "line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A status of 0 selects the offline text, and any other value selects the online text.
            trackInfoShoutcast = getString(
                    metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSep + getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners) + lineSep + getString(
                    R.string.metadata_peak_listeners,
                    metadata.peakListeners) + lineSep + getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners) + lineSep + getString(
                    R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription =
                audioItem.description;
    }

    /**
     * The same listener receives both OK and Cancel, so callers switch on which. Back or a touch
     * outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(
                this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. The playing argument counts only when the service holds
     * this playlist, so a screen for another list shows play.
     */
    private void updatePlayPauseButtons(
            boolean playing) {
        final boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(
                        View.GONE);
            } else {
                playButton.setVisibility(
                        View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(
                        View.VISIBLE);
            } else {
                pauseButton.setVisibility(
                        View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * service's path for that name. Because it checks the file system, CacheSyncTask calls it off
     * the UI thread.
     */
    private static boolean isCachedFileAvailable(
            final Radio113779 radio,
            final String filename) {
        return radio.audioCacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                new File(
                        radio.audioCacheService.getItemPath(
                                filename)).exists();
    }

    /**
     * True for any non-null string other than lastFailedHtml, which the stream loader's onError
     * sets to the URL that failed. onPrepareDialog uses it to skip a URL that failed last time.
     */
    private boolean isNewHtml(
            String html) {
        return html != null &&
                !html.equals(
                        lastFailedHtml);
    }

    /**
     * Stores the pending pair, then asks the user to open the system write-settings page for this
     * package. The result comes back in onActivityResult with request code 50. Declining or
     * cancelling clears the pair.
     */
    private void requestWriteSettingsAndSet(
            int requestCode,
            int position) {
        pendingRequestCode = requestCode;
        pendingPositionIndex = position;
        showConfirmDialog(
                getString(
                        R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse(
                                                "package:com.LorbeTix.MusicSince50"));
                                Radio113779.this.startActivityForResult(
                                        intent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPositionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPositionIndex = -1;
                    }
                });
    }

    /**
     * Makes the given playlist the service's playlist, first carrying over the service's position.
     * When the service's list does not match but isSameAs the new one, the current index comes
     * from the service's own index if it still points at the item being played, and otherwise from
     * a search of the new list by item and then by URI. If the service holds a different list, the
     * method returns without handing the new one over.
     */
    private void syncPlaylistWithService(
            final Playlist playlist) {
        if (audioService != null &&
                playlist != null) {
            final Playlist serviceAudioPlaylist =
                    audioService.getPlaylist();
            if (serviceAudioPlaylist != null) {
                Playlist.prepare();
                if (!serviceAudioPlaylist.matches(
                        Radio113779.this.playlist)) {
                    if (!serviceAudioPlaylist.isSameAs(
                            playlist)) {
                        return;
                    }
                    int trackIndex =
                            serviceAudioPlaylist.getCurrentIndex();
                    // Example: the service's index is 4, but item 4 is no longer the item it is
                    // playing. The item is then looked up in the new list, first as an object and
                    // then by URI, and a result of -1 leaves the current index unchanged.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    serviceAudioPlaylist.getItem(
                                            trackIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(
                                    currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(
                                        currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(
                            trackIndex)) {
                        playlist.setCurrentIndex(
                                trackIndex);
                    }
                }
                // The player state is copied even when the lists already match.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(
                    playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses a single Toast, so quick successive mode changes replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(
                        message);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the tint from the toolbar theme's text color, and leaves it unchanged if the theme
     * attribute is missing; any other value is used directly. toolbarColor then becomes the
     * theme's accent color, with the tint as fallback. The tint is applied to the play, pause and
     * stop icons and to the title and time texts.
     */
    private void applyToolbarColor(
            int toolbarColor) {
        if (toolbarColor == -1) {
            final int toolbarTheme =
                    ThemeUtils.getThemeResId(
                            this,
                            R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor =
                        ThemeUtils.getTextColor(
                                ThemeUtils.getThemedContext(
                                        this,
                                        toolbarTheme));
            }
        } else {
            tintColor = toolbarColor;
        }
        this.toolbarColor = tintColor;
        final int toolbarTheme =
                ThemeUtils.getThemeResId(
                        this,
                        R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarColor =
                    ThemeUtils.getAccentColor(
                            ThemeUtils.getThemedContext(
                                    this,
                                    toolbarTheme),
                            tintColor);
        }
        final ImageView playView = (ImageView) findViewById(
                R.id.play);
        if (playView != null) {
            playView.setColorFilter(
                    tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(
                R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(
                    tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final TextView track_title = (TextView) findViewById(
                R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(
                    tintColor);
        }
        final TextView time_current = (TextView) findViewById(
                R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(
                    tintColor);
        }
        final ImageView stopView = (ImageView) findViewById(
                R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(
                    tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks the row and hands it to SetRingtoneService. External storage must be mounted, the row
     * must hold an item, live streams are refused, and a ringtone is refused without telephony.
     * The storage and live-stream refusals name the sound type through getTypeLabel.
     */
    private void setAudioAs(
            int position,
            int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(
                        position)) {
                    audioItem = playlist.getItem(
                            position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(
                                                ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        final Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(
                                intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeLabel(
                                    ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Looks up the time view once and caches it. The blink and progress runnables use the same
     * field.
     */
    private void setTimeText(
            final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(
                    text);
        }
    }

    /**
     * Sets the local index, then starts playback only if the adapter has an item at that index and
     * a service reference exists. When serviceBound is false but a reference remains, the play
     * intent is also used to bind again; otherwise the UI is refreshed at once. trackTitleView is
     * cleared so that updateNowPlayingUi sets the title again.
     */
    private void playTrackAt(
            final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(
                    index);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item =
                adapter != null ?
                        (AudioItem) adapter.getItem(
                                index) :
                        null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(
                        playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(
                        false);
                final Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra(
                        "com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                        index);
                startService(
                        intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(
                            intent,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * statusText keeps the last title, so it survives recreation and can be compared with the
     * no-track string even when no view is cached.
     */
    private void setTrackTitle(
            final String text) {
        statusText =
                text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(
                    text);
        }
    }

    /**
     * Maps the three RingtoneManager types to labels. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getTypeLabel(
            int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(
                stringId);
    }

    /**
     * "Radio" lower-cased plus "_event" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist built without tracks that carries this screen's name, id and
     * modes, plus the four resource array ids, and asks it to expand and then save to
     * PLAYLIST_FILENAME. PlaylistManagerReceiver hides the spinner shown here on
     * PLAYLIST_EXPANDED, or on an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio113779_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(
                        this);
        builder.name = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio113779_PlaylistManager.setCurrentPlaylist(
                builder.build());
        intent.putExtra(
                "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113779_track_files);
        intent.putExtra(
                "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113779_track_titles);
        intent.putExtra(
                "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113779_track_descriptions);
        intent.putExtra(
                "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113779_track_types);
        intent.putExtra(
                "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(
                intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll index. Pending autoplay runs only when both a playlist and a service exist.
     * AutoPlayTrack takes priority over the row-0 default, and either fires only if the service is
     * stopped, or paused on another list. Example: a launch with AutoPlayTrack 3 while the service
     * is stopped plays row 3 and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio113779));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(
                        playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !samePlaylist) {
                    playTrackAt(
                            autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean samePlaylist =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !samePlaylist) {
                    playTrackAt(
                            0);
                }
            } else {
                // Neither request is pending, so the method returns before the flag reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The order comes from the playlist, else from the service, else SEQUENTIAL. This method does
     * not read the PLAYLIST_MODE preference that setPlaylistMode writes.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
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
     * Scrolls to the index stored by saveListPosition, or to the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = Radio113779.this.getPreferences(
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(
                    PREF_LIST_INDEX,
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(
                        listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1. With a playlist present, its player state and current index are stored as well.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                            PREF_LIST_INDEX,
                            listIndex);
                    if (playlist != null) {
                        editor.putString(
                                PREF_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(
                                PREF_LIST_TRACK_INDEX,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blink timer and forces the time visible, since a stop can land on the invisible
     * phase. It does nothing unless the time view has been cached.
     */
    private void stopBlinking() {
        if (blinkTask != null &&
                currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(
                    View.VISIBLE);
        }
    }

    /**
     * Guard used by the receivers and UI updates: the service's current playlist must be the same
     * list as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(
                        audioService.getPlaylist());
    }

    /**
     * Before Android M, write-settings access needs no user grant, so it counts as available.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(
                        this);
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(
                    R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(
                    0);
        }
        setTimeText(
                "0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu has not been built yet, the request is kept in refreshProgressPending, and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        boolean showPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshItem);
            showPending = false;
        }
        refreshProgressPending = showPending;
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshItem);
        }
        refreshProgressPending = false;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Refreshes the controls from the bound service when it holds this playlist. It sets the title
     * only when no title view is cached yet, sets the elapsed time, starts a one-second progress
     * tick while playing, and sets the play/pause pair. With no service or another playlist,
     * nothing changes.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        final String nowPlayingTitle =
                                audioService.getNowPlayingText();
                        setTrackTitle(
                                nowPlayingTitle);
                    }
                    final int seekPosition =
                            audioService.getPosition();
                    setTimeText(
                            seekPosition != -1 ?
                                    TimeFormatter.format(
                                            seekPosition) :
                                    "0:00");
                    if (audioService.isPlaying() &&
                            currentTimeView != null) {
                        // Posting here starts the loop: progressRunnable reposts itself every
                        // second for as long as the service is playing.
                        currentTimeView.postDelayed(
                                progressRunnable,
                                1000L);
                    }
                } else {
                    setTimeText(
                            "0:00");
                }
                updatePlayPauseButtons(
                        audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so setCurrentPlaylist must run
     * before the SAVE intent is handled.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.action.SAVE",
                null,
                this,
                Radio113779_PlaylistManager.class);
        intent.putExtra(
                "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio113779_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(
                intent);
    }

    private static final boolean HANDLE_CUSTOM_WINDOW_COLOR =
            false;
    private static final boolean DETAIL_ACTIVITY =
            false;
    private static final boolean USE_TOOLBAR =
            true;
    private static final String TYPE =
            "Radio";
    private static final String PARENT_CLASS =
            "material";
    private static final int PARENT_CLASSES_ARRAY_ID =
            R.array.activity_000_classes;
    /**
     * Context-menu group ids that onContextItemSelected switches on. Ringtone, notification and
     * alarm use 1, 2 and 3, the same numbers as the permission request codes used for them.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_QUEUE_PLAY_NEXT = 11;
    private static final int CONTEXT_MENU_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_QUEUE_CANCEL = 13;
    private static final int CONTEXT_MENU_QUEUE_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_QUEUE_PAUSE = 16;
    private static final int CONTEXT_MENU_QUEUE_STOP = 17;
    private static final int CONTEXT_MENU_QUEUE_STATE_RESET = 18;
    private static final int CONTEXT_MENU_QUEUE_DELETE = 19;
    static private AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    private static boolean firstLaunch =
            true;
    /**
     * File the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME =
            "Radio113779_playlist.json";
    private static final String PLAYLIST_PATH =
            "Radio113779/radio_playlist_4";
    private static final String PREF_LIST_INDEX =
            "listIndex";
    private static final String PREF_PLAYER_STATE =
            "playerState";
    private static final String PREF_LIST_TRACK_INDEX =
            "currentTrack";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_SHOWING_TRACK_INFO =
            "ShowingTrackInfo";
    private static final String SAVED_GETTING_TRACK_INFO =
            "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_7_HTML =
            "LastBad7Html";
    private static final String SAVED_TRACK_INFO_TITLE =
            "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM =
            "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST =
            "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR =
            "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST =
            "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y =
            "TrackInfoScrollY";
    private static final String SAVED_STATUS_TEXT =
            "StatusText";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String SAVED_NEEDS_REFRESH_ACTION =
            "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";
    private static final String EXTRA_AUTO_PLAY_TRACK =
            "AutoPlayTrack";
    /**
     * Managed dialog ids for showDialog: TRACK_INFO shows the result and GET_TRACK_INFO the
     * loading spinner.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private CacheSyncTask cacheSyncTask;
    int stationNameId =
            -1;
    /**
     * Sound-type request code and row kept across the write-settings and permission round trips.
     * -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPositionIndex =
            -1;
    private PlayerType playerMode =
            PlayerType.STREAM;
    private Toast toast =
            null;
    private int tintColor =
            0xDFFFFFFF;
    private int toolbarColor =
            0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested
     * stops onStart from binding twice while a connection is awaited.
     */
    private boolean serviceBound =
            false;
    private boolean bindRequested =
            false;
    /**
     * Gate the ringtone, notification, alarm and share menu entries and the handlers behind them.
     */
    private boolean ringtoneAllowed =
            false;
    private boolean notificationAllowed =
            false;
    private boolean alarmAllowed =
            false;
    private boolean shareAllowed =
            true;
    private boolean shareMenuEnabled =
            true;
    private boolean blinkVisible =
            false;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written from a loader's error callback and read on the UI thread, hence volatile.
     */
    volatile String lastFailedHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity on the UI thread, so Runnables posted from loader callbacks run
     * there.
     */
    private final Handler handler =
            new Handler();
    private int lastRotation =
            -1;
    /**
     * Row to play once the playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    // Toggles the elapsed-time view on and off while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ?
                                        View.VISIBLE :
                                        View.INVISIBLE);
                        // Flipping after each tick alternates the visible and invisible phases.
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    boolean showingTrackInfo;
    private MenuItem refreshItem;
    private boolean refreshProgressPending;
    private boolean needsRefresh;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private int accentColor;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * Each run reads the service position, updates the seek bar and time, and reposts itself after
     * one second only while the service is playing, so pausing or stopping ends the loop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition =
                            audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(
                                seekPosition);
                        setTimeText(
                                TimeFormatter.format(
                                        seekPosition));
                    } else {
                        seekBar.setProgress(
                                seekPosition);
                        setTimeText(
                                "0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                progressRunnable,
                                1000L);
                    }
                } else {
                    final int seekPosition =
                            audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(
                                TimeFormatter.format(
                                        seekPosition));
                    } else {
                        setTimeText(
                                "0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(
                                progressRunnable,
                                1000L);
                    }
                }
            }
        }
    };
    /**
     * On connect, the service is taken from the binder, the UI is filled, and the two playlists
     * are reconciled. A service with no playlist or an empty one receives this playlist; a service
     * already on the same list replaces the local playlist object, and the adapter is pointed at
     * it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className,
                IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist =
                            audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.size() == 0) {
                        audioService.setPlaylist(
                                playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(
                                false);
                    } else if (playlist.isSameAs(
                            servicePlaylist)) {
                        // Adopting the service's object means index and state changes made on
                        // either side are seen by the other.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(
                                false);
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(
                                    servicePlaylist);
                        }
                    }
                    // Pending auto-play runs here when the service was not yet bound during
                    // refreshPlaylistView. As there, a playing service is not interrupted.
                    final boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(
                                    audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(
                                    autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrackAt(
                                    0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(
                ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Takes the cache service from the binder, selects audio_cache.dat as its file, and merges in,
     * then deletes, this screen's Radio113779_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile(
                    "audio_cache.dat");
            audioCacheService.mergeAndDelete(
                    "Radio113779_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName arg0) {
            cacheBound = false;
            metadataLoader = null;
        }
    };
}
