/*
 * Builds a radio-style playlist screen: the track list comes either straight from array resources
 * or through the playlist manager service, and a RecyclerView shows it. Transport buttons, list
 * taps and context-menu choices become intents started on a bound AudioService. Playback state
 * comes back as local broadcasts, and the inner receivers turn those into the title, elapsed time,
 * play/pause buttons and a blinking clock while paused. The Playlist object is shared with the
 * service whenever this screen's list isSameAs the service's. In that case commands go to the
 * service; otherwise previous/next only move this list's cursor. onStart binds the service and
 * registers the receivers, and onStop unbinds and unregisters them, so audioService and the
 * receivers are live only between those two calls.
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
import java.util.Map;

/**
 * Activity that is its own click listener for the transport buttons and its own adapter callback
 * for row taps and row context menus. Most of its state lives in fields shared between lifecycle
 * methods, the two ServiceConnections, the broadcast receivers and the dialog callbacks.
 */
public class Radio113785 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group id and the track index as its item id, and onContextItemSelected switches on the group
     * to choose the action. The values only need to be distinct from one another.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL = 13;
    private static final int AUDIO_CONTEXT_MENU_PLAY_STREAM = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY_CACHED = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_RESET = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = 19;
    /**
     * Codes used both as the runtime-permission request code and as the pending tag.
     * setTrackFromPermission and onRequestPermissionsResult map them 1→ringtone type 1, 2→type 2
     * and 3→type 4 before calling setRingtone.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Ids for the activity's managed dialogs. showDialog creates a dialog through onCreateDialog
     * and refreshes it through onPrepareDialog each time it is shown; removeDialog discards it so
     * the next show builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A pending permission code and track index of -1 mean nothing is waiting. Both values survive
     * the confirm dialog, the settings screen and the permission callback, and every exit path
     * (cancel, denial, success) sets both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when the two
     * are isSameAs, so both sides then see the same current index and state.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null because binding is asynchronous and serviceRef.get() may return null.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * -1 means no theme index has been chosen yet; onCreate fills it from ColorHelper, and share
     * text uses it to look up the app name.
     */
    int themeColor = -1;
    /**
     * Colour used on the control icons and texts. applyTheme replaces it either with the toolbar
     * theme's text colour or with an explicit colour.
     */
    private int tintColor = 0xDFFFFFFF;
    private int tintColorDark = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind twice. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These permission flags gate both sides of each context-menu action: the entry is only added
     * when its flag is true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it from the menu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled only by cacheConnection; the cache-related menu actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache states with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info texts and scroll offset. They are filled by populateTrackInfo or by the
     * local-file callback, rendered by onPrepareDialog, and saved and restored with the instance
     * state so an open dialog comes back after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown, read
     * by onPrepareDialog to start the fetch, and cleared when the result arrives or the fetch is
     * cancelled. It is saved as a Parcelable so a fetch restarts after recreation.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Set by the remote-info error callback. isNewHtml compares a stream's URI against it, so the
     * remote fetch is skipped for a value equal to the one recorded. volatile makes a write from
     * one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding through the playlist manager. It decides whether
     * lifecycle methods load, save or re-expand through the manager, or whether onCreate builds
     * the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. setupList or
     * onServiceConnected consumes it once, whichever of them first has both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options-menu refresh item whose action view is expanded to show progress. It stays null
     * until the menu exists, and also while needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh requested before the menu existed. onCreateOptionsMenu starts it once
     * refreshItem is available, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so onCreate can
     * restore it, and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. -1
     * means play track 0 if autoPlayPending is set, or nothing.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread.
     * Background callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private MetadataLoader metadataLoader;
    /**
     * Receives the AudioService binder. On connect it refreshes the now-playing area, reconciles
     * this screen's playlist with the service's, and then consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio113785.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio113785.this.serviceBound = true;
            Radio113785.this.updateNowPlaying();
            // A service that is already paused on this list gets the blinking clock back after
            // rebinding, matching what the Paused broadcast would have done.
            if (Radio113785.this.audioService != null && Radio113785.this.isPlayingThisPlaylist() && Radio113785.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio113785.this.startBlink();
            }

            // An empty or missing service playlist is given ours. An equal one is adopted, so this
            // screen and the adapter use the service's instance with its current index. A
            // different non-empty list is left playing untouched.
            if (Radio113785.this.playlist != null && Radio113785.this.audioService != null) {
                Playlist servicePlaylist = Radio113785.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio113785.this.audioService.setPlaylist(Radio113785.this.playlist);
                    Radio113785.this.audioService.playerType = 3;
                    Radio113785.this.audioService.setAutoPlay(false);
                } else if (Radio113785.this.playlist.isSameAs(servicePlaylist)) {
                    RecyclerView.Adapter adapter;
                    Radio113785.this.playlist = servicePlaylist;
                    Radio113785.this.audioService.playerType = 3;
                    Radio113785.this.audioService.setAutoPlay(false);
                    adapter = Radio113785.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                AudioService service = Radio113785.this.audioService;
                // && binds tighter than ||, so this means stopped, or paused on a different list.
                // Example: the service is paused on this same playlist, so canAutoPlay is false
                // and auto-play does not override the user's pause.
                boolean canAutoPlay = service.isStopped() || service.isPaused() && !Radio113785.this.playlist.isSameAs(service.getPlaylist());
                // An explicit track from the intent wins over the default of track 0. Both
                // requests are cleared whether or not playback started, so auto-play fires at most
                // once per launch.
                if (Radio113785.this.pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio113785.this.playTrack(Radio113785.this.pendingAutoPlayTrack);
                    }
                    Radio113785.this.pendingAutoPlayTrack = -1;
                    Radio113785.this.autoPlayPending = false;
                } else if (Radio113785.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio113785.this.playTrack(0);
                    }
                    Radio113785.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; the audioService reference stays until onDestroy, so
            // later null checks still pass.
            Radio113785.this.serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service. On connect it calls selectFile with the shared cache
     * file and then mergeAndDelete with this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio113785.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio113785.this.cacheBound = true;
            Radio113785.this.audioCacheService.selectFile("audio_cache.dat");
            Radio113785.this.audioCacheService.mergeAndDelete("Radio113785_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio113785.this.cacheBound = false;
            // Disconnecting also discards the metadata loader along with the cache binding.
            Radio113785.this.metadataLoader = null;
        }
    };
    private boolean blinkVisible = false;
    /**
     * Each run flips the elapsed-time view between visible and invisible, so repeated runs from
     * BlinkTimer make it blink. stopBlink forces the view back to visible.
     */
    private final Runnable blinkRunnable = new Runnable() {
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
    };
    private BlinkTimer blinkTimer = new BlinkTimer(this.blinkRunnable);
    /**
     * Polls the service position and redraws the seek bar and time text. It reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
     * A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            // seekBar is only looked up in resetProgress and cleared in onStop. Without it the
            // loop reposts on currentTimeView instead, which must then exist.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }

        }
    };

    /**
     * Builds the share text for a track: "title (album, artist, year)" with missing parts and
     * their commas left out, then the URI for remote items, all formatted into listening_to.
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A
     * null item formats an empty string.
     */
    private String trackDescription(AudioItem audioItem) {
        String itemTitle = "";
        if (audioItem != null) {
            itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = audioItem.album;
                String itemArtist = audioItem.artist;
                String itemYear = audioItem.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; a lone title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasAlbum) {
                        itemTitle = itemTitle + itemAlbum;
                        if (hasArtist) {
                            itemTitle = itemTitle + ", " + itemArtist;
                        }

                        if (hasYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        itemTitle = itemTitle + itemArtist;
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle = itemTitle + itemYear;
                    }

                    itemTitle = itemTitle + ")";
                }

                // Remote items also carry their URI. The title is non-empty on this branch, so the
                // separating space is always added.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }

                    itemTitle = itemTitle + audioItem.uri;
                }
            } else {
                // With no title the URI stands in, and a null or empty URI becomes "".
                itemTitle = audioItem.uri;
                if (itemTitle == null || itemTitle.length() <= 0) {
                    itemTitle = "";
                }
            }
        }

        return this.getString(R.string.listening_to, itemTitle);
    }

    /**
     * Applies a ringtone-style assignment once WRITE_EXTERNAL_STORAGE is held. If it is missing, a
     * rationale dialog is shown when the platform asks for one, and the permission is then
     * requested with the tag as request code. The answer arrives in onRequestPermissionsResult,
     * which uses pendingTrackIndex. With the permission already held, the tag maps 1→1, 2→2, 3→4
     * and setRingtone runs at once.
     */
    private void setTrackFromPermission(final int tag, final int pendingIndex) {
        /* Set the pending permission code and track index */
        pendingPermissionCode = tag;
        pendingTrackIndex = pendingIndex;

        /* Check if we have the WRITE_EXTERNAL_STORAGE permission */
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            /* We don't have the permission - decide how to request it */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                /* We don't have permission and we need to give user a rationale */
                Radio113785.this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // -1 is the positive (OK) button and -2 the negative (Cancel)
                                // button of an AlertDialog. Anything else, or dismissing the
                                // dialog, drops the pending request.
                                switch (which) {
                                    case -2: /* Cancel */
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case -1: /* OK */
                                        // pendingPermissionCode still equals tag here unless
                                        // another request overwrote it while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio113785.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case 0:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                /* No need to give user rationale, just request it */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        tag);
            }
        } else {
            /* We do have permission - set it now */
            switch (tag) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(pendingIndex, 1);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(pendingIndex, 2);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtone(pendingIndex, 4);
                    break;
            }

            /* Clear pending */
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy up
     * to maxAge milliseconds old. The outcome comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist from resources
     * instead.
     */
    private void startPlaylistLoad(final long maxAge) {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.action.LOAD", null,
                this, Radio113785_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113785_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of a stream info fetch. It clears the task and item at once, then posts the
     * dialog work to handler, because the callback may arrive off that thread and dialogs must be
     * shown there.
     */
    private void showTrackInfo(AudioItem trackItem, StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {

            final AudioItem item = trackItem;
            final StreamMetadata meta = metadata;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack. Resetting the scroll to 0 makes a new info dialog open at the
                    // top, unlike a restored one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Stores the order in both this screen's list and the service's list, which may be separate
     * objects. It saves the enum name under PLAYLIST_MODE and shows status only when it is
     * non-empty. The menu callers pass null, so the change is silent there.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder orderMode, final String status) {
        // Set the mode in the current playlist object
        if (playlist != null) {
            playlist.playbackOrder = orderMode;
        }

        // Set the mode in the service's current playlist object
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = orderMode;
        }

        // Save the mode to shared preferences
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                // commit writes synchronously, so the value is on disk before this method returns.
                editor.commit();
            }
        }

        // Update the screen
        if (status != null && status.length() > 0) {

            showToast(status);
        }
    }

    /**
     * Pushes the repeat mode to the service player and to this screen's list, and saves the enum
     * name under REPEAT_MODE. A toast appears only for a non-empty status, as with
     * setPlaybackOrder.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String status) {
        // Set the mode in the service's audio player
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the mode in the current playlist object
        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }

        // Save the mode to preferences
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }

    }

    /**
     * Fills the track-info fields for a stream. Album, artist and year are always blank here, so
     * onPrepareDialog hides those sections. With real metadata the title gets two line separators
     * and the song title, and the SHOUTcast text has five lines: online/offline (status non-zero
     * means online), current/unique listeners, peak, max, and bitrate.
     */
    private void populateTrackInfo(AudioItem trackItem, StreamMetadata metadata) {
        // Compared by reference against what StreamMetadata.empty() returns, which is the value
        // the error and stale-URI paths pass in.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + newline
                        + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoDescription = trackItem.description;
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = trackItem.description;
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back-press or outside-tap dismissal, so every way out reaches one of
     * the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows the pause button only when controlsVisible is true and the service holds this
     * playlist; otherwise it shows play. Example: the Paused broadcast passes false, so play
     * becomes visible. The buttons are looked up lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean controlsVisible) {
        int state = 0;
        if (controlsVisible && this.isPlayingThisPlaylist()) {
            state = 1;
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (state != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (state != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the key is non-empty and the file at the
     * service's path for that key exists. CacheSyncTask calls it from its background thread.
     */
    private boolean isCacheFileAvailable(String cacheKey) {
        boolean valid = false;
        if (this.audioCacheService != null && cacheKey != null && cacheKey.length() > 0) {
            File cacheFile = new File(audioCacheService.getItemPath(cacheKey));
            if (cacheFile.exists()) {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * True for any non-null value that differs from lastBadHtml. While lastBadHtml is null every
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package. OK launches it with REQUEST_WRITE_SETTINGS, and onActivityResult resumes
     * through setTrackFromPermission if access was granted. Cancel, any other button or dismissal
     * clears the pending request.
     */
    private void requestWriteSettings(final int pendingCode, final int pendingIndex) {
        /* Set the pending permission code and track index */
        pendingPermissionCode = pendingCode;
        pendingTrackIndex = pendingIndex;

        Radio113785.this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2: /* Cancel */
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1: {
                                /* The intent to launch a permission settings activity */
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while trying to keep the service's current track. If the
     * service's list does not match this screen's current list and is not the same as newPlaylist,
     * the method returns without touching the service.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        /* Update the service with the currently loaded playlist */
        if (audioService != null && newPlaylist != null) {

            /* Get a reference to the service's playlist */
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                /* Check if the service is playing a different list */
                if (!serviceList.matches(playlist)) {

                    /* Give up if the service list doesn't correspond to the new one */
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service's list reports current index 4, but its item 4 is no
                    // longer the service's current item. The track is searched for in newPlaylist,
                    // first by item and then by URI. If it is found at 6, newPlaylist's current
                    // index becomes 6; -1 or an invalid index leaves it unchanged.
                    int newPos = serviceList.getCurrentIndex();

                    /*
                     * Check if the resume position is still pointing to the same track.
                     */
                    if (newPos == -1 ||
                            !AudioItem.areSame(serviceList.getItem(newPos),
                                    audioService.getCurrentItem())) {

                        /* The current track has potentially moved. See if we can find it again. */
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            newPos = newPlaylist.indexOf(serviceTrack);
                            if (newPos == -1) {
                                newPos = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            newPos = -1;
                        }

                    }

                    /* If we have a new valid resume position, update */
                    if (newPlaylist.isValidIndex(newPos)) {

                        newPlaylist.setCurrentIndex(newPos);

                    }

                }
                // Copies the service's playback state onto the new list before handing it over, so
                // rows drawn from it reflect whether it is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages, and otherwise reuses the single toast so rapid messages
     * replace each other.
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
     * A themeColor of -1 means take the tint from the toolbar theme's text colour; any other value
     * is used as given. tintColorDark falls back to tintColor when the theme attribute is missing,
     * and only tintColor is applied to the views below.
     */
    private void applyTheme(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.tintColor = themeColor;
        }

        tintColorDark = tintColor;
        int statusBarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (statusBarTheme != 0) {
            Context toolbarColor = ThemeUtils.getThemedContext(this, statusBarTheme);
            tintColorDark = ThemeUtils.getAccentColor(toolbarColor,
                    tintColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape (its alpha) but replaces every pixel's colour with the
            // tint.
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }

        TextView elapsedTime = (TextView) findViewById(R.id.time_current);
        if (elapsedTime != null) {
            elapsedTime.setTextColor(tintColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid track exist,
     * that the track is not a live stream, and, for type 1 only, that the device has a phone. Each
     * failed check shows a long toast. Example: on a device without telephony type 1 is refused,
     * but type 2 reaches SetRingtoneService with the item, folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Radio113785.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", trackItem);
                            setRingtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily; onStop does not clear this reference, unlike trackTitleView
     * and seekBar.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets this list's current index and then starts the service's play action for that index,
     * after handing it the playlist. Nulling trackTitleView makes updateNowPlaying reapply the
     * now-playing text. If the service is not yet bound it binds with the same intent. Without an
     * adapter item or a service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            String intentAction = audioService.getPlayAction();
            Intent initIntent = new Intent(intentAction, null, this,
                    audioService.getClass());
            initIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
            this.startService(initIntent);
            this.trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(initIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }

    }

    /**
     * statusText is kept even when the view cannot be found, so the text is saved with the
     * instance state and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Maps the ringtone types used by setRingtone (1, 2, 4) to display names for the error toasts;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventName() {
        String className = "Radio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track arrays through the manager service. It first installs
     * an empty playlist with the name, order, repeat mode and id as the manager's current
     * playlist. It then starts EXPAND with the array resource ids, asking for the result to be
     * saved to the JSON file, and shows the refresh spinner. PLAYLIST_EXPANDED later adopts the
     * result and hides the spinner.
     */
    private void expandPlaylist() {
        /* Expand a fresh playlist from the track resources */
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113785_PlaylistManager.class);

        /* Initialize the active playlist */
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = "Radio113785/radio_playlist_12";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playbackOrder = getPlaybackOrder();
        playlistBuilder.repeatMode = getRepeatModeDefault();
        // The same id as the directly built list in onCreate, so lists from either route carry one
        // id.
        playlistBuilder.id = getClass().getName();
        Radio113785_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        /* Store the inputs in the intent, then launch the expand operation */
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113785_track_files);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113785_track_titles);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113785_track_descriptions);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113785_track_types);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113785_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        showRefresh();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the saved scroll. It then consumes a pending auto-play exactly as
     * onServiceConnected does. Whichever of the two first runs with both playlist and service
     * present plays the track and clears the request.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio113785);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different list, so a pause
                // on this list is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    this.playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is
     * Context.MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", 0);
    }

    /**
     * Picks the order from this screen's playlist first, then from the service, and falls back to
     * SEQUENTIAL. Setters write the playlist's field, so a toggle reads back the value it just
     * set.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        // Start with no value
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            // Next, use the value from the active playlist if available
            if (playlist != null) {
                order = playlist.playbackOrder;
            }
            // Else, use the value from the audio player if available
            else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            }
            // Else use the default value
            else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the saved first row; getPreferences is private to this activity. It defaults to
     * row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. -1 (no row fully visible) is stored as 0. The playlist's
     * player state and current index are saved as well.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }
        }
    }

    /**
     * True only when the service is known, this screen has a playlist and the service's list
     * isSameAs it. The receivers and buttons use it to decide whether service state concerns this
     * screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this returns true there;
     * from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Resets the seek bar to 0 and the clock to "0:00", looking the seek bar up first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, which means no phone. A missing
     * TelephonyManager is treated as having a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        if (tm != null) {
            if (tm.getPhoneType() != 0) {
                hasPhone = true;
            }
        } else {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Returns true if device has external storage available and writeable,
     * false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise startProgressWhenReady
     * asks onCreateOptionsMenu to do it once the item exists.
     */
    private void showRefresh() {
        boolean showSpinner = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showSpinner = false;
        }

        startProgressWhenReady = showSpinner;
    }

    /**
     * Collapses the spinner if the menu exists and clears any deferred start, so a later menu
     * rebuild does not show it again.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Needs both the timer and the view; forcing the view visible stops it staying hidden if the
     * blink ended on its invisible half.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }

    }

    /**
     * Refreshes the now-playing area only when the service holds this playlist. An active service
     * gets its text (when the title view was cleared), its position, and, while playing, a
     * progressRunnable tick after 1000 ms. Inactive means "0:00". The buttons follow isPlaying
     * either way.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    // Ensure the now playing area is initialized
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String currentPositionText;
                if (currentPosition != -1) {
                    currentPositionText = TimeFormatter.format(currentPosition);
                } else {
                    currentPositionText = "0:00";
                }

                setTimeText(currentPositionText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Installs this screen's playlist as the manager's current playlist before starting the SAVE
     * action, so the static value is in place when the service is started.
     */
    private void savePlaylist() {
        /* Save the current playlist */
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.action.SAVE", null,
                this, Radio113785_PlaylistManager.class);

        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113785_playlist.json");

        Radio113785_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are dropped; RecyclerView reports -1 (NO_POSITION) for a row that is no
     * longer bound.
     */
    @Override
    public final void onItemClick(int index) {
        /* Ignore invalid positions */
        if (index < 0) {
            return;
        }

        /* Start the player */
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track index goes into the item id, so onContextItemSelected reads it back with
     * getItemId. A missing item gets a generic header and no track-info entry. The ringtone entry
     * additionally needs hasPhone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        /* Return if playlist isn't available */
        if (playlist == null) {
            return;
        }

        /* Create the context menu */
        if (playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_ALARM,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113785_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from an array resource and are handed to the base
        // class's navigation.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen resumes the request only when both pending values
     * are set. If writing is still not allowed, the request is dropped. The result is always
     * passed on to super.
     */
    @Override
    public void onActivityResult(int resultId, int resultCode, Intent data) {
        if (resultId == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    this.setTrackFromPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(resultId, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar. Play hands this list to the service and starts it at the current
     * index (0 without a list). Pause and stop need a service. Previous and next go to the service
     * when it holds this list; otherwise they move this list's cursor and redraw the rows. Shuffle
     * and repeat toggle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            int trackIndex;
            String actionName;
            Intent initIntent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    actionName = audioService.getPlayAction();
                    initIntent = new Intent(actionName, null, this,
                            audioService.getClass());
                    initIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
                    initIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    this.startService(initIntent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    actionName = audioService.getPauseAction();
                    initIntent = new Intent(actionName, null, this,
                            audioService.getClass());
                    this.startService(initIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    actionName = audioService.getStopAction();
                    initIntent = new Intent(actionName, null, this,
                            audioService.getClass());
                    this.startService(initIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, prev only moves this screen's cursor
                // without playing, and the adapter redraw shows the new position.
                if (isPlayingThisPlaylist()) {
                    actionName = audioService.getPreviousAction();
                    initIntent = new Intent(actionName, null, this,
                            audioService.getClass());
                    startService(initIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    actionName = audioService.getNextAction();
                    initIntent = new Intent(actionName, null, this,
                            audioService.getClass());
                    startService(initIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between exactly two states.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                // Without a playlist the cycle starts from the default OFF, so the first tap
                // selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

    /**
     * The item id carries the track index and the group id the action; an id of -1 is left to
     * super. Each handled group returns true even when its guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case AUDIO_CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // Writing system settings is checked first. If it is missing,
                        // requestWriteSettings asks for it and onActivityResult later calls
                        // setTrackFromPermission, which then checks storage permission.
                        if (canWriteSettings()) {
                            setTrackFromPermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackFromPermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackFromPermission(ALARM_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackIndex);
                            if (item != null) {
                                String text = this.trackDescription(item);
                                // When the description text is empty, the share text names the app
                                // instead, via ColorHelper and the theme index.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to,
                                            new Object[]{ColorHelper.getAppName(this, this.themeColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Only stores the item and shows the progress dialog; onPrepareDialog
                            // starts the actual fetch when the dialog is prepared.
                            gettingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads the track and plays it when ready. A play intent for AudioService
                // (index, player type, playlist id, manager prefix, title) is wrapped in a
                // PendingIntent. It also carries a second PendingIntent that reloads the playlist
                // file. Each PendingIntent gets its own RequestCodes.next() value, so the two are
                // not merged.
                case AUDIO_CONTEXT_MENU_PLAY: // Download, then play when ready
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            int serviceRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = trackItem.title;
                            Intent initIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY",
                                    null, this, AudioService.class);
                            initIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
                            initIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                initIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            initIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio113785_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                initIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio113785_PlaylistManager.createLoadIntent(this,
                                    "Radio113785_playlist.json");
                            initIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    serviceRequestCode, initIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service receives the autoplay PendingIntent
                                // directly; otherwise the same request goes out as a DOWNLOAD
                                // intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(trackItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DOWNLOAD: // Download only
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);
                            } else {
                                Intent initIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                initIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", trackItem.uri);
                                initIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                startService(initIntent);
                            }
                        }
                    }
                    break;
                // Cancelling requires a bound cache service; there is no intent fallback, unlike
                // download and delete.
                case AUDIO_CONTEXT_MENU_CANCEL: // Cancel download
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_PLAY_STREAM: // Stream only
                case AUDIO_CONTEXT_MENU_PLAY_CACHED: // Play cached
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the service holds this list and the chosen row is its current
                // index, so pausing another row does nothing.
                case AUDIO_CONTEXT_MENU_PAUSE: // Pause if this is the current track
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean isCurrent = isPlaying && this.playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent initIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(initIntent);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_STOP: // Stop if this is the current track
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean isCurrent = isPlaying && this.playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent initIntent = new Intent(this.audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(initIntent);
                        }
                    }
                    break;
                // The current track is rewound to 0 and its cached size set to 0. Any other track
                // only has its size reset, and only when the cache service is bound. Rows are
                // redrawn only if something changed.
                case AUDIO_CONTEXT_MENU_RESET: // Reset the cached size
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean isCurrent = isPlaying && this.playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DELETE: // Delete from the cache
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent initIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                initIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", trackItem.uri);
                                startService(initIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Order matters here: the controls stub must be inflated before the buttons are looked up, and
     * the recycler and layout manager must exist before the playlist is built and setupList runs.
     * Saved state is restored before the intent is read, so a recreated activity does not
     * auto-play again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113785_activity_title);
        ViewStub btnStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (btnStub != null) {
            btnStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking a new one.
            btnStub.setInflatedId(-1);
            View btnView = btnStub.inflate();
            if (btnView == null) {
                btnStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorHelper.getThemeIndex(this);
        }

        boolean retainedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                retainedTrackInfo = true;
            }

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so rotation does not restart playback.
            if (savedInstanceState == null) pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true, a fresh launch from a notification
        // gives false, and any recreation gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded from its saved JSON. A copy up to
        // 86,400,000 ms (24 × 60 × 60 × 1000, one day) old is accepted, or maxAge is 0 while a
        // track-info dialog is showing or being fetched. A non-expandable list is built
        // synchronously from the arrays.
        if (!Radio113785_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113785_track_types,
                    R.array.Radio113785_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || retainedTrackInfo) {
                    maxAge = 0L;
                }

                this.startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio113785/radio_playlist_12";
                builder = builder.addTracks(this,
                        R.array.Radio113785_track_files,
                        R.array.Radio113785_track_titles,
                        R.array.Radio113785_track_descriptions,
                        R.array.Radio113785_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = getRepeatModeDefault();
                builder.id = getClass().getName();
                playlist = builder.build();
                this.setupList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113785_track_types,
                        R.array.Radio113785_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio113785_PlaylistManager.isExpanding(this)) {
                this.showRefresh();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take the tint from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Builds the managed dialogs. The track-info dialog inflates trackInfoView fresh each time it
     * is created; onPrepareDialog fills it. OK or cancel clears showingTrackInfo, so it is not
     * restored after recreation. Cancelling the progress dialog cancels a running fetch and
     * removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder showTrackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this);
                showTrackInfoDialog.setTitle(R.string.audio_context_menu_track_info);
                showTrackInfoDialog.setView(trackInfoView);
                showTrackInfoDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                showTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return showTrackInfoDialog.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            Radio113785.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gettingTrackInfoDialog;
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Keeps the share action, with its icon, only when shareVisible is set. It keeps the refresh
     * item only when needRefreshAction is true, and starts a spinner that was requested before
     * this item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (shareVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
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
     * Cancels a running info fetch so its callback does not post dialogs after destruction, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands from resources.
     * Items that leave handled false (including both shuffle items) are passed on to super as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // If the service is active, the share text is "listening to" its now-playing text,
            // unless that is empty or equal to no_track, plus the URI when the current item is
            // remote. Otherwise the text comes from this list's current track. The app-name text
            // is the last fallback.
            case R.id.share:
                String shareText = "";
                String playingTrack = "";
                if (audioService != null && audioService.isActive()) {
                    playingTrack = audioService.getNowPlayingText();
                    if (playingTrack != null && playingTrack.length() > 0 && !playingTrack.equals(getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{playingTrack});
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = trackDescription(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{ColorHelper.getAppName(this, themeColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String intentAction = audioService.getStopAction();
                    Intent initIntent = new Intent(intentAction, null, this,
                            audioService.getClass());
                    startService(initIntent);
                }
                break;
            // This item always answers with the no_current_track toast, whatever the state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll, the player state and the current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        retained = false;
    }

    /**
     * Runs before each showing of a managed dialog. For track info it shows a section (heading,
     * rule and text) only when its text is non-empty, and hides it with GONE otherwise; the title
     * shows a placeholder instead. For the progress dialog it starts the fetch suited to the track
     * type.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        TextView titleText;
        View headerView;
        View lineView;
        TextView descriptionView;
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoArtist);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoAlbum);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoYear);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoShoutcast);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after this prepare call returns and
                            // the new text has been laid out; trackInfoScrollY is 0 for a new
                            // dialog and the saved offset after recreation.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, Radio113785.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml skips the network fetch and shows the
                    // dialog with empty metadata straight away.
                    if (isNewHtml(item.uri)) {
                        /* Get the metadata to populate SHOUTcast data */
                        RemoteInfoTask.LoadCallback remoteListener = new RemoteInfoTask.LoadCallback() {
                            @Override
                            public final void onError(String html, int status) {
                                // Keeps the HTML only for status -3 or -1.
                                if (status == -3 || status == -1) {
                                    lastBadHtml = html;
                                }
                                // Errors fall through to onLoaded(null), which uses empty
                                // metadata, so the dialog still appears and the progress dialog is
                                // removed.
                                onLoaded(null);
                            }

                            @Override
                            public final void onLoaded(StreamMetadata metadata) {
                                if (metadata != null) {
                                    showTrackInfo(item, metadata);
                                } else {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            }
                        };

                        gettingTrackItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(remoteListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        /* Bypass the metadata fetch if this page failed before */
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    /* Show track info for a local file */
                    gettingTrackItem = item;
                    // Callback for local and asset tracks. It clears the task state at once and
                    // posts the UI work. A null info or an empty title falls back to the item's
                    // own title, with blank album, artist and year.
                    TrackInfoCallback taskListener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String title = info != null ? info.title : null;
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetTask;

                        try {
                            String assetName = item.uri;
                            String assetPlaylistFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to the asset name when present.
                            // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; with
                            // no folder, "a.mp3".
                            if (assetPlaylistFolder != null && !"".equals(assetPlaylistFolder)) {
                                assetName = assetPlaylistFolder + "/" + assetName;
                            }

                            AssetFileDescriptor assetFd = this.getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio113785.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(taskListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio113785.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes equal the pending tags; a grant applies the matching ringtone type to
     * pendingTrackIndex. An empty grantResults array counts as a denial. Both pending values are
     * cleared after any result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        /* Reset the pending items on any result */
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. EXPANDED means expand again, and SAVED means reload with a
     * one-day maximum age; any other status does nothing. The ad is refreshed as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio113785_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog is showing, so a closed dialog restores with the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollPane = trackInfoView.findViewById(R.id.scrollview);
            if (scrollPane != null) {
                trackInfoScrollY = scrollPane.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service with a START action unless a bind is already in place or under way. It
     * registers the three local receivers, each only if it is not already registered, and then
     * redraws the now-playing area from whatever is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter stateFilter;
        if (audioServiceReceiver == null) {
            stateFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            stateFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");

            stateFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            stateFilter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.PLAYLIST_LOADED");

            stateFilter.addAction("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
            }
        }

        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, and unregisters the receivers. Clearing trackTitleView and seekBar
     * makes the next start look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio113785_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * A swatch of -1 leaves the control-bar background unchanged. The title colour is passed to
     * applyTheme, where -1 again falls back to the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service holds this
     * playlist; broadcasts about any other list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and zeroes progress. Stopped
                // resets progress and shows play. Playing resumes the progress loop. Paused shows
                // play and starts blinking. Afterwards every row is redrawn so row state follows
                // the service.
                switch (AudioService.PlaybackState.valueOf(serviceState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked on stop unless it is already the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                    int currentPosition;
                    String currentPositionText;
                    if (seekBar != null) {
                        currentPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        currentPositionText = TimeFormatter.format(currentPosition);
                        setTimeText(currentPositionText);
                    } else {
                        currentPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                        currentPositionText = TimeFormatter.format(currentPosition);
                        setTimeText(currentPositionText);
                    }

                    return;
                }

                if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                    // Example: empty text shows no_track. Non-empty text while the service is
                    // Stopped, with a real title on screen, shows "" instead, matching the Stopped
                    // handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's current playlist
     * and sync it into the service. LOADED also saves it and refreshes the now-playing area.
     * EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean hasAudioService;

            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder order;
            if ("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision is made against the old playlist, before it is replaced. The new
                // list is pushed to the service when the service has no list or is on this
                // screen's list, and left alone when the service is playing something else.
                hasAudioService = audioService != null;
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    if (svcList != null && !svcList.isSameAs(playlist)) {
                        hasAudioService = false;
                    } else {
                        hasAudioService = true;
                    }
                }

                // Order is read while the old list is still in place, so the user's shuffle
                // setting carries over; repeat always starts at the default OFF.
                repeatMode = getRepeatModeDefault();
                order = getPlaybackOrder();
                loadedPlaylist = Radio113785_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncPlaylistToService(playlist);
                    setupList();
                    savePlaylist();
                    if (hasAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                hasAudioService = audioService != null;
                if (audioService != null) {
                    loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist != null && !loadedPlaylist.isSameAs(playlist)) {
                        hasAudioService = false;
                    } else {
                        hasAudioService = true;
                    }
                }

                repeatMode = getRepeatModeDefault();
                order = getPlaybackOrder();
                loadedPlaylist = Radio113785_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncPlaylistToService(playlist);
                    setupList();
                    if (hasAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();
            } else if (!"com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that makes cache entries agree with the playlist, the storage state and the
     * service. Each item's pinned or DOWNLOADED state is checked against its file. QUEUED items
     * are started when downloads are allowed. Stale PLAYING/STREAMING states become STOPPED, and
     * the service's current item is marked. The loop ends early once cancelled, and the result
     * says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113785 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                int itemCount;
                if (radio.audioService != null) {
                    boolean isPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isPlaying) {
                        playingItem = radio.audioService.getCurrentItem();
                    } else {
                        // When the service is on another list, isItem may still come out true, but
                        // it is only ever used together with isPlaying, which is false here.
                        playingItem = AudioItem.empty();
                    }

                    itemCount = radio.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isItem = item.matches(playingItem);
                            if (radio.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(cacheKey);
                                boolean isAvailable;
                                // A cached or downloaded file counts as available only with storage
                                // mounted and only if the file exists. Cached but unavailable loses its
                                // flag; DOWNLOADED becomes cached when available and NONE when
                                // not.
                                if (cacheItem.pinned) {
                                    isAvailable = storageAvailable && radio.isCacheFileAvailable(cacheItem.fileName);
                                    if (!isAvailable) {
                                        radio.audioCacheService.setItemFlag(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isAvailable = storageAvailable && radio.isCacheFileAvailable(cacheItem.fileName);
                                    if (isAvailable) {
                                        radio.audioCacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only downloadable, non-live items are queued for download, and
                                // only when NetworkUtils allows downloads.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state survives only on the service's
                                    // current item of this list; every other item is reset to
                                    // STOPPED.
                                    if (!isPlaying || !isItem) {
                                        radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs whether or not the item already had a cache entry. The current
                            // item gets STREAMING or PLAYING while playing, PAUSED while paused,
                            // and nothing while stopped.
                            if (isPlaying && isItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the availability pass runs; no download is started
                    // and no playback state is touched.
                    itemCount = radio.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (radio.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(cacheKey);
                                boolean isAvailable;
                                if (cacheItem.pinned) {
                                    isAvailable = storageAvailable && radio.isCacheFileAvailable(cacheItem.fileName);
                                    if (!isAvailable) {
                                        radio.audioCacheService.setItemFlag(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isAvailable = storageAvailable && radio.isCacheFileAvailable(cacheItem.fileName);
                                    if (isAvailable) {
                                        radio.audioCacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, so the adapter can be refreshed here; a cancelled or unchanged
         * pass leaves the rows alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The repeat mode given to every newly built or adopted playlist. onClick also uses it as the
     * starting point when there is no playlist.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

}
