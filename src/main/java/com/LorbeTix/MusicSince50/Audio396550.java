/*
 * Shows one fixed set of tracks as a scrolling list with transport controls, and drives playback
 * through a bound AudioService and per-track download state through a bound AudioCacheService.
 * onStart binds both services and registers local broadcast receivers, and onStop undoes all of
 * it; state, position and text broadcasts from the audio service flow into AudioServiceReceiver,
 * which updates the seek bar, time labels, play/pause buttons and title. The playlist is either
 * built from resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio396550_PlaylistManager, which hands the result back through a static holding slot plus a
 * broadcast to PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences
 * and copied into both the local and the service playlist. Context menu group ids choose track
 * info, ringtone, share, download and playback actions, and ringtone actions first pass through
 * write-settings and storage permission steps.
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
 * The activity is its own click, row-click and row-context-menu listener, so the transport
 * buttons, the list rows built by PlaylistAdapter and their long-press menus all route back into
 * onClick, onItemClick and onCreateItemContextMenu/onContextItemSelected here.
 */
public class Audio396550 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Public types
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service broadcasts registered in onStart. Every broadcast, errors
         * included, is dropped unless the service is playing this screen's playlist, so playback
         * started from another list never moves this seek bar, title or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string selects one of five branches below; each branch returns, so at
            // most one runs per broadcast.
            String action = intent.getAction();

            // Make sure that we are looking at this intent
            if (!isPlayingCurrentPlaylist()) return;

            // The state extra carries a PlaybackState constant name; valueOf needs an exact match,
            // so the sender must always include a valid name with this action.
            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                // Get state data
                String stateName = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter;
                switch (state) {
                    // Preparing means a new track is starting: the title is refreshed from the
                    // service and the seek bar and current-time label go back to zero before any
                    // position broadcast arrives.
                    case Preparing:
                        // Update the title (if we have it now)
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());

                        // Show the "pause" menu button
                        updatePlayPauseButtons(true);

                        // The current-time label blinks while the track prepares; the Playing case
                        // keeps it blinking and the Paused case stops it.
                        startBlinking();

                        // Reset the seek bar
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        // Update the UI
                        updatePlayPauseButtons(false);

                        startBlinking();

                        // Reset the title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // A title that already reads as the no-track text is kept as is; any
                            // other title is blanked when playback stops.
                            setTrackTitleText("");
                        }

                        break;

                    case Playing:
                        // Enable the seek bar, if appropriate
                        updatePlaybackUi();

                        // Show the "pause" button
                        updatePlayPauseButtons(true);

                        startBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing stops the blink timer; updatePlayPauseButtons(false) swaps the
                        // pause button back to play.
                        if (blinker != null) blinker.stop();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, whatever the state, so any per-row
                // playback marks follow the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            }

            // Position updates are skipped while seekBar is null (between onStop and the next
            // lookup); the value is used directly as seek bar progress, in the same units as the
            // duration set as its max in updatePlaybackUi.
            if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);

                    // Update the seek bar
                    seekBar.setProgress(position);

                    // Set the time text box
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            // An empty or missing text is shown as the no-track string; when the service is
            // stopped, a non-empty text is blanked unless the title currently shows the no-track
            // string.
            if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Put the appropriate message in the UI
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                        }
                    }
                }

                // Display the text
                setTrackTitleText(nowPlayingText);

                return;
            }

            // A track change is accepted here without any UI change of its own.
            if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Error messages take over the title slot; a broadcast without a message changes
            // nothing.
            if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitleText(errorMessage);
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles results from Audio396550_PlaylistManager. The manager's intents carry only status;
     * the playlist itself is always fetched from the manager's static getCurrentPlaylist slot, so
     * that slot must hold the new list before the broadcast is sent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playlist load results in a replacement playlist to use
            if ("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is a track playing from the current playlist?
                boolean currentItemIsPlaying = false;
                // Decided before `playlist` is replaced, so it compares the service against the
                // old list: true when the service has no playlist or is playing one the same as
                // ours, false otherwise or when no service is bound.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        currentItemIsPlaying = true;
                }

                // Save the current state of the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The current modes are captured before the swap so the loaded list takes the
                // screen's modes instead of whatever was stored with it; both getters read the
                // saved preferences first.
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                // Pick it up from the temporary holding place
                Playlist newPlaylist = Audio396550_PlaylistManager.getCurrentPlaylist();
                // A null holding slot leaves the old playlist, adapter and service untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    // Sync up the service playlist with the new one
                    syncServicePlaylist(playlist);

                    // RecyclerView has the configured adapter in place
                    updateAdapter();

                    // Indicators are refreshed from getShuffleMode/getRepeatMode, which read
                    // preferences first, so they match the modes just copied onto the list.
                    updateModeIndicators();

                    // Save the loaded playlist
                    savePlaylistState();

                    // currentItemIsPlaying can only be true when audioService was non-null above,
                    // which is what makes this dereference rely on the check made before the swap;
                    // the service is then given the new instance even if syncServicePlaylist
                    // declined to hand it over.
                    if (currentItemIsPlaying) {
                        // Reset the track list for immediate audio playback
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Make the UI reflect the service state
                    updatePlaybackUi();
                    // After updatePlaybackUi, a service paused on this list gets its blink timer
                    // stopped, matching the Paused broadcast case.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.stop();
                    }
                }

                // All done
                return;
            }

            // We were unable to load the playlist, so expand it.
            if ("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays; the
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }

            // If the playlist was expanded, use it
            if ("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is a track playing from the current playlist?
                boolean currentItemIsPlaying = false;
                // Same check as in the load branch, again made against the old playlist before it
                // is replaced.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        currentItemIsPlaying = true;
                }

                // Save the current state of the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are captured before the replacement for the same reason as in the load
                // branch.
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                // Pick it up from the temporary holding place
                Playlist expandedPlaylist = Audio396550_PlaylistManager.getCurrentPlaylist();
                // Unlike the load branch, no savePlaylistState follows: expandPlaylist already
                // asked the manager to save after expanding.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    // Sync up the service playlist with the new one
                    syncServicePlaylist(playlist);

                    // RecyclerView has the configured adapter in place
                    updateAdapter();

                    updateModeIndicators();

                    // As in the load branch, the service only receives the new instance when it
                    // had no list or was playing the old one.
                    if (currentItemIsPlaying) {
                        // Reset the track list for immediate audio playback
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The refresh spinner is hidden whether or not a playlist arrived, ending the
                // progress shown by expandPlaylist.
                hideRefreshAction();

                // All done
                return;
            }

            if ("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Oops.
            if ("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; a missing extra skips the
                // switch.
                String statusName = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // An error expanding means we can stop the spinny thing
                    switch (status) {
                        // Only an expansion error ends the spinner; other error statuses leave the
                        // refresh action as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status-change broadcast; any change redraws
     * the whole list rather than a single row.
     */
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
     * Background pass that reconciles each track's cache record with storage and with what the
     * audio service is playing. A fresh task is created and executed on every cache service
     * connection, with `activity` set before execute; doInBackground returns true when any record
     * changed so onPostExecute redraws the list. onStop cancels it, and the loops check
     * isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheServiceConnection before execute; doInBackground dereferences it on the
         * first line.
         */
        Audio396550 activity;

        @Override
        protected final Boolean doInBackground(Void... dummy) {
            // Stays false unless some cache record is changed below.
            boolean listNeedsRefresh = false;

            // Check to see if there's anything to do
            if (activity.playlist == null || activity.cacheService == null) {
                // With no playlist or no cache service yet there is nothing to reconcile and the
                // list is not redrawn.
                return listNeedsRefresh;
            }

            // See if any requirements have changed
            boolean storageAvailable = isExternalStorageMounted();
            // Storage and download permission are read once per pass, not per track, so every
            // track in one pass is judged against the same values.
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            // With an audio service bound, the pass also maps playback state onto records; without
            // one, only pinned and downloaded records are checked, in the else branch.
            if (activity.audioService != null) {
                // Identify the current audio state
                boolean playingCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // AudioItem.empty() gives matches() something to compare against when the service
                // is busy with another list, so no track in this list counts as current.
                AudioItem currentItem = playingCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // isCancelled is checked before each track so a cancel from onStop ends the loop
                // at the next track.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    // Null entries are skipped rather than failing the whole pass.
                    if (item == null) continue;

                    // Get the item URI
                    String itemSrc = item.uri;
                    // Worked out before the cache lookup because it is used both for stale-status
                    // resets and for the playback mirroring at the end of the loop.
                    boolean isCurrentItem = item.matches(currentItem);

                    // Only tracks that already have a cache record go through the flag and status
                    // checks; the playback mirroring below runs for the current track either way.
                    if (activity.cacheService.hasItem(itemSrc)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemSrc);

                        // If there's a flag, make sure the file is still valid
                        if (cacheItem.pinned) {
                            // A flag survives only while storage is available and the cached file
                            // exists; otherwise it is cleared.
                            if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                activity.cacheService.setItemFlag(itemSrc, false);
                                listNeedsRefresh = true;
                            }
                        }
                        // Downloaded earlier: flag it if the file is still there, otherwise reset it
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(itemSrc, true);
                            } else {
                                activity.cacheService.setItemStatus(itemSrc, CacheItem.CacheState.NONE);
                            }
                            // Either outcome changes the record (flag set, or status reset to
                            // NONE), so the list is always refreshed here.
                            listNeedsRefresh = true;
                        }

                        // Reset the status?
                        CacheItem.CacheState state = cacheItem.state;
                        // A queued download is restarted only when downloads are allowed now, and
                        // only for downloadable items that are not live streams; the queued state
                        // itself is left as it was.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            // Get this download started immediately
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                activity.cacheService.download(item.uri);
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!playingCurrentItem || !isCurrentItem)) {
                            // A record claiming PLAYING or STREAMING for a track the service is
                            // not playing is reset to STOPPED. Example: the service switched to
                            // another list, so playingCurrentItem is false and every such record
                            // in this list is reset.
                            activity.cacheService.setItemStatus(itemSrc, CacheItem.CacheState.STOPPED);
                            listNeedsRefresh = true;
                        }
                    }

                    // Reflect the playback state of the current item
                    if (playingCurrentItem && isCurrentItem) {
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the record is
                        // left as it is.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(itemSrc, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(itemSrc, CacheItem.CacheState.PLAYING);
                            }
                            listNeedsRefresh = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(itemSrc, CacheItem.CacheState.PAUSED);
                            listNeedsRefresh = true;
                        }
                    }
                }
            } else {
                // Without an audio service no playback state is known, so only flags and
                // downloaded records are checked; the `continue` statements skip records that need
                // no change, which keeps listNeedsRefresh false for them.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String itemSrc = item.uri;
                    if (activity.cacheService.hasItem(itemSrc)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemSrc);
                        if (cacheItem.pinned) {
                            // A pinned record whose file is still present needs nothing; otherwise
                            // its flag is cleared.
                            if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) continue;
                            activity.cacheService.setItemFlag(itemSrc, false);
                        } else {
                            // Unpinned records are only touched when DOWNLOADED: flagged if the
                            // file is still there, reset to NONE if not.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(itemSrc, true);
                            } else {
                                activity.cacheService.setItemStatus(itemSrc, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only after one of the changes above, so a pass that finds
                        // everything consistent skips the redraw.
                        listNeedsRefresh = true;
                    }
                }
            }

            return listNeedsRefresh;
        }

        /**
         * Runs on the UI thread after the pass; a cancelled task or an unchanged cache leaves the
         * list alone.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // Did the user cancel this operation?
            if (isCancelled()) return;

            // Did anything change?
            if (!result) return;

            // Trigger a refresh of the audio item list
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }


    // Configuration fields
    int themeIndex = -1;
    /**
     * These menu flags start true and are not reassigned in the shown code; each gates both adding
     * its context menu entry and acting on it in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Starting tint values; applyThemeColors overwrites accentColor from the given or theme color
     * and mutedColor from the toolbar theme.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;

    // Private fields
    private int lastRotation = -1;
    /**
     * Request code of the ringtone action in progress (1 ringtone, 2 notification, 3 alarm) and
     * the track index it applies to; -1 in both means nothing pending. They survive the round trip
     * through the settings screen and the permission dialog and are cleared once the action runs
     * or is refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    // Configuration
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the visible one instead of queuing
     * another.
     */
    private Toast toast = null;
    /**
     * Kept so onStop can cancel the reconciliation pass started by the last cache service
     * connection.
     */
    private CacheSyncTask cacheSyncTask;

    // UI and menu
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction is called before the options menu exists; onCreateOptionsMenu
     * starts the spinner then. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; controls whether the refresh menu item is kept or
     * removed.
     */
    private boolean needRefreshAction;
    /**
     * Found in onCreate and used without null checks in several places, so those paths rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist state
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2) as filled by showTrackInfo and read by
     * onPrepareDialog; all of it is saved and restored so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is showing; non-null during a
     * fetch and saved so a recreated activity restarts it.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog skips filling the
     * dialog when false.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track list comes from the playlist manager (true) or is built directly from
     * resources; decides loading, saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;

    // Service state
    private Playlist playlist;

    // Service management
    private AudioService audioService;
    /**
     * Set from the cache service binder; many handlers fall back to starting AudioCacheService
     * with an intent while this is null.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Last toolbar swatch color, applied to the music controls background.
     */
    private int toolbarColor;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is set as soon as bindService
     * is called, so onStart does not bind a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // UI markers
    private boolean blinkVisible = false;

    // UI components
    private SeekBar seekBar;
    private MetadataLoader cacheBinding;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These views are looked up lazily by the setter helpers; onStop nulls trackTitleView and
     * seekBar so the next start finds them afresh.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Saved state
    private String statusText;

    // Runtime
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; dialog updates from fetch callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;
    private boolean cacheServiceBound;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * On connection, adopts or hands over the playlist, refreshes the playback UI and starts any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference comes through the binder's serviceRef; its get() may yield
            // null, which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.stop();
            }

            // If the service holds a non-empty list that is the same as ours, its instance
            // replaces ours so both share one current index and state; if it holds none or an
            // empty one, it gets ours; a different non-empty list is left in the service and ours
            // stays local.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of our playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // recyclerView is assumed set by onCreate; the adapter is pointed at the
                        // adopted instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Do we need to auto play a track?
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack comes from the launching intent and is cleared after one use, so
                // later reconnects do not start the track again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canAutoPlay) playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed last, after the service playlist has been settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On each cache service connection it selects the shared cache file, calls mergeAndDelete with
     * this screen's cache file name, then starts a new CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio396550_cache.dat");
            // An AsyncTask can execute only once, so every connection builds a fresh task and
            // keeps it for onStop to cancel.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio396550.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag so the next onStart binds again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking shows
     * the label while blinkVisible is still false, so the first tick hides it and the next shows
     * it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service once a second; it reposts itself
     * only while the service is playing, so pausing or stopping ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int time;

            if (audioService != null && seekBar != null) {
                time = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(time);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Methods
    private String describeItem(AudioItem item) {
        // Builds share text for one track and wraps it in the listening_to string. Example: title
        // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote item adds a
        // space and its URI. An item without a title uses its URI alone, and a null item gives an
        // empty description inside the wrapper.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                description = title;
                // The parenthesised part lists artist, album and year in that order, separated by
                // ", ", skipping empty ones; with none of them present no parentheses are added.
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Remote items also show their URI after the title text.
                if (item.isRemote()) {
                    if (description.length() > 0) description += ' ';
                    description += item.uri;
                }
            } else {
                // Without a title the description is the bare URI, or stays empty if the URI is
                // empty too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Use the description for a parameterized string
        String message = getString(R.string.listening_to, description);

        // The result is never empty because of the wrapper, so callers testing for an empty string
        // only see that on their own fallback paths.
        return message;
    }

    /**
     * Second step of a ringtone action, after write-settings is allowed. With storage permission
     * already granted it runs at once and clears the pending request; if the system wants a
     * rationale, a confirm dialog asks first; otherwise it asks straight away and
     * onRequestPermissionsResult finishes the job using the same request code.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        // If the permission is already granted, just do what you need to do
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Button handler
                            switch (which) {
                                // OK requests the permission with the stored code, so
                                // onRequestPermissionsResult can tell which ringtone type to set.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The "OK" button
                                    ActivityCompat.requestPermissions(Audio396550.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;

                                // showConfirmDialog gives OK and Cancel the same listener, so
                                // Cancel arrives here and drops the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // The "Cancel" button
                                    pendingPermissionRequest = -1;
                                    pendingPermissionIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                        }
                    }
            );
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
     * age; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long requiredAgeMilliseconds) {
        // Fire up the playlist manager to load the playlist
        Intent intent = new Intent(
                "com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.action.LOAD",
                null, this, Audio396550_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Audio396550_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", requiredAgeMilliseconds);
        startService(intent);
    }

    /**
     * Takes fetched metadata for one track and shows it. The fetch fields are cleared at once; the
     * dialog work is posted to the handler so it runs on its looper thread: remove progress dialog
     * 3, fill the trackInfo fields, then showDialog(2), whose onPrepareDialog copies the fields
     * into the views.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by reference with StreamMetadata.empty().
                    if (info != null && info != StreamMetadata.empty()) {
                        // Platform line separator, used to join the lines of the title and status
                        // blocks.
                        String newline = System.getProperty("line.separator");

                        // Add title, if available
                        if (info.getSongTitle().length() > 0) {
                            // With a song title from the stream, the dialog title is the item
                            // title, a blank line, then the song. Example: "Station" and "Song"
                            // give "Station", empty line, "Song".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Add SHOUTcast info
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // No tag data available here
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description starts at the top for a new dialog; a restored dialog uses
                    // the saved offset instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unknown order show the shuffle icon muted; SHUFFLE tints the current icon
     * with the accent color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a playback order to the local playlist, then the service playlist, then the
     * indicator and preferences. The local list is shuffled first so the service check can compare
     * against the new order and skip a second shuffle when they already agree.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String userMessage) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;

            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = shuffleMode;

            // Shuffle the service playlist unless it already matches ours
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the shuffle mode indicator
        updateShuffleIndicator(shuffleMode);

        // Save the mode as a preference for this screen
        SharedPreferences prefs = getPrefs();
        // The mode is stored under PLAYLIST_MODE; getShuffleMode reads that key first, so the
        // stored value, not the playlist field, decides the mode everywhere later. commit writes
        // synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a toast, if appropriate
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon muted; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, which getRepeatMode reads first; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
        // Update the service
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        // Update the local playlist
        if (playlist != null) playlist.repeatMode = repeatMode;

        // Update any UI elements
        updateRepeatIndicator(repeatMode);

        // Save the mode as a preference for this screen
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a toast, if appropriate
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its `which` argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button appears only when asked for and the service is playing this list; otherwise
     * play is shown, so exactly one of the two is visible once both views exist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks that the path
     * the service builds for the name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null string other than lastBadHtml; null is never new. Used to skip
     * fetching remote info for a URI that matches the stored value.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of a ringtone action when writing system settings is not allowed: after
     * confirmation it opens the system write-settings screen for this package with request code
     * 50, and onActivityResult continues with the pending values.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        // Ask the user to allow writing system settings
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Button handler
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The "OK" button
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // The "Cancel" button
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Empty or null messages are ignored; the toast is created on first use and its text replaced
     * afterwards.
     */
    private void showToast(String userMessage) {
        // Display a brief message to the user
        if (userMessage != null && userMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(userMessage);
                toast.show();
            }
        }
    }

    /**
     * A parentColor of -1 means take the text color of the toolbar theme; without a toolbar theme
     * accentColor keeps its previous value. mutedColor starts as the accent and is replaced by the
     * toolbar theme's accent when there is one. Shuffle and repeat get the muted tint here and are
     * recolored by mode later in updateModeIndicators.
     */
    private void applyThemeColors(int parentThemeColor) {
        if (parentThemeColor == -1) {
            // Take the color from the toolbar theme, if there is one
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                parentThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = parentThemeColor;
            }
        } else {
            accentColor = parentThemeColor;
        }

        // Use the plain color for muted color to start with
        mutedColor = accentColor;

        // See if the toolbar_theme style attribute exists
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mutedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Last step of a ringtone action: requires mounted external storage, a playlist, a valid
     * index, a non-live item and, for the ringtone type only, telephony; each failure shows its
     * own toast. On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int menu_index, int ringtoneType) {
        // Set the ringtone?
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menu_index)) {
                    item = playlist.getItem(menu_index);
                }
                if (item != null) {
                    // Can not set live stream
                    if (item.type.isLiveStream()) {
                        // Display a toast message
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If we don't have telephony, don't let user set ringtone
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Save the ringtone
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    // Display a toast message
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Display a toast message
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Display a toast message
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The local current index is set even without a service; the item
     * is read from the adapter, so nothing plays if the adapter or service is missing. The service
     * gets this playlist and a play intent with the track index, and is bound if not yet bound.
     */
    private void playTrackAt(int menu_index) {
        if (playlist != null) {
            playlist.setCurrentIndex(menu_index);
        }

        // Do we have a playlist? Then fire up the player
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(menu_index) : null;
        if (item != null && audioService != null) {
            // Set the service playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", menu_index);
            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi take the title from the service
            // again for the new track.
            trackTitleView = null;

            // Connect to the service
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up on first use; startBlinking only works once this has run.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by the ringtone menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setTrackTitleText(String text) {
        // statusText keeps the last text even when the view is missing, so it can be saved in
        // onSaveInstanceState and compared against the no-track string by the receivers.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. An empty playlist
     * with folder, source, current modes and id is placed in the static holding slot; the intent
     * names the resource arrays and asks the manager to save the JSON file afterwards. The result
     * comes back as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        // Fire up the playlist manager to expand the playlist
        Intent intent = new Intent(
                "com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio396550_PlaylistManager.class);

        // Create the new playlist
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Audio396550/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Same id as the list built directly in onCreate.
        expander.id = getClass().getName();

        // Set it as the temporary playlist
        Audio396550_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add arrays of track data
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Audio396550_track_files);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio396550_track_titles);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio396550_track_descriptions);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio396550_track_types);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Audio396550_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the message
        startService(intent);

        // If the menu is not created yet, the spinner is started later by onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Creates the list adapter once and afterwards only swaps its playlist, then restores the
     * saved scroll position. Pending auto-play uses the same rule as onServiceConnected; without a
     * service the request stays pending for onServiceConnected to handle.
     */
    private void updateAdapter() {
        // Construct the recycler view adapter
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio396550));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the saved scroll position
        restoreListScroll();

        // Check to see if we need to start playing immediately
        if (playlist != null && audioService != null) {
            // Do we need to auto play a track?
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    // Play the requested track
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    // Play the first track
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: return early, leaving pendingAutoPlay untouched.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
        // preferences that hold the list position.
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns a value whenever the preferences object exists, defaulting to
     * OFF, so the playlist and service fallbacks apply only when it is null. Example: no saved key
     * gives OFF even if the playlist says ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Prefer the saved preference, then the playlist, then the service default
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
     * Same order as getRepeatMode: a missing PLAYLIST_MODE key gives SEQUENTIAL before the
     * playlist or service is consulted.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        // Prefer the saved preference, then the playlist, then the service default
        Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf needs an exact constant name; the stored value is always written with name() by
        // setRepeatMode.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaybackOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Stored values come from name() in setShuffleMode, so valueOf matches them.
        return prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        // Activity-private preferences; listIndex is written by saveListState, and 0 is used when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1 from the layout
     * manager), plus the playlist's player state and current index. Nothing is written before the
     * layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) currentIndex = 0;

            // Save the current list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        // Save the playback state
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The service counts as playing this screen's list only when both sides exist and isSameAs
     * matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone,
     * which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm == null) {
            return true;
        }

        // Device doesn't have telephony
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator; before the menu
     * exists, startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears the deferred start, so a hidden spinner is not shown later by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call since onStop nulls the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Is the audio service playing anything?
        if (seekBar != null) {
            // Connected to the service UI
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // An active service (playing or paused) sets the seek range to the track duration
                // and shows its position; otherwise the bar only returns to zero.
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when none has been shown yet, the view was
                    // reset, or the title reads as no-track, so an error message set by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time text box
                    time = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");

                    // Start the progress handler
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // Add a handler
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set from code arrives with
                        // fromUser false, so the progress updates never feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Show the pause button?
                updatePlayPauseButtons(audioService.isPlaying());
            }
            // Not (yet) connected to the service UI or not playing anything
            else {
                // No service, or the service is playing another list: controls are disabled and
                // reset, the title shows no-track and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to write the playlist to the JSON file; the intent carries only
     * the file name, and the playlist itself goes through the static holding slot, set just before
     * the service is started.
     */
    private void savePlaylistState() {
        // Fire up the playlist manager to save the playlist
        Intent intent = new Intent(
                "com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.action.SAVE",
                null, this, Audio396550_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Audio396550_playlist.json");
        Audio396550_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand the new playlist to the service, keeping the current track position where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The isSameAs test below compares the service's list with the new one, unless the service
        // already holds that very instance. If the service holds a different playlist
        // altogether, it keeps that playlist and nothing is handed over. If it holds no playlist,
        // the new list is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist internalPlaylist = audioService.getPlaylist();
            if (internalPlaylist != null) {
                Playlist.prepare();
                if (internalPlaylist != newPlaylist) {
                    if (!internalPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's own index no longer points at the item it is playing, the
                    // item is looked up in the new list, first as an object, then by URI. Example:
                    // index 3 but the current item is the sixth entry, so the search finds index
                    // 5.
                    int currentIndex = internalPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(internalPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem internalItem = audioService.getCurrentItem();
                        if (internalItem != null) {
                            currentIndex = newPlaylist.indexOf(internalItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(internalItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A track that cannot be found leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state so its rows show the same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void updateModeIndicators() {
        // Both modes come from the preference-first getters, so the indicators match what later
        // toggles will read.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        // Only starts once the time view has been looked up; the label is shown now so the first
        // tick hides it.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int parentColor) {
        // A swatch of -1 means no color and leaves the controls background unchanged; parentColor
        // is passed through, where -1 means derive from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Get the background toolbar LinearLayout
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(parentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio396550_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The controls are inflated later from a ViewStub in this layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * One checker shared by every instance, used to decide whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean enabledFlag = true;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes are listed in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    ///////////////////////////////////////////////////////////////////////
    // Event handlers
    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below run in order: views and listeners, then saved state, then the playlist
        // (which may need saved state), then theme colors.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio396550_activity_title);

        // The controls are inflated from a stub; an inflated id of -1 keeps the inflated layout's
        // own id, and a failed inflate hides the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            // Inflate the music controls
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each button gets the activity as click listener; onClick dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Get the recycler view for this activity
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size: list content changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the theme index
        if (themeIndex == -1) {
            // Theme index is resolved once and used for the app name in share text.
            themeIndex = ColorHelper.getThemeIndex(this);
        }

        // Restore the saved state, if any
        boolean showingOrGettingTrackInfo;
        if (savedInstanceState != null) {
            // showingOrGettingTrackInfo also becomes true when a fetch was in progress, which
            // makes the playlist load below accept no saved age. The keys here must match those
            // written in onSaveInstanceState.
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingOrGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back at once, before the service reconnects.
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingTrackInfo = false;
        }

        // Handle parameters passed in an intent, if any
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh launch, so recreation after rotation
            // does not restart it.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The separate first-track auto-play request starts off; it stays false in the shown code.
        pendingAutoPlay = false;

        // Should we load or expand the playlist?
        if (!Audio396550_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlist or static? (affects caching and loading)
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio396550_track_types,
                    R.array.Audio396550_track_files);

            // Expand or load this playlist
            if (playlistIsExpandable) {
                // Expandable lists keep the refresh menu item.
                needRefreshAction = true;

                // Accept a saved playlist up to 24 hours old, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
            } else {
                // Create the playlist
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // A static list is built synchronously from the resource arrays with the saved
                // modes, so the list appears without the playlist manager.
                expander.folder = "Audio396550/playlist_3";
                Playlist.PlaylistBuilder tracks = expander.addTracks(this,
                        R.array.Audio396550_track_files,
                        R.array.Audio396550_track_titles,
                        R.array.Audio396550_track_descriptions,
                        R.array.Audio396550_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playbackOrder = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // RecyclerView has the configured adapter in place
                updateAdapter();
            }
        } else {
            // We are doing something
            if (savedInstanceState == null) {
                // Expandable playlist or static? (affects caching and loading)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio396550_track_types,
                        R.array.Audio396550_track_files);
            }

            // If we're expanding, make sure we see some indication that we are expanding
            if (Audio396550_PlaylistManager.isExpanding(this)) {
                // When the manager is already expanding, the spinner is shown (or deferred until
                // the menu exists) until PLAYLIST_EXPANDED or an expansion error arrives.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track orientation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the current theme colors
        int defaultColor = -1;
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(defaultColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched;
        // onCreateDialog runs only the first time an id is shown until removeDialog, while
        // onPrepareDialog runs on every showDialog.
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops the dialog from being filled or restored
                                // after a recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so a later request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        // Share appears as an always-shown icon only when the share action is enabled; otherwise
        // the item is removed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            // Remember the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean menuCreated = super.onCreateOptionsMenu(inflater, menu, false);
        return menuCreated;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad slot reloads with the delayed ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Kill the track info task, if any
        if (trackInfoTask != null) {
            // A fetch still running is cancelled so its callback does not open dialogs for a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // No pending Track Info
        gettingTrackInfoItem = null;

        // Make sure we break the reference to the service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set this false are passed on to the superclass as well; shuffle items do so
        // even after applying the mode.
        boolean retValue = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // Share text comes from the active service (listening_to with its title, plus the
                // URI of a remote item), else from the playlist's current track, else a
                // listening_to line naming the app. This local variable hides the field of the
                // same name.
                String statusText = "";
                if (audioService != null && audioService.isActive()) {
                    // Get the current track for this button click
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }
                    // Add the stream URI, if it is a stream
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = describeItem(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
                }

                // Broadcast the intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);

                break;
            }
            case R.id.stop:
                // Stop is sent as an intent to the service, which then broadcasts its new state.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                retValue = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                retValue = false;
                break;

            case R.id.refresh:
                // The list position is saved first so restoreListScroll returns to it after the
                // expanded list arrives.
                saveListState();

                // Force refresh
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_single:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retValue = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retValue = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retValue = false;
                }
                break;

            default:
                retValue = false;
                break;
        }

        // Handle superclass menu items
        if (!retValue) retValue = super.onOptionsItemSelected(item);

        return retValue;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current list position
        saveListState();

        // No longer changing configuration
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; each section hides its heading, divider
        // and text when its value is empty.
        if (id == 2) {
            // If we're no longer showing track info, we're done
            if (!showingTrackInfo || trackInfoView == null) return;

            // Update the dialog
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track-has-no-title string.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be applied.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Showing dialog 3 starts the fetch. Live streams use RemoteInfoTask unless isNewHtml
            // rejects the URI, which shows empty metadata at once; assets are opened from the
            // playlist folder; anything else goes to FetchTrackInfoTask. Each path keeps its task
            // so cancel can stop it.
            final AudioItem gettingTrackInfo = gettingTrackInfoItem;
            if (gettingTrackInfo != null) {
                if (gettingTrackInfo.type.isLiveStream()) {
                    if (isNewHtml(gettingTrackInfo.uri)) {
                        gettingTrackInfoItem = gettingTrackInfo;
                        MetadataCallback callback = new MetadataCallback(this, gettingTrackInfo);
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(gettingTrackInfo.uri);
                    } else {
                        showTrackInfo(gettingTrackInfo, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = gettingTrackInfo;

                    final AssetInfoCallback callback = new AssetInfoCallback(this, gettingTrackInfo);
                    if (gettingTrackInfo.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        trackInfoTask = infoTask;
                        try {
                            String uri = gettingTrackInfo.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "Audio396550/playlist_3" and uri "a.mp3" open
                                // "Audio396550/playlist_3/a.mp3".
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            infoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An asset that cannot be opened clears the fetch state and posts
                            // StreamErrorRunnable for the item instead of starting a task.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new StreamErrorRunnable(this, gettingTrackInfo));
                            }
                        }
                    } else {
                        FetchTrackInfoTask streamTask = new FetchTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(gettingTrackInfo.uri);
                    }
                }
            } else {
                // No item to get track info for
                if (handler != null) handler.post(new ClearTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare the shuffle menu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // The checked shuffle entry follows the preference-first getter: SEQUENTIAL checks
                // off, anything else on.
                MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Prepare the repeat menu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and unknown modes check the off entry.
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(repeatMenuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        boolean menuPrepared = super.onPrepareOptionsMenu(menu);
        return menuPrepared;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist when we come back from the background
        if (playlistIsExpandable) {
            AdManager.refresh();

            // Expanding the playlist?
            PlaylistStatus status = Audio396550_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to 24 hours old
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
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending fetch item is saved so onPrepareDialog can restart the fetch after
        // recreation.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved as is.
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // Every key written here is read back in onCreate under the same name.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to the cache service, and listen for its download messages
        if (!cacheServiceBound) {
            bindService(new Intent("com.LorbeTix.MusicSince50.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Connect to the service
            Intent intent = new Intent(
                    "com.LorbeTix.MusicSince50.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls them, so
        // repeated starts do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receiver for the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Until onServiceConnected runs this shows the disconnected state: controls disabled and
        // the no-track title.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Teardown mirrors onStart: receivers unregistered, services unbound, background work
        // cancelled.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Save the playlist
        if (playlistIsExpandable && !Audio396550_PlaylistManager.isSavingOrExpanding(this)) {
            // The expandable list is saved unless the manager is already saving or expanding.
            savePlaylistState();
        }

        // Shut down the cache sync task, if any
        if (cacheSyncTask != null) {
            // The reconciliation pass is cancelled; its loop stops at the next track and
            // onPostExecute does nothing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service
        if (serviceBound) {
            // Both flags are reset so onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Shut down the intent receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Shut down the ringtone intent receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Shut down the playlist receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear other UI components
        trackTitleView = null;
        seekBar = null;

        // Remove the Action Bar refresh action, if any
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. Once writing is allowed, the
        // pending action continues with the storage permission step; if still refused, it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    // Fire off the pending request
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        // Play hands this playlist to the service and starts the current track (0 without a
        // playlist); prev and next move the service when it plays this list, otherwise only the
        // local current index.
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Without a playlist the service is asked for track 0.
                intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Another list is playing: only the local current index moves and the rows redraw;
            // nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
            switch (repeatMode) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the storage requests from requestRingtonePermission; an empty result
        // array means the request was cancelled.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // We have responded to the response
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public final void onItemClick(int menu_index) {
        // Negative indexes are ignored; otherwise the row plays.
        if (menu_index < 0) return;

        playTrackAt(menu_index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index
        int urlIndex = item.getItemId();
        if (urlIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(urlIndex);
                if (item1 != null) {
                    gettingTrackInfoItem = item1;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent shareIntent;
        AudioItem audioItem;

        switch (groupId) {
            // Ringtone, notification and alarm share one path: the write-settings step first if
            // needed, then the storage permission step, with codes 1, 2 or 3 carried through.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, urlIndex);
                    } else {
                        requestSettingsPermission(1, urlIndex);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, urlIndex);
                    } else {
                        requestSettingsPermission(2, urlIndex);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, urlIndex);
                    } else {
                        requestSettingsPermission(3, urlIndex);
                    }
                }
                break;

            case 4:
                // Share sends the describeItem text as plain text; a missing playlist or item
                // shows a toast instead.
                if (shareMenuEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(urlIndex);
                        if (audioItem != null) {
                            String statusText = describeItem(audioItem);

                            // Set the themed default message if appropriate
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            // Display a toast message
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Display a toast message
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Did we create an intent?
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download-and-play: builds a PendingIntent that plays this track with this playlist's
            // id and manager prefix, with a nested PendingIntent to reload the JSON playlist, and
            // gives it to the cache service to fire when the download completes.
            case 11: {
                // Download the track and play it when done
                if (playlist == null) break;

                audioItem = playlist.getItem(urlIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;

                Intent intent;
                // Each PendingIntent gets its own request code from RequestCodes.next(), so the
                // play and reload intents are kept apart.
                int requestCode = RequestCodes.next();

                // Start playing the track
                Playlist pl = playlist;
                String title = audioItem.title;

                intent = new Intent(
                        "com.LorbeTix.MusicSince50.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", urlIndex);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                if (pl != null)
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", pl.id);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Audio396550_PlaylistManager.getActionPrefix());

                // Put the current title in case we're displaying the default
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                }
                Intent reloadIntent = Audio396550_PlaylistManager.createLoadIntent(this, "Audio396550_playlist.json");
                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                        this, RequestCodes.next(), reloadIntent, 0));
                final PendingIntent playIntent = PendingIntent.getService(this,
                        requestCode,
                        intent,
                        0);

                if (playIntent != null) {
                    // With a bound cache service the call is direct; otherwise a DOWNLOAD intent
                    // with the autoplay PendingIntent is started.
                    if (cacheService != null) {
                        // Use the in-process version
                        cacheService.downloadItem(audioItem.uri, false, true, playIntent);
                    } else {
                        // Create an intent to queue this download
                        intent = new Intent(
                                "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                        // Have the cache service start playback when the download completes
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }

                break;
            }

            // Plain download: the same checks as download-and-play, without the playback intent.
            case 12: {
                // If we have no playlist, can't do anything
                if (playlist == null) break;

                audioItem = playlist.getItem(urlIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;

                if (cacheService == null) {
                    // Create an intent to queue this download
                    Intent intent = new Intent(
                            "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    // Use the in-process version
                    cacheService.download(audioItem.uri);
                }

                break;
            }

            // Cancel needs a bound cache service; without one nothing happens.
            case 13: {
                // If we have no playlist, can't do anything
                if (playlist == null) break;
                if (cacheService == null) break;

                final AudioItem audioItem1 = playlist.getItem(urlIndex);
                if (audioItem1 == null) break;

                cacheService.cancelDownload(audioItem1.uri);

                break;
            }

            case 14:
            case 15:
                // Both groups play the chosen track.
                playTrackAt(urlIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause acts only when the chosen row is the current track of the list the service
                // is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(urlIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Stop uses the same current-track check as pause.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(urlIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                // If the row is the current track the service seeks to 0; either way, with a bound
                // cache service the row's stored item size is set to 0 and the list redrawn.
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(urlIndex)) {
                        // Rewind playback
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(urlIndex), 0);
                        }

                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(urlIndex), 0);

                        needUpdate = true;
                    }

                    if (needUpdate) {
                        // Trigger a refresh of the audio item list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removing a download calls the cache service directly when bound, otherwise starts it
            // with a DELETE intent.
            case 19: {
                // If we have no playlist, can't do anything
                if (playlist == null) break;

                final AudioItem audioItem1 = playlist.getItem(urlIndex);
                if (audioItem1 == null) break;

                if (cacheService == null) {
                    // Create an intent to delete the cached file
                    Intent intent = new Intent(
                            "com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem1.uri);
                    startService(intent);
                } else {
                    // Use the in-process version
                    cacheService.deleteItem(audioItem1.uri);
                }

                break;
            }

            default:
                // Unknown groups go to the superclass.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        // Builds the long-press menu for one row. Each entry's group id names the action that
        // onContextItemSelected carries out, and its item id is the row index.
        int index = menuIndex;

        // Invalid indexes and a missing playlist give no menu entries.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        // Customize the context menu
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            // Track info is offered only when the row has an item.
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Allow user to set this file as his default ringtone
        if (ringtoneMenuEnabled && hasTelephony()) {
            // The ringtone entry also needs telephony, matching the check in startSetRingtone.
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        // Allow user to set this file as a notification sound
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        // Allow user to set this file as an alarm sound
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            // Allow user to send or post a link to the selected file
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // Downloads for offline: 12 get, 11 get and play, 13 cancel, 19 remove.
        AudioItem downloadable = playlist.getItem(index);
        // Download entries are offered only for downloadable items that are not live streams, the
        // same test the handlers apply.
        if (downloadable != null && downloadable.isDownloadable() && !downloadable.type.isLiveStream()) {
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_remove_download);
        }
    }
}
