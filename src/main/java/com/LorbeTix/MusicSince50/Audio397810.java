/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek controls
 * that drive a bound AudioService, while a bound AudioCacheService keeps offline downloads. The
 * playlist is either built at once from resource arrays in onCreate, or loaded and expanded in the
 * background by Audio397810_PlaylistManager, which answers with local broadcasts and hands the
 * result over through its static current playlist. Activity and service each hold their own
 * Playlist; the two are compared with isSameAs and synced through setPlaylist. onStart binds both
 * services and registers the receivers, and onStop undoes each of those steps.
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
 * Implements the button click listener and the adapter's row-click and row-context-menu listeners,
 * so refreshList can pass this activity to PlaylistAdapter for all of those roles. Most state sits
 * in fields shared between lifecycle callbacks, service connections, broadcast receivers and task
 * callbacks. For that reason almost every method null-checks audioService, audioCacheService and
 * playlist before using them.
 */
public class Audio397810 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;
    /**
     * Stays -1 until onCreate resolves it with ColorHelper.getThemeIndex; both share paths pass it
     * to ColorHelper.getAppName to build the fallback share text.
     */
    int playerThemeIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy, so it can still
     * point at the service after onServiceDisconnected; serviceBound is the flag that tracks the
     * binding itself.
     */
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * When true and the service is connected, refreshList and onServiceConnected start track 0,
     * but only if the service is stopped, or paused on a different playlist; both reset it to
     * false afterwards.
     */
    private boolean refreshList;
    /**
     * The activity's own copy of the playlist. It may be replaced by the service's instance in
     * onServiceConnected, or by the manager's instance when a load or expansion broadcast arrives.
     */
    private Playlist playlist;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another one behind it.
     */
    private Toast toast = null;
    /**
     * Together with pendingTrackIndex, carries a sound request across the permission dialogs and
     * the system settings screen. A value of -1 in either means nothing is pending, and every path
     * that ends a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track whose info is being fetched for the info dialog. onSaveInstanceState stores it and
     * onCreate restores it, so a fetch cut off by recreation starts again when dialog 3 is
     * prepared.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * True while the info dialog (dialog 2) is shown; that dialog's OK and cancel handlers clear
     * it. It is saved across recreation together with the trackInfo strings below, which hold the
     * dialog's content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Address of a stream whose info lookup ended with error code -3 or -1; isNewTrackHtml
     * compares against it to skip a repeat lookup. Declared volatile so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastTrackInfoHtml;
    /**
     * The running info fetch, if any. The progress dialog's cancel handler and onDestroy cancel
     * it, and the completion paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Both colors start as white with alpha 0xDF in ARGB form and are replaced in applyTheme.
     * activeColor tints the transport buttons and times; inactiveColor tints the shuffle and
     * repeat indicators while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Started when the cache service connects and cancelled in onStop, so a sync does not run past
     * the started state of the activity.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once a bind from onStart or playTrack connects. It syncs the
        // seek bar, then reconciles playlists: if the service already holds an equivalent
        // non-empty playlist the activity adopts the service's instance, so the highlighted row
        // and current index match what plays; if the service holds none, it gets the activity's
        // copy. Only after that is a pending auto-play consumed and the shuffle and repeat
        // indicators redrawn.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Bound to the audio service; get the service instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Sync up with the service
            updateSeekBar();
            // A paused track on this playlist stops the time blinker here, just as
            // AudioServiceReceiver does when a Paused broadcast arrives.
            if (Audio397810.this.audioService != null && isPlayingCurrentPlaylist()
                    && Audio397810.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Update the track positions to match what is playing
            if (Audio397810.this.playlist != null && Audio397810.this.audioService != null) {
                final Playlist servicePlaylist = Audio397810.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Switching to the service's object, rather than copying its index, leaves
                    // activity and service on one Playlist, so later isSameAs checks and the
                    // adapter rows follow the service's progress.
                    if (Audio397810.this.playlist.isSameAs(servicePlaylist)) {
                        Audio397810.this.playlist = servicePlaylist;
                        Audio397810.this.audioService.playerType = 0;
                        Audio397810.this.audioService.setAutoPlay(false);

                        // Let the adapter know the list contents have changed
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service's playlist is null or empty: the service gets the
                    // activity's copy, player type 0 and auto-play off, without any playback
                    // starting.
                    Audio397810.this.audioService.setPlaylist(Audio397810.this.playlist);
                    Audio397810.this.audioService.playerType = 0;
                    Audio397810.this.audioService.setAutoPlay(false);
                }

                // Auto-play may only replace playback that is stopped, or paused on another
                // playlist. For example a service paused on this same playlist gives false, so a
                // track the user paused is not restarted, while a stopped service gives true.
                boolean canAutoPlay = Audio397810.this.audioService.isStopped() || (Audio397810.this.audioService.isPaused() && !Audio397810.this.playlist.isSameAs(Audio397810.this.audioService.getPlaylist()));
                // The index came from the launching intent's AutoPlayTrack extra. It is reset to
                // -1 even when canAutoPlay is false, so a later reconnection does not start the
                // track again.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshList = false;
                } else if (refreshList) {
                    if (canAutoPlay) playTrack(0);
                    refreshList = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache file, merges in and removes the older per-activity file, and
        // only after both calls starts a CacheSyncTask, so the sync runs against the selected
        // file. cacheBound tells onStop that it must unbind.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Bound to the cache service; get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Select the cache file
            audioCacheService.selectFile("audio_cache.dat");

            // See whether we need to merge in cache
            audioCacheService.mergeAndDelete("Audio397810_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads every field through this reference, so it has to be set before
            // execute.
            cacheSyncTask.activity = Audio397810.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // The service reference stays set; only the flag and the monitor are cleared.
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    /**
     * The four receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means that receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * True when the resource arrays call for expansion by the playlist manager; the list then
     * arrives by broadcast, onStop saves it, and onRestart reloads or re-expands it depending on
     * the saved status.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * issue a second bind in between; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the track
     * context menu and their handlers; shareActionEnabled gates the share item of the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a shown title may
     * be replaced.
     */
    private String statusText;
    private boolean cacheBound;
    private MetadataLoader cacheMonitor;
    // Updates the seek bar and current time once per second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio397810.this.audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (Audio397810.this.audioService.isPlaying()) {
                        seekBar.postDelayed(Audio397810.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created without a Looper argument while the activity is constructed on the main thread, so
     * runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track to play once both the playlist and the service are available; -1 means none. Whichever
     * of refreshList and onServiceConnected sees both first consumes it.
     */
    private int autoPlayIndex = -1;

    // Build the text with the “Listening to…” string.
    private String buildNowPlayingText(final AudioItem item) {
        // Composes the title with any artist, album and year in parentheses, separated by commas.
        // For example title "Song", artist "Ann", no album and year "1999" give "Song (Ann,
        // 1999)"; a remote item then gets a space and its uri appended. With no title the uri
        // alone is used, and with neither the empty string is formatted.
        String trackName;
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }
                trackName = title;
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackName = item.uri;
            } else {
                trackName = "";
            }
        } else {
            trackName = "";
        }
        trackName = getString(R.string.listening_to, trackName);

        return trackName;
    }

    /**
     * The request code is 1, 2 or 3 for ringtone, notification or alarm. It is stored first
     * because the dialog callbacks and onRequestPermissionsResult read the pending fields, not the
     * arguments. Without the storage permission the user sees either a rationale dialog or the
     * system prompt, and the answer arrives in onRequestPermissionsResult under the same request
     * code.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                final String msg = getString(R.string.file_save_permission_request);
                // OK asks the system for the permission under the stored pending request code;
                // cancel, any other button and dismissal by the back key all clear both pending
                // fields, so no stale request survives.
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio397810.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Already have permission
            switch (requestCode) {
                // Request codes map to sound types 1, 2 and 4, the values getSoundTypeName and
                // SetRingtoneService expect; request 3 becomes type 4 for the alarm sound. An
                // unknown code sets nothing but still clears the pending fields.
                case 1:
                    setSound(trackIndex, 1);
                    break;
                case 2:
                    setSound(trackIndex, 2);
                    break;
                case 3:
                    setSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The manager service loads the named JSON file and answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. Callers pass a maximum age of 86,400,000 ms, which is 24
     * hours, or 0 when onCreate is restoring info-dialog state.
     */
    private void loadPlaylist(final long maxAgeMS) {
        final Intent intent = new Intent("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.LOAD", null, Audio397810.this, Audio397810_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Audio397810_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Clears the fetch fields at once so a later cancel does not act on a finished task, then
     * posts the UI work to the handler, which puts it on the UI thread whichever thread the caller
     * is on. The posted code swaps the progress dialog (3) for the info dialog (2).
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        // Now go and display this info on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio397810.this.removeDialog(3);

                    String extraTrackInfo;
                    // Null metadata, and the object StreamMetadata.empty() returns, both fall to
                    // the else branch with no status text.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String endLine =  System.getProperty("line.separator");
                        final String metadataGenre = metadata.getSongTitle();
                        final boolean haveGenre = metadataGenre.length() > 0;
                        // With a song title present the dialog title becomes the item title, an
                        // empty line and the song title; for example "Radio One" and "Tune" give
                        // "Radio One", a blank line, then "Tune".
                        Audio397810.this.trackInfoTitle = haveGenre ? item.title + endLine + endLine + metadataGenre : item.title;
                        // Any nonzero status counts as online.
                        String metadataOnlineText = Audio397810.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String metadataCurListenersText = Audio397810.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String metadataPeakListenersText = Audio397810.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String metadataMaxListenersText = Audio397810.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String metadataBitrateText = Audio397810.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                        // The five lines are joined with the platform line separator and no
                        // separator after the last one.
                        StringBuilder result = new StringBuilder();
                        result.append(metadataOnlineText).append(endLine);
                        result.append(metadataCurListenersText).append(endLine);
                        result.append(metadataPeakListenersText).append(endLine);
                        result.append(metadataMaxListenersText).append(endLine);
                        result.append(metadataBitrateText);
                        extraTrackInfo = result.toString();
                    } else {
                        Audio397810.this.trackInfoTitle = item.title;
                        extraTrackInfo = "";
                    }
                    Audio397810.this.trackInfoShoutcast = extraTrackInfo;
                    // Stream info has no artist, album or year, so these are blanked to keep
                    // values left from an earlier file track out of the dialog.
                    Audio397810.this.trackInfoArtist = "";
                    Audio397810.this.trackInfoAlbum = "";
                    Audio397810.this.trackInfoYear = "";
                    Audio397810.this.trackInfoDescription = item.description;
                    Audio397810.this.trackInfoScrollY = 0;
                    Audio397810.this.showingTrackInfo = true;
                    Audio397810.this.showDialog(2);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null address that differs from the stored one; while lastTrackInfoHtml is
     * null, any non-null address counts as new.
     */
    private boolean isNewTrackHtml(final String bad7Href) {
        return bad7Href != null && !bad7Href.equals(this.lastTrackInfoHtml);
    }

    // Whether the cached file exists on storage
    private boolean isCachedFileAvailable(final String fileName) {
        // Needs the bound cache service to resolve the path, so it returns false while that
        // service is unbound. CacheSyncTask calls it from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * slot, which is filled just before the start request so the manager finds it there.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.SAVE", null, Audio397810.this, Audio397810_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Audio397810_playlist.json");
        Audio397810_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand a newly loaded playlist to the audio service, keeping the current track position
    private void onPlaylistPreparing(final Playlist newPlaylist) {
        // Nothing happens without a connected service and a new playlist. If the service holds no
        // playlist the new one is passed on directly. If the service's list does not match the
        // activity's but equals the new one, the current track is looked up in the new list so the
        // highlighted row survives the reload; if it equals neither, the method returns and the
        // service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the item is searched in the new list,
                    // first as an item and then by uri; for example a current item found at
                    // position 6 makes 6 the new current index, while -1 leaves the index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whenever the service held a
                // playlist, including the case where it already matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    // Set shuffle mode
    private void setShuffleMode(final Playlist.PlaybackOrder mode, final String message) {
        // Set the shuffle mode - need to do this in both places, because the activity and service each have their own copy
        if (playlist != null) {
            // Turning shuffle on reshuffles the activity's copy every time, even when it was
            // already shuffled.
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's copy is reshuffled only when its order differs from the activity's
                // freshly shuffled copy, or when the activity has no playlist at all.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Update preferences
        final SharedPreferences prefs = getPrefs();
        // The mode is saved under PLAYLIST_MODE with commit, which writes synchronously;
        // getShuffleMode reads this value ahead of either playlist.
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent, while the on-screen toggle passes a message that
        // is shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Set the look of the shuffle mode indicator
    private void updateShuffleIndicator(final Playlist.PlaybackOrder mode) {
        // Turning shuffle on keeps the current drawable and only applies the active tint;
        // sequential order and any other value reset the drawable and use the inactive tint.
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set the look of the repeat mode indicator
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS share the plain repeat icon while ONE_TRACK uses the repeat-one icon;
        // OFF takes the inactive tint and both repeating modes the active tint.
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Toggle repeat modes
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service's mode is set through its own method and the activity's copy through the
        // field; the mode is then saved under REPEAT_MODE so getRepeatMode returns it from now on.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Update preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * One click listener serves both buttons, which it tells apart by the which argument; the
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener cl) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cl)
                .create().show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing on this activity's
     * playlist, play otherwise. Each button is looked up only when not yet cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Handle permission requests for external storage
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes map to sound types exactly as in setSoundWithPermission, with 3 becoming
        // type 4; a denied or cancelled request sets nothing. The pending fields are cleared after
        // every result, including codes passed on to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE action. Nothing in the broadcast
     * is read, so every row is rebound rather than a single one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A download moved on: the rows show each track's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * LocalBroadcastManager delivers these on the main thread. Every broadcast is ignored unless
     * the service's playlist is the same as the activity's, so playback of a different playlist
     * leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio397810.this.isPlayingCurrentPlaylist()) {
                if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be the name of a PlaybackState constant, since
                    // Enum.valueOf throws for a null or unknown name.
                    final String bad7StatusText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                    intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(bad7StatusText)) {
                        // Preparing already shows the pause button and puts the bar and time at
                        // zero, so the controls respond before audio starts.
                        case Preparing:
                            if (Audio397810.this.audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Resume progress indication
                            updateSeekBar();

                            // Display the Play/Pause button
                            updatePlayPauseButtons(true);

                            startTimeBlink();
                            break;

                        // A pause stops the blinker; the Preparing, Playing and Stopped cases
                        // start it again through startTimeBlink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;

                        case Stopped:
                            // Make sure the track progress is at 0
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Display the Play/Pause button
                            updatePlayPauseButtons(false);

                            startTimeBlink();

                            // Reset the displayed track title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Update the track listing
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    return;

                } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no-track string. While the service is stopped, a
                    // non-empty text becomes an empty title unless the title currently reads
                    // no-track; for example a stopped service sending "Song A" while the title
                    // shows "Song A" leaves the title blank.
                    String trackTitle = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);

                } else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    final String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded list is taken from
     * Audio397810_PlaylistManager.getCurrentPlaylist rather than from the intent, and a failed
     * load falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service should follow the new list
                // only if it has no playlist or is on the old one. Repeat and shuffle are read now
                // as well, so any fallback uses the old list's values, and are then written onto
                // the new list.
                final boolean serviceActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.PlaybackOrder shuffle = getShuffleMode();
                final Playlist servicePlaylist = Audio397810_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = shuffle;
                    onPlaylistPreparing(playlist);
                    refreshList();
                    // Restore UI state
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through savePlaylist; after that the seek
                    // bar and blinker are synced as in onServiceConnected.
                    savePlaylist();
                    if (serviceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the load action doesn't work, automatically do an expansion of the playlist
                expandPlaylist();

            } else if ("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch, except that there is no savePlaylist, since the
                // expansion request already set SAVE_AFTER_EXPANDING, and no seek-bar sync. The
                // refresh animation stops whether or not a playlist came back.
                final boolean serviceActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.PlaybackOrder shuffle = getShuffleMode();
                final Playlist servicePlaylist = Audio397810_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = shuffle;
                    onPlaylistPreparing(playlist);
                    refreshList();
                    // Restore UI state
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh animation; valueOf throws if the
                // STATUS extra is not a PlaylistStatus name.
                final String playlistStatusText = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Adapter listener interface
    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String event = getAnalyticsEventName();
        final String target = getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type name; getAnalyticsEventName lowercases the same text.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final String result = getString(R.string.Audio397810_activity_title);
        return result;
    }

    /**
     * -1 means no toolbar color was found, so the control panel keeps its background. The title
     * text color always goes to applyTheme, which treats -1 as a request for the theme's text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(final int actionBarColor, final int titleTextColor) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;

            // Apply the color to the control panel
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

        }
        applyTheme(titleTextColor);
    }

    // Context menu
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // The menu item id carries the track index and the group id the action, which
        // onContextItemSelected switches on. Groups 6, 1, 2, 3 and 4 are track info, ringtone,
        // notification sound, alarm sound and share. The ringtone entry also needs a phone radio,
        // and a null playlist or invalid index gets no entries at all.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
                // Downloads for offline: 12 get, 11 get and play, 13 cancel, 19 remove.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, index, 0, R.string.audio_context_menu_remove_download);
                }
            }
        }
    }

    // Set the appropriate color on the controls.
    private void applyTheme(final int playerThemeColor) {
        // With -1 the active color comes from the toolbar theme's text color; if the theme defines
        // no toolbar theme, activeColor keeps its earlier value, initially the default white. The
        // inactive color starts equal to the active one and becomes the toolbar theme's accent
        // color, with the active color as fallback, when that theme exists.
        if (playerThemeColor == -1) {
            // Use the toolbar theme color if there is one
            final int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            activeColor = playerThemeColor;
        }
        inactiveColor = activeColor;

        final int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), activeColor);
        }

        // Transport buttons and both time texts take the active color, while the shuffle and
        // repeat indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later retint them for the current modes.
        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        final ImageView rewindImageView = (ImageView) findViewById(R.id.prev);
        if (rewindImageView != null) {
            rewindImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView forwardImageView = (ImageView) findViewById(R.id.next);
        if (forwardImageView != null) {
            forwardImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order, each failure showing a long toast: external storage mounted,
     * playlist present, valid index, not a live stream, and for type 1 only a phone radio. For
     * example a notification sound (type 2) on a device without telephony passes, while a ringtone
     * (type 1) there is refused. The work itself is done by SetRingtoneService.
     */
    private void setSound(int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem streamItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    streamItem = playlist.getItem(trackIndex);
                }
                if (streamItem != null) {
                    if (!streamItem.type.isLiveStream()) {
                        // Make sure we can get phone service if the request is for a ringtone
                        if (hasPhoneService() || soundType != 1) {
                            // Do all the work in the service
                            final Intent intent = new Intent(Audio397810.this, SetRingtoneService.class);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", streamItem);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio397810.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio397810.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio397810.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio397810.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio397810.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException, so
     * callers must pass the mapped sound type, never the request code 3.
     */
    private String getSoundTypeName(final int soundType) {
        int stringId;
        switch (soundType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The base class runs first; then the broadcast manager is cached for the receivers that
     * onStart registers, and the controls, list and playlist are set up.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio397810_activity_title);

        // Inflate the music controls
        final ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking one from
            // the stub.
            controlsViewStub.setInflatedId(-1);
            final View controlsView = controlsViewStub.inflate();
            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Get references to music controls
        if (playButton == null) {
            // Each control is wired to this activity's onClick, which dispatches on the view id;
            // controls missing from the layout are skipped.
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
        final ImageButton rewindButton = ((ImageButton) findViewById(R.id.prev));
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }
        final ImageButton forwardButton = ((ImageButton) findViewById(R.id.next));
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // layout request on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (playerThemeIndex == -1) {
            playerThemeIndex = ColorHelper.getThemeIndex(this);
        }

        // Retrieve data we supply during rotation
        boolean listNeedsRestoration;
        // listNeedsRestoration becomes true when the info dialog was showing or a track-info fetch
        // was in progress; either makes a later load ask for a maximum age of 0 instead of 24
        // hours.
        if (savedInstanceState != null) {
            listNeedsRestoration = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = listNeedsRestoration;
            // Key names here must match the ones written in onSaveInstanceState.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                listNeedsRestoration = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service connection updates it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            listNeedsRestoration = false;
        }

        // Get data from intent
        final Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a recreated activity does not auto-play the track a
            // second time.
            if (savedInstanceState == null) autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Give the RecyclerView a list of titles to display
        refreshList = false;
        // If the manager is idle, an expandable playlist is loaded in the background, and any
        // other playlist is built at once from the resource arrays and shown. If the manager is
        // already loading or expanding, nothing new starts: the result arrives by broadcast, and
        // only the refresh flags and animation are set up.
        if (!Audio397810_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio397810_track_types, R.array.Audio397810_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example a fresh start gives 86,400,000 ms (24 hours), while a recreation
                // with the info dialog open gives 0.
                final long maxAgeMS = !showingTrackInfo && !listNeedsRestoration ? 86400000L : 0L;
                loadPlaylist(maxAgeMS);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio397810/playlist_0";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio397810_track_files, R.array.Audio397810_track_titles, R.array.Audio397810_track_descriptions, R.array.Audio397810_track_types);
                // The built playlist takes the saved shuffle and repeat modes, and its id is this
                // activity's class name, the same id expandPlaylist gives its placeholder.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A recreated activity already restored these flags from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio397810_track_types, R.array.Audio397810_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio397810_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Ensure that media volume adjusts audio output
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into its layout here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, adLayout);

        // The rotation at creation time is kept in displayRotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the player theme to the default for starters
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The running fetch is cancelled and the pending item dropped. A copy already written by
     * onSaveInstanceState is not affected by clearing pendingTrackItem here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Navigation
    @Override
    protected boolean isParentReachable() {
        // Passes "material" to the static checker.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from a string array resource.
        final String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    // Handle button clicks
    @Override
    public void onClick(final View v) {
        // A null view is ignored. Each branch dispatches on the view id set up in onCreate.
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Music controls
        if (id == R.id.play) {
            // Play always hands the activity's playlist to the service first, then starts the play
            // action with the current index; with no playlist, index 0 is sent. Nothing happens
            // before the service is connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String event = getAnalyticsEventName();
                final String target = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service is on this playlist the request goes to the service; otherwise only
            // the activity's cursor moves and the list is redrawn, without playback starting.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio397810.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio397810.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two orders, with a toast naming the new state.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
            final Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (mode) {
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
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later no-track
     * comparisons still see the latest title. titleView is cached after the first lookup but
     * cleared by onStop and playTrack.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds an empty playlist carrying the name, source, saved modes and id, hands it to the
     * manager through its static slot, and passes the resource ids of the track arrays so the
     * manager fills it in the background and then saves it to the JSON file. The refresh animation
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio397810_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio397810/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio397810_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Audio397810_track_files);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio397810_track_titles);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio397810_track_descriptions);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio397810_track_types);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Audio397810_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The cursor moves first, so the playlist handed to the service already points at the chosen
     * track. Without a connected service the cursor is the only thing that changes.
     */
    private void playTrack(final int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }

        // Get a handle to the selected item
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem streamItem = null;
        if (adapter != null) {
            // The item comes from the adapter, so a position with no item there plays nothing.
            streamItem = (AudioItem) adapter.getItem(itemPosition);
        }
        if (streamItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                final Intent resultIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                resultIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemPosition);
                startService(resultIntent);

                // Reset to the text the service will be supplying
                titleView = null;

                // If the audio service is not there but there should be, bind to it
                if (!serviceBound) {
                    // The play intent doubles as the bind intent, and setting serviceBindRequested
                    // keeps onStart from binding a second time before the connection arrives.
                    serviceBindRequested = true;
                    bindService(resultIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; the list position uses the activity's own
     * preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }

    // Get the repeat and shuffle modes from the playlist
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode supplies OFF when nothing is stored, so the playlist, the service and
        // the OFF default are consulted only when getPrefs returns null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode: the saved value, which defaults to SEQUENTIAL, then the
     * playlist, then the service.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = getSavedShuffleMode();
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
     * A stored value that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaybackOrder getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * The adapter is created on the first call, with this activity as click and context-menu
     * listener, and later calls only swap its playlist. After the scroll position is restored, a
     * pending auto-play follows the same rule as onServiceConnected; if the service is not
     * connected yet, autoPlayIndex stays set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio397810.this, Audio397810.this, playlist, R.layout.audio_list_row_audio397810));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // If a track should be auto-played, start it now
            if (autoPlayIndex >= 0) {
                final boolean playlistIsChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistIsChanged)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                refreshList = false;

            } else if (refreshList) {
                final boolean playlistIsChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistIsChanged)) {
                    playTrack(0);
                }
                refreshList = false;
            }
        }
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION (-1) is returned when no row is completely visible and is stored as 0. The
     * playlist's player state and current index are written in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Get the top of the list
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save the current track
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service's playlist is the same as the activity's, whatever the playback state;
     * a paused or stopped service still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * only applies from M on.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio397810.this);
        }
        return result;
    }

    /**
     * The pending fields are stored before the dialog so onActivityResult can resume the request.
     * OK opens the system screen for this package with request code 50; cancel or dismissal drops
     * the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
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
     * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE, as on a device
     * without a radio, counts as not having it.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            final int type = tm.getPhoneType();
            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Static so CacheSyncTask can call it from its background thread.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a menu item yet, the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared too, so an animation requested before the menu existed is not
     * replayed later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Update the seekbar
    private void updateSeekBar() {
        // Get references to widgets that aren't automatically generated
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    // Set the maximum
                    seekBar.setMax(audioService.getDuration());

                    // Display the track title if not already present
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        final String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // Display the time
                    String timeText;
                    // -1 means no position is known and shows as 0 and 0:00; a duration of -1
                    // likewise shows 0:00.
                    int progression = audioService.getPosition();
                    if (progression != -1) {
                        seekBar.setProgress(progression);
                        timeText = TimeFormatter.format(progression);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Hook up the seek bar touch handler
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek the service; progress set by progressRunnable and
                        // the receivers has fromUser false, so it never loops back into a seek.
                        if (fromUser) {
                            if (Audio397810.this.audioService != null) {
                                // The time text follows the drag even when the service is on
                                // another playlist, though no seek happens in that case.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Display the current time corresponding to the new setting
                                final String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // Set play state
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Set play state & title
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The share item is forced into the action bar when sharing is on; the refresh item is kept
     * only when needRefreshAction is set, and a refresh started before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the Share action
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Either set up for a future refresh or remove the refresh option
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handle the menu
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Each time the menu opens, the shuffle and repeat submenu entries matching the current
        // modes are checked, using getShuffleMode and getRepeatMode, so saved preferences win.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * result tells the framework whether the item was handled; anything left false, including both
     * shuffle choices, is then passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        final int id = item.getItemId();
        if (id == R.id.shuffle_mode_on) {
            // Shuffle songs
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            // Don't shuffle
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);

        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices count as handled only when a playlist exists; otherwise the item
            // falls through to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;

        } else if (id == R.id.refresh) {
            // The scroll position is saved first, so refreshList can restore it once the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            result = true;

            final String event = getAnalyticsEventName();
            final String target = getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;

        } else if (id == R.id.share) {
            String text = "";
            // While the service is active, the share text is its now-playing text wrapped in the
            // listening_to string, with the uri appended for a remote item; empty or no-track text
            // leaves just the uri or nothing. For example an active remote track "Song" gives the
            // formatted "Song" plus a space and its uri. Otherwise the text is built from the
            // activity's current item.
            if (audioService != null && audioService.isActive()) {
                // Get the title
                String trackName = audioService.getNowPlayingText();
                if (trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track))) {
                    trackName = "";
                } else {
                    trackName = getString(R.string.listening_to, trackName);
                }

                // Add the URL if it's a stream
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += currentItem.uri;
                }

                text = trackName;
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
            }

            String extra = text;
            // With no text at all, the listening_to string is formatted with the app name instead.
            if (extra.length() == 0) {
                extra = getString(R.string.listening_to, ColorHelper.getAppName(this, playerThemeIndex));
            }

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
            startActivity(shareIntent);

            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Manage context menu
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu, and -1 goes to the base
        // class. The group id selects the action; unknown groups also go to the base class.
        boolean result = true;
        final int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Showing dialog 3 runs onPrepareDialog, which starts the info fetch for
                // pendingTrackItem.
                case 6:
                    // Show info on this track
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(itemPosition);
                        if (streamItem != null) {
                            pendingTrackItem = streamItem;
                            showDialog(3);
                        }
                    }
                    break;

                // The write-settings grant is checked first, then setSoundWithPermission checks
                // the storage permission; the request code equals the group id, 1 to 3.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemPosition);
                        } else {
                            requestWriteSettings(1, itemPosition);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemPosition);
                        } else {
                            requestWriteSettings(2, itemPosition);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemPosition);
                        } else {
                            requestWriteSettings(3, itemPosition);
                        }
                    }
                    break;

                // Shares the item's now-playing text, or the app-name fallback, through a
                // plain-text ACTION_SEND intent.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            final AudioItem streamItem = playlist.getItem(itemPosition);
                            if (streamItem != null) {
                                String playerMessage = buildNowPlayingText(streamItem);
                                if (playerMessage.length() == 0) {
                                    playerMessage = getString(R.string.listening_to, ColorHelper.getAppName(this, playerThemeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playerMessage);
                            } else {
                                Toast.makeText(Audio397810.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio397810.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem streamItem = playlist.getItem(itemPosition);
                        if (streamItem != null) {
                            audioCacheService.cancelDownload(streamItem.uri);
                        }
                    }
                    break;

                // Downloads the item and plays it when done. The cache service gets a
                // PendingIntent to AudioService's PLAY action carrying track index, playlist id,
                // the manager's action prefix and title, plus a nested PendingIntent that reloads
                // the playlist file. Each PendingIntent takes a fresh request code from
                // RequestCodes.next, because with flags 0 the system would otherwise return an
                // earlier PendingIntent for an equal intent with its old extras.
                case 11:
                    // Download the item and play it when done
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(itemPosition);
                        if (streamItem != null && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                            final int req1 = RequestCodes.next();
                            // This local copy shadows the field for the intent building below.
                            final Playlist playlist = this.playlist;
                            final String downloadTitle = streamItem.title;
                            final Intent resultIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, Audio397810.this, AudioService.class);
                            resultIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemPosition);
                            resultIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                resultIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", playlist.id);
                            }
                            resultIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Audio397810_PlaylistManager.getActionPrefix());
                            if (downloadTitle != null && !downloadTitle.isEmpty()) {
                                resultIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", downloadTitle);
                            }

                            final Intent playlistLoadIntent = Audio397810_PlaylistManager.createLoadIntent(Audio397810.this, "Audio397810_playlist.json");
                            resultIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio397810.this, RequestCodes.next(),
                                    playlistLoadIntent, 0));
                            final PendingIntent pendingActionIntent = PendingIntent.getService(Audio397810.this, req1, resultIntent, 0);
                            if (pendingActionIntent != null) {
                                // Add the item to the AudioCacheService
                                if (audioCacheService != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // cache service is started with a DOWNLOAD intent carrying the
                                    // uri, the autoplay flag and the same PendingIntent.
                                    audioCacheService.downloadItem(streamItem.uri, false, true, pendingActionIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", streamItem.uri);
                                    cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", pendingActionIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio397810.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Like group 11 but with autoplay off and no PendingIntent.
                case 12:
                    // Download the item without playing it
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(itemPosition);
                        if (streamItem != null && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", streamItem.uri);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(streamItem.uri);
                            }
                        }
                    }
                    break;

                // Removal goes to the bound service directly, or by a DELETE intent when it is
                // unbound.
                case 19:
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(itemPosition);
                        if (streamItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", streamItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(streamItem.uri);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 play the track just as a row click does.
                case 14:
                case 15:
                    // Play the selected file
                    playTrack(itemPosition);

                    final String event = getAnalyticsEventName();
                    final String target = getActivityTitleForAnalytics();
                    break;

                // Groups 17 and 16 stop or pause only when the row is the current track of the
                // playlist the service is on; any other row is left alone.
                case 17:
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track of the playing list the service seeks to 0; whenever the
                // cache service is bound, the item's cached size is set to 0. The list is redrawn
                // only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemPosition), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemPosition), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant is
     * now in place and a request is pending, it resumes through setSoundWithPermission, which may
     * still ask for storage; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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
     * Saves the first visible row each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save UI state
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Undoes what onStart set up: the playlist is saved, the sync task cancelled, both services
     * unbound, the receivers unregistered and cached views cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager reports it is saving or
        // expanding.
        if (playlistExpandable && !Audio397810_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the sync task if still running
        if (cacheSyncTask != null) {
            // Cancelling makes the sync loop stop at its next item, and onPostExecute is then not
            // run.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // cacheBound is cleared here because onServiceDisconnected is not called for an unbind
        // made by the activity.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references
        titleView = null;
        // The cached views are cleared, so setTrackTitle and updateSeekBar look them up afresh
        // after a restart.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Runs each time dialog 3 or 2 is shown. For dialog 3 it starts the matching fetch for
     * pendingTrackItem: live streams go to RemoteInfoTask, assets to AssetInfoTask and anything
     * else to FetchTrackInfoTask, and each path ends in the info dialog. Dialog 2 is filled from
     * the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem streamItem = pendingTrackItem;
                    // If the track is a live stream, start an async task to fetch its data
                    if (streamItem.type.isLiveStream()) {
                        // A stream whose address already failed with one of the kept error codes
                        // is not fetched again; its dialog opens at once with empty metadata.
                        if (isNewTrackHtml(streamItem.uri)) {
                            pendingTrackItem = streamItem;
                            final RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(final StreamMetadata metadata) {
                                    showTrackInfo(streamItem, metadata);
                                }

                                @Override
                                public void onError(final String url, final int code) {
                                    // Only codes -3 and -1 keep the address as lastTrackInfoHtml.
                                    if (code == -3 || code == -1) {
                                        lastTrackInfoHtml = url;
                                    }
                                    // Any error still opens the info dialog, with empty metadata.
                                    showTrackInfo(streamItem, StreamMetadata.empty());
                                }
                            };
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { streamItem.uri });

                        } else {
                            // We have already looked at this stream, so just show its info
                            showTrackInfo(streamItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = streamItem;

                        // The callback swaps the progress dialog for the info dialog; a null info
                        // gives empty artist, album and year, which hides those sections.
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = streamItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = streamItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Check for local assets
                        if (streamItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // The playlist's folder, when not empty, is prefixed to the asset
                                // path; for example folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String filePath = streamItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[] { afd });

                            } catch (final IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the dialog opens with empty metadata through the handler, which
                                // runs it after onPrepareDialog returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(streamItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            // Other items are fetched by uri in the background.
                            final FetchTrackInfoTask task = new FetchTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { streamItem.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on a later main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            // Each section's heading, divider and text are shown together when its value is
            // non-empty and hidden together otherwise.
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        View headingView;
                        View lineView;

                        // Set the title
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title shows the track_has_no_title string.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scroll to the previous scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; trackInfoScrollY is 0 for a fresh dialog and the saved
                                    // offset after recreation.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds the dialogs by id: 3 is an indeterminate progress dialog and 2 the track info dialog;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog d = null;
        AlertDialog.Builder builder;
        switch (id) {
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch and clears its
                        // state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Remove the wait dialog
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                d = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // End info display
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // End info display
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Flags instance retention; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Make sure that we know that we are instance-retaining
        retainingInstance = true;
        final Object data = super.onRetainCustomNonConfigurationInstance();
        return data;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED status
     * loads the saved file with a 24-hour maximum age, and any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Start playlist loading or expansion anew
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio397810_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMS = 86400000L;
                loadPlaylist(maxAgeMS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The keys written here are read back in onCreate. The scroll offset is captured only while
     * the info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            // Stored only while a fetch is pending; onCreate treats its presence as a reason to
            // load with a maximum age of 0.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Add the track title or status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or requested, registers the service, cache,
     * ringtone and playlist-manager receivers, and binds the cache service when not bound.
     * updateSeekBar runs last, so on a first start, before the connection arrives, the controls
     * show the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service to get notification messages
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action binds with player type 0 and no track index, unlike the play intent
            // that playTrack uses.
            final Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, Audio397810.this, AudioService.class);
            intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for UI messages from the service
        if (audioServiceReceiver == null) {
            final IntentFilter playerIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
            }
        }

        // Bind to the cache service, and listen for its download messages
        if (!cacheBound) {
            // Only cacheBound guards this bind, so it is requested again on each start until the
            // connection arrives.
            bindService(new Intent("com.LorbeTix.MusicSince50.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter cacheIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }

        // Listen for UI messages from the set-ringtone service
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneServiceIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceIntentFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceIntentFilter);
            }
        }

        // Listen for UI messages from the PlaylistManager
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerIntentFilter = new IntentFilter("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Update the controls if the service is already running
        updateSeekBar();
    }

    /**
     * The blinker starts only once the current-time view has been looked up, and the view is made
     * visible right away.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Synchronizes the cache state of the playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * services from its background thread.
         */
        Audio397810 activity;

        /**
         * With no playlist or no bound cache service there is nothing to sync and the result is
         * false.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and download permission are read once per run and used for every item.
                final boolean storageAvailable = isExternalStorageMounted();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With the service connected, each item's pin and download state is reconciled
                // with the files on storage, queued downloads are started, and stale play states
                // are replaced. The loop stops early once onStop cancels the task.
                if (activity.audioService != null) {
                    // See whether we are playing the current list
                    final boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, each item is matched against
                    // AudioItem.empty() instead of a playing item.
                    final AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String playlistItemUri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            // Items unknown to the cache skip the pin and state checks but can
                            // still get a play state below.
                            if (activity.audioCacheService.hasItem(playlistItemUri)) {
                                final CacheItem streamCacheItem = activity.audioCacheService.getItem(playlistItemUri);

                                // See whether this is a keeper…
                                if (streamCacheItem.pinned) {
                                    // If the file is not around, reset the pinned flag
                                    if (!(storageAvailable && activity.isCachedFileAvailable(streamCacheItem.fileName))) {
                                        // A pinned entry keeps its pin only while storage is
                                        // available and its file exists; otherwise the pin is
                                        // dropped.
                                        activity.audioCacheService.setItemFlag(playlistItemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (streamCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See whether the download is still around
                                    if (storageAvailable && activity.isCachedFileAvailable(streamCacheItem.fileName)) {
                                        // A DOWNLOADED entry whose file exists, with storage
                                        // available, gets the pin flag set. Otherwise its state
                                        // goes back to NONE, and both outcomes count as a change.
                                        activity.audioCacheService.setItemFlag(playlistItemUri, true);
                                    } else {
                                        // The file is not here, so don't display that it is
                                        activity.audioCacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // See whether the file is queued for download
                                final CacheItem.CacheState state = streamCacheItem.state;
                                // Queued items are downloaded only while downloads are
                                // allowed, and never for live or non-downloadable items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Queue the item for download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    // This item is not the current item, so clean up any streaming indications
                                    activity.audioCacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // For the current item of a playing list: STREAMING while playing a
                            // stream, PLAYING while playing otherwise, PAUSED when paused; any
                            // other state leaves the cached status as it is and skips the change
                            // flag.
                            if (isPlaylistPlaying && isCurrentItem) {
                                // This is playing
                                final CacheItem.CacheState newState;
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
                                activity.audioCacheService.setItemStatus(playlistItemUri, newState);
                                dataChanged = true;
                            }
                        }
                    }

                } else {
                    // Without the service only pins and downloaded files are reconciled and no
                    // play states are touched. Pinned items whose files exist, and items not
                    // DOWNLOADED, skip the change flag.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUrl = item.uri;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                final CacheItem streamCacheItem = activity.audioCacheService.getItem(itemUrl);

                                // See whether this is a keeper…
                                if (streamCacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(streamCacheItem.fileName)) {
                                        continue;
                                    }
                                    // Disown the file
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (streamCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // See whether the download is still around
                                    if (storageAvailable && activity.isCachedFileAvailable(streamCacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        // The file is not here, so don't display that it is
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed as a Boolean and read back in onPostExecute.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when a change was made and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                // Redisplay the list to show any changed status
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
