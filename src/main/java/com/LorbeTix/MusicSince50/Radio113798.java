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

public class Radio113798 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean analyticsEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity together
     * with THEME_NAME.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Bundle keys for lastBadHtml and showingTrackInfo, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the storage permission request codes 1 to 3, which are the sound kinds passed to
     * setSoundAfterPermission.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Returned by getActivityTypeForAnalytics.
     */
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";
    /**
     * Layout that onCreate inflates into the music_controls ViewStub; it holds the play, pause,
     * stop, title and time views.
     */
    private static final int MEDIA_CONTROLS_LAYOUT = R.layout.radio_controls;
    /**
     * Passed to parentChecker.isReachable.
     */
    protected static final String THEME_NAME = "material";

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by playerConnection once bound and cleared in onDestroy; nearly every method checks it
     * for null before sending a request.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Where it is null, the context menu actions fall back to
     * start intents addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2) and filled by
     * onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; captured in onSaveInstanceState from the live view and
     * applied again by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the info dialog sections. Each one round-trips through the saved
     * state, and a null or empty value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value saved in the bundle marks, on recreation,
     * that a lookup was under way, which also changes the playlist load age chosen in onCreate.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isHtmlChanged against a live stream's uri to decide whether remote info is
     * fetched. It is volatile, so a write from another thread is visible to the UI thread without
     * further locking.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It decides
     * between loading and building the list in onCreate, the save in onStop and the status check
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification; refreshList or
     * playerConnection, whichever first finds both a playlist and a service, consumes it and sets
     * it back to false.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the system asks to keep data across a configuration change and set back to false in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * pendingPermissionRequest holds the sound kind (1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context menu groups) and pendingRingtoneType holds the playlist index of the
     * chosen track; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingRingtoneType;
    /**
     * Both are created in onCreate; playTrack, onClick and the receivers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item while the menu exists and keeps it; null before the menu is created
     * or when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before the menu existed, so
     * onCreateOptionsMenu can start it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean refreshActionNeeded;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True while the info dialog is up; both of its buttons clear it, and onSaveInstanceState
     * stores it so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be a different object from the service's playlist even
     * when isSameAs holds, which is why several methods apply a change to both.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart; starts as STREAM.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queuing
     * behind it.
     */
    private Toast toast;
    /**
     * Colors used to tint the media controls; applyToolbarColor and onToolbarSwatchReady set them.
     */
    private int toolbarColor;
    private int toolbarSwatchColor;
    private int toolbarColorDark;
    /**
     * serviceBinding stops onStart from calling bindService again while a bind is already under
     * way; onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The ringtone, notification and alarm entries and actions are off by default and sharing is
     * on; onCreateItemContextMenu and onContextItemSelected both check these flags.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader metadataTask;
    private boolean audioCacheBound;
    /**
     * Connection to AudioCacheService; the binder is a ServiceBinder whose serviceRef holds the
     * service instance.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AudioCacheService service = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            audioCacheService = service;
            audioCacheBound = true;
            // The shared cache file is selected first, then this activity's own cache file name is
            // handed to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio113798_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            metadataTask = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible;
    /**
     * A Handler made with no Looper argument posts to the thread that built it, here the one that
     * constructs the activity; background callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles currentTimeView between visible and invisible, making the time blink. It
     * is started when playback is paused and stopped, with the view forced visible, in the other
     * states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes seek bar and time once and reposts itself after 1000 ms while the service reports
     * playing; once playback stops it simply does not repost, which ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                        return;
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView, which setTimeText has just looked up.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Last text given to setTitleText; it is saved in the bundle and shown again by onCreate.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Starts at -1 so onCreate fills it only once per instance.
     */
    int listIndexSaved;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh create; -1 means none. It takes
     * priority over autoPlayOnStart and is consumed once.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;

    /**
     * Every "nothing pending" marker starts at -1 and the binding flags start false;
     * playerConnection is built here so it is ready before onStart binds.
     */
    public Radio113798() {
        this.listIndexSaved = -1;
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Initial control colors; applyToolbarColor(-1) at the end of onCreate replaces them from
        // the toolbar theme when one resolves.
        this.toolbarColor = 0xDFFFFFFF;
        this.toolbarColorDark = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when the service binds: it stores the service, refreshes the controls and
        // reconciles which playlist the service holds.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                // Shows title, time and buttons at once instead of waiting for the next broadcast.
                updateProgress();
                // A pause already in effect when binding completes is shown by blinking just like
                // one reported later by broadcast.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
                Playlist audioServicePlaylist;
                if (playlist != null && audioService != null) {
                    audioServicePlaylist = audioService.getPlaylist();
                    // The service has no playlist yet: it receives this one, with autoplay off.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    // Autoplay is allowed only when the service is stopped, or paused on a
                    // different playlist; it never interrupts running playback. Example: service
                    // playing another playlist gives isStopped false and isPaused false, so
                    // canAutoPlay is false.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit track from the intent wins over autoPlayOnStart. Both markers
                    // are cleared even when canAutoPlay is false, so refreshList does not try
                    // again later.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        if (canAutoPlay) playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses with empty parts
     * left out, then the uri for remote items, all inserted into the listening_to string. Example:
     * title Song, no artist, album LP, year 1999, remote uri u gives "Song (LP, 1999) u". With no
     * title the uri alone is used; a null item gives an empty argument.
     */
    private String getShareText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String track = title;
                // Parentheses appear only when at least one of artist, album or year is present,
                // so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    String track2 = sb.toString();
                    if (hasArtist) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(track2);
                        sb2.append(artist);
                        track2 = sb2.toString();
                        if (hasAlbum) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append(track2);
                            sb3.append(", ");
                            sb3.append(album);
                            track2 = sb3.toString();
                        }
                        if (hasYear) {
                            StringBuilder sb4 = new StringBuilder();
                            sb4.append(track2);
                            sb4.append(", ");
                            sb4.append(year);
                            track2 = sb4.toString();
                        }
                    } else if (hasAlbum) {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append(track2);
                        sb5.append(album);
                        track2 = sb5.toString();
                        if (hasYear) {
                            StringBuilder sb6 = new StringBuilder();
                            sb6.append(track2);
                            sb6.append(", ");
                            sb6.append(year);
                            track2 = sb6.toString();
                        }
                    } else if (hasYear) {
                        StringBuilder sb7 = new StringBuilder();
                        sb7.append(track2);
                        sb7.append(year);
                        track2 = sb7.toString();
                    }
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append(track2);
                    sb8.append(")");
                    track = sb8.toString();
                }
                // Remote items carry their uri after a single space; the space is skipped when
                // nothing precedes it.
                if (audioItem.isRemote()) {
                    if (track.length() > 0) {
                        StringBuilder sb9 = new StringBuilder();
                        sb9.append(track);
                        sb9.append(" ");
                        track = sb9.toString();
                    }
                    StringBuilder sb10 = new StringBuilder();
                    sb10.append(track);
                    sb10.append(audioItem.uri);
                    track = sb10.toString();
                }
                s = track;
            } else {
                // An item without a title falls back to its uri, whether remote or not.
                String track3 = audioItem.uri;
                if (track3 != null && track3.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] {s});
    }

    /**
     * Second permission step for setting a sound: records the request, then either asks for
     * storage permission or, if already granted, applies the sound at once. A granted request
     * returns through onRequestPermissionsResult with requestCode 1, 2 or 3.
     */
    private void setSoundAfterPermission(int requestCode, int itemIndex) {
        // Stored before any dialog so the dialog callbacks and the permission result can still
        // find the kind and index.
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a reason should be shown, the user first confirms in a dialog;
            // only OK goes on to the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio113798.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user canceled the operation.
                                    default:
                                        // BUTTON_NEGATIVE has no break and falls into default, so
                                        // Cancel and any other button both drop the pending
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user canceled the operation.
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            return;
        }
        // Permission is already held: the stored kind is mapped to its RingtoneManager type and
        // the sound set immediately.
        switch (pendingPermissionRequest) {
            case 1:
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared on every path that reaches here, including an unknown kind that matched no case.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the JSON playlist with the given maximum age in
     * milliseconds; callers pass 86,400,000 (24 hours) or 0. The answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.action.LOAD", null, this, Radio113798_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113798_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** The lookup is over: it is forgotten, so that a saved state does not start it again. */
    void cancelTrackInfoDismiss() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** A track's info opens scrolled to its top. */
    void scheduleTrackInfoDismiss() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built anew from the fields when it next shows. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Ends the lookup state, then on the handler's thread closes the progress dialog (3), fills
     * the info fields from the item and the stream metadata, and shows the info dialog (2).
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String tiMetadataText;
                    removeDialog(3);
                    // No metadata, or the very instance StreamMetadata.empty() returns (compared
                    // with ==), leaves only the item title and an empty metadata section, which
                    // the dialog then hides.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        tiMetadataText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is placed after a blank line under the station title.
                        // Example: title Station and song Song give "Station", an empty line, then
                        // "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(audioItem.title);
                            stringBuilder.append(lineSeparator);
                            stringBuilder.append(lineSeparator);
                            stringBuilder.append(metadata.getSongTitle());
                            trackInfoTitle = stringBuilder.toString();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        // A nonzero status reads as online; the remaining lines list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        stringBuilder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        }));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(metadata.peakListeners)}));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(metadata.maxListeners)}));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(metadata.bitrate)}));
                        tiMetadataText = stringBuilder.toString();
                    }
                    trackInfoShoutcast = tiMetadataText;
                    // Artist, album and year are always cleared on this path, so those dialog
                    // sections stay hidden for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new info display always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the playback order to this screen's playlist and to the service's playlist, which
     * may be a separate object, then stores its name under PLAYLIST_MODE. A null or empty message
     * shows no toast, which is how the options menu stays silent.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored, so reading it back needs Playlist.PlaybackOrder.valueOf
                // with the same names.
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and this playlist and stores its name under
     * REPEAT_MODE; a toast appears only for a non-empty message. A playlist that is later loaded
     * or expanded is set back to OFF by PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart through its which argument; back or
     * a touch outside the dialog reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service holds this
     * playlist, so playback started from another screen shows play here. Both buttons are looked
     * up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playing2 = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing2) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing2) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise true only if
     * the file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as changed.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First permission step for setting a sound: WRITE_SETTINGS cannot be granted through a
     * runtime dialog, so after the user confirms, the system settings screen for this package
     * opens. Returning from it lands in onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST.
     */
    private void requestSoundPermission(int requestCode, int itemIndex) {
        // Stored before the dialog so onActivityResult can resume with the same kind and index.
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the WRITE_SETTINGS permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user canceled the operation.
                            default:
                                // Cancel falls through into default, like any unknown button, and
                                // clears the pending request.
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user canceled the operation.
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service, carrying over the current track position and player state
     * when the service plays an equivalent list. If the service's list neither matches the old
     * list nor isSameAs the new one, the method returns and the service keeps its own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the
                    // service's current item; otherwise that item is searched in the new list,
                    // first as an item, then by uri. Example: service index 4 but its item X now
                    // sits at 2 in the new list, so 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached only when the service holds a playlist, so the new list always takes
                // over its player state in that case.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached Toast gets the new text and
     * is shown again.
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
     * The time view is looked up on first use and cached; onStop does not clear it.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". The dark variant is then the
     * theme's accent color, falling back to the chosen color, and play, pause, stop, title and
     * time are tinted with the chosen color. Because -1 is the marker, an opaque white text color
     * also takes the theme path.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme resolved, and the previous color is kept.
            if (themeResId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.toolbarColor = color;
        }
        this.toolbarColorDark = this.toolbarColor;
        int themeResId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.toolbarColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId2), this.toolbarColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for ringtones only, that the device has a
     * phone. If all pass, SetRingtoneService receives the item, its folder and the sound type;
     * otherwise a toast names the failed check.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so the saved state still
     * carries the text.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Makes the index current, then, with an adapter item and a bound service, hands over this
     * playlist and starts its play action with TRACK_INDEX. Without a service only the current
     * index changes and nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so onCreate must have created recyclerView.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateProgress set the title text
            // again, since it writes the title only when that field is null.
            trackTitleView = null;
            // If not bound yet, the same play intent is used to bind, and playerConnection
            // refreshes the controls once connected; otherwise they are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Readable name of a RingtoneManager type for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three handled types.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, THEME_NAME);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Yields "radio_event": "Radio" lowercased plus "_event".
     */
    private static String getEventName() {
        String str = "Radio";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str.toLowerCase());
        stringBuilder.append("_event");
        return stringBuilder.toString();
    }

    /**
     * The body is empty and super is not called, so the superclass's handling of this callback
     * does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts a template playlist (name, automatic source, current order, repeat OFF, this class's
     * name as id) in the manager's shared slot, then asks the manager to expand the four track
     * resource arrays into it and save the result to the JSON file. The answer is
     * PLAYLIST_EXPANDED or an ERROR broadcast; the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113798_PlaylistManager.class);
        Context applicationContext = this;
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(applicationContext);
        playlistBuilder.name = "Radio113798/radio_playlist_23";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode runs while the old playlist is still in place, so its playback order
        // carries over to the expanded list.
        playlistBuilder.playbackOrder = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio113798_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113798_track_files);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113798_track_titles);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113798_track_descriptions);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113798_track_types);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113798_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll row, then consumes any pending autoplay with the same rule as playerConnection: only
     * when the service is stopped, or paused on a different list.
     */
    private void refreshList() {
        boolean playing = false;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113798));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                // A pending track index is used first and cleared even when playback is not
                // started.
                if (autoPlayTrack >= 0) {
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Neither marker is set: nothing to autoplay, so the method returns before
                    // clearing anything.
                    if (!autoPlayOnStart) {
                        return;
                    }
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                }
                // Reached after either branch, so a start request is consumed once both the list
                // and the service exist.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Named preferences file opened with mode 0 (MODE_PRIVATE); it holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", 0);
    }

    /**
     * The order comes from this screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            } else if (audioService != null) {
                return audioService.getPlaybackOrder();
            } else {
                return Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Scrolls to the row stored by saveListPosition in this activity's own preferences; row 0 when
     * none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when service and playlist both exist and the service's playlist isSameAs this one.
     * Playback state is not checked, so a stopped service holding this list also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) ? false : true;
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * "phone" is the telephony service name. A device without a TelephonyManager counts as phone
     * capable; only PHONE_TYPE_NONE rules it out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it only sets
     * startProgressWhenReady. Example: onCreate starts an expansion before the menu is built, the
     * flag becomes true, and onCreateOptionsMenu calls this again once refreshMenuItem is set,
     * which then expands and clears it.
     */
    private void startRefreshAnimation() {
        boolean updateProgressNow;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            updateProgressNow = false;
        } else {
            updateProgressNow = true;
        }
        startProgressWhenReady = updateProgressNow;
    }

    /**
     * Also clears a deferred start, so a menu built later shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only for the service playing this playlist: an active service gives title, time and, while
     * playing, a progress tick loop; an inactive one shows 0:00. The play or pause button is
     * updated either way.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when the title view is not cached; playTrack and
                // onStop clear the cache to force a rewrite.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.action.SAVE", null, this, Radio113798_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113798_playlist.json");
        Radio113798_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the adapter position;
     * onContextItemSelected reads both back. The track info entry appears only when the item
     * exists, and ringtone also needs a phone capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                contextMenu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113798_activity_title);
    }

    /**
     * Return from the write-settings screen: if permission is now held, the saved kind and index
     * go on to the storage step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                int i = pendingPermissionRequest;
                // Both markers must be set; with either at -1 nothing is resumed and the markers
                // are left as they are.
                if (!(i == -1 || pendingRingtoneType == -1)) {
                    setSoundAfterPermission(i, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Central click handler; view ids select the action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so TRACK_INDEX refers
                    // to this list; with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    startService(intent);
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
                // If the service plays this list, previous and next go to the service; otherwise
                // only this list's current position moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * Item id is the playlist position and group id the action. NO_ID goes to super. Group 6
     * (track info) skips the switch; every handled group returns true even when its action does
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int itemIndex = menuItem.getItemId();
        if (itemIndex != View.NO_ID) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                AudioItem audioItem;
                switch (groupId) {
                    // Sound groups 1 to 3 act only when allowed: without WRITE_SETTINGS the
                    // settings dialog comes first, otherwise the storage step runs directly.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(1, itemIndex);
                            } else {
                                requestSoundPermission(1, itemIndex);
                            }
                        }
                        return true;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(2, itemIndex);
                            } else {
                                requestSoundPermission(2, itemIndex);
                            }
                        }
                        return true;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(3, itemIndex);
                            } else {
                                requestSoundPermission(3, itemIndex);
                            }
                        }
                        return true;

                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemIndex);
                                if (audioItem != null) {
                                    String shareText = getShareText(audioItem);
                                    // An empty share text is replaced by the listening_to string
                                    // built around the app name.
                                    String format = shareText.length() == 0 ? getString(R.string.listening_to, new Object[] {ColorHelper.getAppName(this, listIndexSaved)}) : shareText;
                                    Intent intent2 = new Intent("android.intent.action.SEND");
                                    intent2.setType("text/plain");
                                    intent2.putExtra("android.intent.extra.TEXT", format);
                                    intent = intent2;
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
                        return true;

                    // Download then play: a PendingIntent that will start AudioService's PLAY
                    // action for this track (with player type, playlist id, manager prefix, title
                    // and a nested playlist load PendingIntent) is handed to the cache download.
                    // Live streams and items that are not downloadable are ignored.
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                                // Each PendingIntent gets its own RequestCodes.next() value;
                                // PendingIntents with equal intents and the same request code
                                // would otherwise be treated as the same one.
                                int requestCode = RequestCodes.next();
                                Playlist loadedPlaylist = playlist;
                                String title = audioItem.title;
                                Intent autoplayIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
                                autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemIndex);
                                autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                                if (loadedPlaylist != null) {
                                    autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", loadedPlaylist.id);
                                }
                                autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113798_PlaylistManager.getActionPrefix());
                                if (!(title == null || title.isEmpty())) {
                                    autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio113798_PlaylistManager.createLoadIntent(this, "Radio113798_playlist.json");
                                autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                                // Without a PendingIntent nothing is downloaded and an error toast
                                // is shown.
                                if (autoplayPendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // With a bound cache service the download is asked for directly;
                                // otherwise the same request goes out as a DOWNLOAD start intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        return true;

                    // Download only: bound service is called directly, otherwise a DOWNLOAD intent
                    // with AUTOPLAY false is started below.
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                }
                            }
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                        return true;

                    // Cancelling needs the bound cache service; there is no intent fallback.
                    case 13:
                        if (!(playlist == null || audioCacheService == null)) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;

                    case 14:
                    case 15:
                        playTrack(itemIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    case 16:
                        if (!(audioService == null || playlist == null)) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                        return true;

                    case 17:
                        if (!(audioService == null || playlist == null)) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                        return true;

                    // For the current track the service seeks to 0; for any track the cache size
                    // record is set to 0 when the cache service is bound. The rows are redrawn
                    // only when something changed.
                    case 18:
                        if (!(audioService == null || playlist == null)) {
                            boolean refreshUi = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                                }
                                refreshUi = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                                refreshUi = true;
                            }
                            if (refreshUi) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;

                    // Delete goes to the bound cache service, or else through a DELETE start
                    // intent.
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItem.uri);
                                } else {
                                    intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                }
                            }
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                        return true;

                    default:
                        return super.onContextItemSelected(menuItem);
                }
            }
            // Track info: the item is stored and the progress dialog shown; onPrepareDialog(3)
            // then starts the actual lookup.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up controls and list, restores saved state, decides autoplay and where the playlist
     * comes from, then sets volume stream, ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoRestored = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113798_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(MEDIA_CONTROLS_LAYOUT);
            // With NO_ID the inflated layout keeps the id it declares itself.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled once with ColorHelper.getNameResId; later passed to ColorHelper.getName for the share
        // fallback text.
        if (this.listIndexSaved == -1) {
            this.listIndexSaved = ColorHelper.getThemeIndex(this);
        }
        // Restores everything onSaveInstanceState wrote; trackInfoRestored is true when the info
        // dialog was open or a lookup was pending.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoRestored = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                trackInfoRestored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh create, so a recreation does not
            // start the track again.
            if (savedInstanceState == null) this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true, a start from the notification gives false, and any
        // recreation gives false.
        boolean z = savedInstanceState == null && !fromNotification;
        this.autoPlayOnStart = z;
        // The manager is already loading, so no second load starts; on a fresh create the flags
        // are set, and a running expansion shows the spinner.
        if (Radio113798_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113798_track_types, R.array.Radio113798_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }
            if (Radio113798_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113798_track_types, R.array.Radio113798_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // The usual maximum age is 86,400,000 ms (24 hours); when the info dialog is open
                // or being restored, 0 is passed instead.
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
            } else {
                // Non-expandable: the list is built straight from the resource arrays and shown at
                // once.
                Context applicationContext = this;
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(applicationContext);
                playlistBuilder.name = "Radio113798/radio_playlist_23";
                playlistBuilder = playlistBuilder.addTracks(applicationContext, R.array.Radio113798_track_files, R.array.Radio113798_track_titles, R.array.Radio113798_track_descriptions, R.array.Radio113798_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.playbackOrder = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshList();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info, dialog 3 is the indeterminate progress shown during a lookup;
     * other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not treated
                        // as open in a later saved state.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog;
                        // with no task running, the cancel leaves state as it is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The share item is always shown as an action with its icon, or removed when sharing is off.
     * The refresh item stays only when refreshActionNeeded, and a deferred spinner is started now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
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
        // Loads the content ad into the same container as onCreate does.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference. onSaveInstanceState has already
     * stored pendingInfoItem, so clearing it here does not lose a lookup that recreation should
     * resume.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Repeat options need a playlist; without one they return false and the item goes to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.share:
                String shareText = "";
                String nowPlaying;
                // An active service shares its now-playing text unless empty or equal to no_track,
                // plus the uri of a remote current item; an inactive service shares the playlist's
                // current item through getShareText.
                if (audioService == null || !audioService.isActive()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                } else {
                    nowPlaying = audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[] {nowPlaying});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(shareText);
                            stringBuilder.append(" ");
                            shareText = stringBuilder.toString();
                        }
                        StringBuilder stringBuilder2 = new StringBuilder();
                        stringBuilder2.append(shareText);
                        stringBuilder2.append(audioItem.uri);
                        shareText = stringBuilder2.toString();
                    }
                }
                String format = shareText.length() == 0 ? getString(R.string.listening_to, new Object[] {ColorHelper.getAppName(this, listIndexSaved)}) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", format);
                startActivity(shareIntent);
                result = true;
                break;

            // Both shuffle options return false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }
        // super is consulted only for items not handled above.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll row and playback state are saved each time the screen leaves the foreground.
        saveListPosition();
        this.retainedInstance = false;
    }

    /**
     * For dialog 2 each section's heading, divider and text are shown or hidden together based on
     * the matching field. For dialog 3 it picks and starts the lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View v;
        View line;
        TextView text;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text2 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text2 != null) {
                    String str;
                    // An empty or null title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        str = getString(R.string.track_has_no_title);
                    } else {
                        str = this.trackInfoTitle;
                    }
                    text2.setText(str);
                }
                v = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog is laid out; it
                        // happens only when a description is shown, since the scroll view is
                        // looked up here.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem itemToFetch = this.pendingInfoItem;
            if (itemToFetch != null) {
                // Live streams get a remote lookup only when isHtmlChanged holds for their uri;
                // otherwise the info is shown at once with empty metadata.
                if (itemToFetch.type.isLiveStream()) {
                    if (isHtmlChanged(itemToFetch.uri)) {
                        this.pendingInfoItem = itemToFetch;
                        RemoteInfoCallback callback = new RemoteInfoCallback(this, itemToFetch);
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.infoTask = task;
                        task.execute(new String[]{itemToFetch.uri});
                        return;
                    }
                    showTrackInfo(itemToFetch, StreamMetadata.empty());
                    return;
                }
                this.pendingInfoItem = itemToFetch;
                InfoCallback callback2 = new InfoCallback(this, itemToFetch);
                // Bundled assets are read through a file descriptor, with the playlist folder
                // prefixed when set. Example: folder tracks and uri a.mp3 open tracks/a.mp3.
                if (itemToFetch.isAsset()) {
                    AssetInfoTask task2 = new AssetInfoTask(callback2);
                    this.infoTask = task2;
                    try {
                        String path = itemToFetch.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(folder);
                            stringBuilder.append("/");
                            stringBuilder.append(path);
                            path = stringBuilder.toString();
                        }
                        task2.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        Handler handler = this.handler;
                        if (handler != null) {
                            handler.post(new AssetErrorPoster(this, itemToFetch));
                        }
                    }
                    return;
                }
                // Any other item is looked up by its uri.
                FetchTrackInfoTask task3 = new FetchTrackInfoTask(callback2);
                this.infoTask = task3;
                task3.execute(new String[]{itemToFetch.uri});
                return;
            }
            // No pending item, as after a lookup was cancelled: a runnable is posted to the
            // handler to deal with it.
            if (this.handler != null) {
                this.handler.post(new NoPendingInfoPoster(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kinds from setSoundAfterPermission; granted means the
     * stored index is set as that sound. A denied or interrupted request (empty results) does
     * nothing, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending markers are cleared after every result, whatever its code.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists the manager's stored status decides: EXPANDED expands again, SAVED
     * reloads with a 24 hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio113798_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The scroll offset is read from the live dialog only while it
     * is open; otherwise the key is absent and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the service once, registers the three receivers once, then
     * refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running; the START intent carries the
        // same player type value 3 used for all requests here.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // Each registration is guarded by its null field, so a second onStart without onStop does
        // not register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateProgress();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio113798_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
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
        // Dropping these views makes them be looked up again, and makes the next updateProgress
        // write the title anew.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none and leaves the control background as it is; the text color always
     * goes through applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that reconciles cache records with the files on storage
     * and, when the audio service is known, with playback state. It returns whether the rows need
     * redrawing, and onPostExecute redraws them.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113798 activity;

        @Override
        protected final Object doInBackground(Object... objArr) {
            Boolean refreshUI = Boolean.valueOf(false);
            Playlist playlistToSync = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (playlistToSync == null || activity.audioCacheService == null) {
                if (playlistToSync != null) {
                }
                return refreshUI;
            }
            boolean storageAvailable = isExternalStorageMounted();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            int currentPlaylistSize;
            int index;
            String cacheKey;
            boolean currentItem;
            CacheItem cacheItem;
            if (activity.audioService != null) {
                CacheItem.CacheState cacheState2;
                // When this playlist is not the one playing, currentTrack is an empty item, so no
                // row counts as the current track.
                boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                currentPlaylistSize = activity.playlist.size();
                // The loop checks isCancelled before each item, so a cancel from onStop ends the
                // pass between items.
                for (index = 0; index < currentPlaylistSize && !isCancelled(); index++) {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem != null) {
                        cacheKey = audioItem.uri;
                        currentItem = audioItem.matches(currentTrack);
                        if (activity.audioCacheService.hasItem(cacheKey)) {
                            CacheItem item = activity.audioCacheService.getItem(cacheKey);
                            // A pinned item whose file is gone, or whose storage is unmounted, has
                            // its flag cleared.
                            if (item.pinned) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(item.fileName))) {
                                    activity.audioCacheService.setItemFlag(cacheKey, false);
                                    refreshUI = Boolean.valueOf(true);
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(cacheKey, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                refreshUI = Boolean.valueOf(true);
                            }
                            cacheState2 = item.state;
                            // Queued downloads are started again when downloads are allowed,
                            // except for live streams and items that are not downloadable.
                            if (downloadAllowed && cacheState2 == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState2 == CacheItem.CacheState.PLAYING || cacheState2 == CacheItem.CacheState.STREAMING) && (!playing || !currentItem)) {
                                activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                refreshUI = Boolean.valueOf(true);
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; this also runs when the item had no cache record.
                        if (playing && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                }
                                refreshUI = Boolean.valueOf(true);
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                refreshUI = Boolean.valueOf(true);
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run. A pinned item whose file
                // exists, or an unpinned item that is not DOWNLOADED, skips the redraw through
                // continue.
                currentPlaylistSize = activity.playlist.size();
                index = 0;
                while (true) {
                    if (index >= currentPlaylistSize || isCancelled()) {
                        return refreshUI;
                    }
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem != null) {
                        cacheKey = audioItem.uri;
                        if (activity.audioCacheService.hasItem(cacheKey)) {
                            cacheItem = activity.audioCacheService.getItem(cacheKey);
                            if (cacheItem.pinned) {
                                boolean cached = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!cached) {
                                    activity.audioCacheService.setItemFlag(cacheKey, false);
                                } else {
                                    index++;
                                    continue;
                                }
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                index++;
                                continue;
                            } else {
                                boolean cached = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (cached) {
                                    activity.audioCacheService.setItemFlag(cacheKey, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshUI = Boolean.valueOf(true);
                        }
                    }
                    index++;
                }
            }
            return refreshUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean refreshUI = (Boolean) obj;
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && refreshUI.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into control updates; everything is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio113798.this.isPlayingThisPlaylist()) {
                if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState name: valueOf throws for null or
                    // an unknown name.
                    String stateName = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                    intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title, the pause button, a steady time and zero
                        // progress.
                        case Preparing:
                            if (Radio113798.this.audioService != null) {
                                Radio113798.this.setTitleText(Radio113798.this.audioService.getNowPlayingText());
                            }
                            Radio113798.this.updatePlayPauseButtons(true);
                            if (Radio113798.this.blinkTimer != null && Radio113798.this.currentTimeView != null) {
                                Radio113798.this.blinkTimer.stop();
                                Radio113798.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio113798.this.seekBar != null) {
                                Radio113798.this.seekBar.setProgress(0);
                            }
                            Radio113798.this.setTimeText("0:00");
                            break;

                        // Stopped resets progress and buttons and clears the title, unless the
                        // title already reads no_track.
                        case Stopped:
                            if (Radio113798.this.seekBar == null) {
                                Radio113798.this.seekBar = (SeekBar) Radio113798.this.findViewById(R.id.seekbar);
                            }
                            if (Radio113798.this.seekBar != null) {
                                Radio113798.this.seekBar.setProgress(0);
                            }
                            Radio113798.this.setTimeText("0:00");
                            Radio113798.this.updatePlayPauseButtons(false);
                            if (Radio113798.this.blinkTimer != null && Radio113798.this.currentTimeView != null) {
                                Radio113798.this.blinkTimer.stop();
                                Radio113798.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio113798.this.statusText != null && !Radio113798.this.statusText.equals(Radio113798.this.getString(R.string.no_track))) {
                                Radio113798.this.setTitleText("");
                            }
                            break;

                        // Playing restarts the once-per-second progress loop through
                        // updateProgress and stops blinking.
                        case Playing:
                            Radio113798.this.updateProgress();
                            Radio113798.this.updatePlayPauseButtons(true);
                            if (Radio113798.this.blinkTimer != null && Radio113798.this.currentTimeView != null) {
                                Radio113798.this.blinkTimer.stop();
                                Radio113798.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused makes the time blink until another state stops it.
                        case Paused:
                            Radio113798.this.updatePlayPauseButtons(false);
                            if (Radio113798.this.blinkTimer != null) {
                                Radio113798.this.blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows, so their play indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = Radio113798.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio113798.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int pos = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                        Radio113798.this.seekBar.setProgress(pos);
                        Radio113798.this.setTimeText(TimeFormatter.format(pos));
                        return;
                    }
                    Radio113798.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0)));
                } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingString = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text while the service is stopped,
                    // and the title is not no_track, is replaced by an empty title.
                    if (nowPlayingString == null || nowPlayingString.length() == 0) {
                        nowPlayingString = Radio113798.this.getString(R.string.no_track);
                    } else if (Radio113798.this.audioService != null && Radio113798.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio113798.this.statusText != null && !Radio113798.this.statusText.equals(Radio113798.this.getString(R.string.no_track))) {
                        nowPlayingString = "";
                    }
                    Radio113798.this.setTitleText(nowPlayingString);
                } else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)
                        && "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio113798.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Follows the playlist manager's answers: a loaded or expanded list replaces this screen's
     * list, a missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service exists and holds
                // no playlist or one equal to the old list, so the service follows along only in
                // those cases.
                boolean updateServicePlaylist = !(Radio113798.this.audioService == null || (Radio113798.this.audioService.getPlaylist() != null && !Radio113798.this.audioService.getPlaylist().isSameAs(Radio113798.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old list is still set, so the new list keeps the old playback
                // order; repeat is always reset to OFF.
                Playlist.PlaybackOrder shuffleMode = Radio113798.this.getPlaylistMode();
                Playlist loadedCurrentPlaylist = Radio113798_PlaylistManager.getCurrentPlaylist();
                if (loadedCurrentPlaylist != null) {
                    Radio113798.this.playlist = loadedCurrentPlaylist;
                    Radio113798.this.playlist.repeatMode = repeatMode;
                    Radio113798.this.playlist.playbackOrder = shuffleMode;
                    Radio113798.this.syncServicePlaylist(Radio113798.this.playlist);
                    Radio113798.this.refreshList();
                    // A loaded list is saved straight back through the manager.
                    Radio113798.this.savePlaylist();
                    if (updateServicePlaylist) {
                        Radio113798.this.audioService.setPlaylist(Radio113798.this.playlist);
                        Radio113798.this.audioService.playerType = 3;
                    }
                    Radio113798.this.updateProgress();
                    // As in playerConnection, a pause already in effect is shown by blinking.
                    if (Radio113798.this.audioService != null && Radio113798.this.isPlayingThisPlaylist() && Radio113798.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio113798.this.blinkTimer != null) {
                        Radio113798.this.blinkTimer.start();
                    }
                }
                return;
            } else if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio113798.this.expandPlaylist();
                return;
            } else if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, without the save and the blink check; the
                // spinner stops even when the manager has no list.
                boolean updateServicePlaylist = !(Radio113798.this.audioService == null || (Radio113798.this.audioService.getPlaylist() != null && !Radio113798.this.audioService.getPlaylist().isSameAs(Radio113798.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = Radio113798.this.getPlaylistMode();
                Playlist expandedCurrentPlaylist = Radio113798_PlaylistManager.getCurrentPlaylist();
                if (expandedCurrentPlaylist != null) {
                    Radio113798.this.playlist = expandedCurrentPlaylist;
                    Radio113798.this.playlist.repeatMode = repeatMode;
                    Radio113798.this.playlist.playbackOrder = shuffleMode;
                    Radio113798.this.syncServicePlaylist(Radio113798.this.playlist);
                    Radio113798.this.refreshList();
                    if (updateServicePlaylist) {
                        Radio113798.this.audioService.setPlaylist(Radio113798.this.playlist);
                        Radio113798.this.audioService.playerType = 3;
                    }
                }
                Radio113798.this.stopRefreshAnimation();
                return;
            } else if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be a PlaylistStatus name for valueOf; only
                        // ERROR_EXPANDING stops the spinner.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Radio113798.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
