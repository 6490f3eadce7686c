/*
 * Runs a radio playlist screen. It builds or loads a list of tracks, shows it in a RecyclerView,
 * and hands playback to a bound AudioService, then mirrors that service's state in the play and
 * pause buttons, a time label and a track title. Loading and expanding the playlist, playback and
 * setting ringtones are each started with an intent to a service. Results come back as local
 * broadcasts to the inner receivers, which are registered in onStart and unregistered in onStop
 * together with the service binding. currentPlaylist is shared with the service and with
 * Radio113809_PlaylistManager through static setters. Whether the service holds the same playlist
 * as this screen decides if the buttons and broadcasts act on the service or only on the local
 * list.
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
 * The activity is its own button click, row click and row context-menu listener.
 * refreshPlaylistAdapter passes it three times when it creates the PlaylistAdapter, so one object
 * receives every row event.
 */
public class Radio113809 extends AndromoActivity 
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    private static boolean defaultFlag = true;
    /**
     * One checker is shared by all instances. isParentReachable asks it, with the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the theme index has not been resolved yet. onCreate fills it from ColorHelper, and
     * both share paths pass it to ColorHelper.getAppName for the fallback text.
     */
    int themeColor = -1;

    /**
     * The playlist this screen shows. It is replaced by the service's own instance when the two
     * are the same, and by the manager's playlist after a load or an expansion. After such a swap,
     * edits through either reference land on one shared object.
     */
    private Playlist currentPlaylist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Remembers the sound type (1 ringtone, 2 notification, 3 alarm) and the row while a
     * permission prompt or a settings screen is open, so the later callback can resume the
     * request. -1 in both fields means nothing is pending, and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and reused afterwards, so a fast run of mode changes replaces the
     * visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private View trackInfoView;

    /**
     * serviceBinding is set when a bind is requested, and serviceBound when the connection
     * arrives. onStart checks both so it does not bind a second time while a bind is still
     * pending. onStop clears both after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) { 
            // The service is reached through the binder's serviceRef. The uses below still test
            // audioService for null before touching it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the buttons, title and time at once, so playback that was already running
            // before this activity bound shows up straight away.
            updatePlaybackUi();

            if (audioService != null) {
                // A service paused on this same playlist starts the blinking time label, as the
                // Paused broadcast does, so a paused state found at bind time looks the same as
                // one reported live.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that is the
            // same as this one, the activity adopts the service's instance so the current index
            // and player state are shared. If the service holds nothing, it is given this
            // activity's list. A different non-empty playlist in the service is left alone.
            if ((currentPlaylist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                    if (currentPlaylist.isSameAs(servicePlaylist)) {

                        currentPlaylist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter may not exist yet if the playlist has not arrived. When it
                        // does exist, it must point at the adopted instance or rows would show the
                        // old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when it would not interrupt anything: the service is
                // stopped, or it is paused on some other playlist. Example: a service paused on
                // this same playlist gives false, so the user's paused track is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the launching intent wins over
                // playFirstTrack. Both flags are cleared whether or not playback started, so a
                // later reconnect, or refreshPlaylistAdapter, does not try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) Radio113809.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }

                else if (playFirstTrack) {
                    if (canAutoPlay) Radio113809.this.playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here. audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service selects audio_cache.dat and is passed
            // Radio113809_cache.dat for mergeAndDelete. cacheBound then marks the connection as
            // live until onServiceDisconnected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio113809_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A null trackTitleView also acts as a signal. updatePlaybackUi rewrites the title only while
     * this field is null, so playTrack and onStop clear it to force a fresh title on the next
     * update.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The seek bar is looked up only in the Stopped branch of the state broadcast and cleared in
     * onStop. While it is null, position updates fall back to the time label alone.
     */
    private SeekBar seekBar;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate. onStart registers the receivers through it, so it must exist before
     * the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop, so a pass over the cache never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private MetadataLoader metadataLoader;

    /**
     * These fields hold the text for the track info dialog between showDialog(2) and
     * onPrepareDialog, and across rotation through onSaveInstanceState. An empty or null string
     * hides the matching section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means a lookup is in progress. It is
     * saved across rotation, so onCreate can tell that the progress dialog was showing.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The address of the last live stream whose info lookup failed. isNewBadHtml returns false for
     * it, so a second request for the same stream shows basic info without fetching again. It is
     * volatile so a write in a lookup callback is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources can be expanded by the playlist manager. The list then comes
     * from a saved or expanded JSON file instead of being built in place, and onStop and onRestart
     * keep that file in step.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected and refreshPlaylistAdapter first sees both the playlist and
     * the service.
     */
    private boolean playFirstTrack;
    private boolean retainingConfig;

    private MenuItem refreshMenuItem;
    /**
     * The refresh animation can be requested before the options menu exists. This flag remembers
     * the request, and onCreateOptionsMenu starts the animation once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu. It is true only for expandable
     * playlists and is saved across rotation.
     */
    private boolean needRefresh;
    /**
     * The last title text set, saved even when no title view exists. Stop handling compares it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True while the info dialog is open. It is cleared by the dialog's OK and cancel handlers and
     * saved across rotation so the dialog state survives.
     */
    boolean showingTrackInfo;

    /**
     * While false, the ringtone, notification and alarm entries are left out of the row context
     * menu, and their cases in onContextItemSelected do nothing. Sharing is enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so callbacks from lookup tasks post their
     * dialog work through it back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time label between visible and invisible, which makes it blink while
     * paused. The Paused state starts the timer. Stopped, Preparing and Playing stop it and force
     * the label visible, so it never stays hidden after a blink.
     */
    private BlinkTimer blinkTimer =  new BlinkTimer(new Runnable() { 

        @Override
        public void run() { 
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private int lastRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state. -1 means no auto-play was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text. The title comes first, then whichever of artist, album and year are
     * non-empty, comma-separated in parentheses, then the address for remote items, all wrapped in
     * the listening_to string. Example: title "Song", artist "A", no album and year "1961" give
     * "Song (A, 1961)". With no title, the address alone is used. A null item formats listening_to
     * with an empty string.
     */
    private String nowPlayingText(AudioItem item) {

        String fullText = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean foundTags = false;

                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    foundTags = true;
                }

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    foundTags = true;
                }

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    foundTags = true;
                }

                // Parentheses appear only if at least one tag is present, so a title with no tags
                // is used bare and never gets an empty "()".
                if (foundTags) {
                    fullText = trackTitle + " (";

                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        fullText += trackArtist;
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            fullText += ", ";
                            fullText += trackAlbum;
                            if ((trackYear != null) && (trackYear.length() > 0)) {
                                fullText += ", ";
                                fullText += trackYear;
                            }
                        }
                        else if ((trackYear != null) && (trackYear.length() > 0)) {
                            fullText += ", ";
                            fullText += trackYear;
                        }
                    }
                    else if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        fullText += trackAlbum;
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            fullText += ", ";
                            fullText += trackYear;
                        }
                    }
                    else if ((trackYear != null) && (trackYear.length() > 0)) {
                        fullText += trackYear;
                    }

                    fullText += ")";
                }

                else {
                    fullText = trackTitle;
                }
                // Remote items also carry their address after one space, for example "Song (A,
                // 1961)" followed by a space and the uri. Items without a title skip this step,
                // because their text already is the address.
                if (item.isRemote()) {
                    if (fullText.length() > 0) {
                        fullText += " ";
                    }
                    fullText += item.uri;
                }
            }	
            else {
                String trackUri = item.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    fullText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, fullText);
    }

    /**
     * Stores the request first, so the asynchronous answers can find it. If storage write
     * permission is held, the sound is set now. If not, permission is requested, behind a
     * rationale dialog when the platform says one should be shown. The grant then arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void setSoundWithPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                        // The Cancel button shares this listener, so any button other than OK
                        // drops the pending request. Dismissing the dialog goes through the cancel
                        // listener below and does the same.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio113809.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        } 
                    }
                },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) { 
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });                
            }

            else {
                ActivityCompat.requestPermissions(this, 
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }

        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
            // nothing, but the pending state is still cleared.
            switch (requestCode) {
            case 1:
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge in
     * milliseconds. onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000, one day.
     * onCreate passes 0 when a dialog is being restored. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.action.LOAD", null,
                this, Radio113809_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113809_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The fallback path for the info dialog. It clears the lookup in progress, then on the
     * handler's thread removes the progress dialog. It fills in only the title, the optional
     * stream statistics and the item's description before showing dialog 2. Artist, album and year
     * are blanked, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() { 

                @Override
                public void run() { 
                    removeDialog(3);
                    String shoutcast = "";
                    // Statistics appear only for real metadata. Both null and the empty() instance
                    // give a plain title, and the second check compares references, so only that
                    // exact instance counts as empty.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The live song title goes under the item's title after a blank line,
                            // made from two platform line separators.
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online and zero as offline. The other lines
                        // format listener counts, peak, maximum and bitrate from the metadata
                        // fields through string resources.
                        shoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the order on the screen's playlist and on the service's playlist, which may be separate
     * objects, then stores it under PLAYLIST_MODE. commit writes the preference synchronously. A
     * null or empty message shows no toast, which is how the options menu changes modes silently.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.playbackOrder = playbackOrder;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }		

        SharedPreferences storedPreferences = getPlayerPreferences();
        if (storedPreferences != null) {
            SharedPreferences.Editor editor = storedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service and sets it on the screen's playlist. It is stored
     * under REPEAT_MODE in the same preference file. The toast rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        SharedPreferences storedPreferences = getPlayerPreferences();
        if (storedPreferences != null) {
            SharedPreferences.Editor editor = storedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * OK and Cancel both call the same listener, which tells them apart by its which argument. A
     * back press or a tap outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. The flag is forced to false unless the service holds
     * this screen's playlist, so playback of another playlist still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the address is non-null and differs from the last stream address whose lookup
     * failed. A null address returns false, so onPrepareDialog shows basic info without a fetch.
     */
    private boolean isNewBadHtml(String badHtml) {
        return (badHtml != null && !badHtml.equals(lastBadHtml));
    }

    /**
     * On OK it opens the system screen where the user lets this package modify system settings,
     * using request code 50. onActivityResult then checks canWriteSettings and, if allowed,
     * continues with setSoundWithPermission for the saved code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) { 
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                    break;
                }
            }
        },

        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) { 
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means take the color from the toolbar theme's text color. If the theme attribute is
     * missing, primaryColor keeps its previous value. secondaryColor starts equal to primaryColor
     * and becomes the theme's accent when the theme exists. The primary color then tints play,
     * pause, stop, the title and the time label.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);  
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones a device with a phone radio. Each failure shows a long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int itemPosition, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (currentPlaylist != null) {

                AudioItem audioItem = null;

                if (currentPlaylist.isValidIndex(itemPosition)) {
                    audioItem = currentPlaylist.getItem(itemPosition);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need a phone device. Notification and alarm sounds pass this
                    // check on any device.
                    if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                }

                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();				
                }
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time label is looked up once and then reused. If the layout has no such view, time
     * updates are dropped without error.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index first, so rows highlight the chosen track even if nothing
     * plays. Then it hands the playlist to the service and sends a play intent carrying the index.
     * Nothing is sent if the adapter has no item at that index or the service is not connected.
     */
    private void playTrack(int listIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(listIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(listIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            AudioService service = audioService;

            if (service != null) {
                Intent intent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", listIndex);
                startService(intent);

                // Clearing the cached view makes the next updatePlaybackUi write the new track's
                // title instead of keeping the old one.
                trackTitleView = null;

                // The service reference can outlive the binding after a disconnect. In that case
                // it binds again with the same play intent, and onServiceConnected refreshes the
                // UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState can carry it across
     * rotation and onCreate can restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException. Every caller here passes one of the three constants.
     */
    private String getSoundTypeName(int soundType) {
        int msgId = -1;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            msgId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            msgId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            msgId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(msgId);
    }

    /**
     * Returns "radio_event", because "Radio" is lower-cased before the suffix is added.
     */
    private static String getAnalyticsEventName() { 
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to the JSON file. The manager's static current playlist is first seeded with name,
     * source, id, order and repeat OFF. The result comes back as PLAYLIST_EXPANDED, and the
     * refresh animation runs until then or until an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113809_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio113809/radio_playlist_33";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getDefaultPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio113809_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113809_track_files);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113809_track_titles);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113809_track_descriptions);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113809_track_types);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113809_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later, then scrolls to the
     * saved position. With the service connected it also performs the one-time auto-play, using
     * the same rules as onServiceConnected. Example: a stopped service with playFirstTrack set
     * plays row 0, and the flag is then cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, currentPlaylist,
                    R.layout.audio_list_row_radio113809));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();

        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!playFirstTrack) {
                return;
            }
            else {
                boolean isPlayingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * Holds the repeat and playback order preferences. Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", 0);
    }

    /**
     * Takes the order from the screen's playlist, otherwise from the service, otherwise
     * SEQUENTIAL. Shuffle toggling and every playlist build use it, so an order chosen earlier
     * carries over to a rebuilt playlist.
     */
    private Playlist.PlaybackOrder getDefaultPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (currentPlaylist != null) {
                playbackOrder = currentPlaylist.playbackOrder;
            }
            else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();			
            }
            else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Reads listIndex from this activity's own preferences, which saveListPosition writes. The
     * default 0 on a first launch scrolls to the top.
     */
    private void restoreListPosition() {
        int listIndex;

        SharedPreferences storedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (storedPreferences != null) {
            listIndex = storedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index. Nothing is written while the layout manager is missing.
     */
    private void saveListPosition() {
        int position;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences storedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (storedPreferences != null) {
                SharedPreferences.Editor editor = storedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state. The receivers and buttons use it to decide whether service events concern this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) 
                && (currentPlaylist != null) 
                && (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Settings.System.canWrite exists only from API level 23 (M). Earlier releases return true
     * here, so the settings prompt is never shown on them.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false, which
     * hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount returns false, so sounds cannot be set and
     * cached files are treated as unreadable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }    

    /**
     * Expands the refresh item's action view when the menu item exists. Otherwise it records
     * startProgressWhenReady, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean stopped = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            stopped = false;
        }
        startProgressWhenReady = stopped;
    }

    /**
     * Clearing the flag as well stops a later menu creation from restarting an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this screen's playlist. For an active service it writes the
     * title once, while trackTitleView is null, and shows the position, or 0:00 when the position
     * is -1. If playing, it starts the one-second progress loop. An inactive service just shows
     * 0:00, and the buttons follow isPlaying in both cases.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {

            if (audioService.isActive()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = 0;

                progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // The loop runs on the label's message queue. Each tick re-posts itself
                        // only while playing, so the loop ends by itself on pause or stop.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }

            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts currentPlaylist in the manager's static slot before starting the SAVE service. The
     * intent itself carries only the file name, so the slot must be set first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.action.SAVE", null,
                this, Radio113809_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113809_playlist.json");
        Radio113809_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);	
    }

    /**
     * Polls the service position once a second, where -1 means unknown and shows 0:00. It re-posts
     * on the seek bar when one is attached, otherwise on the time label, and stops re-posting once
     * the service is no longer playing.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            int progress = 0;

            if (audioService != null) {

                if (seekBar != null) {
                    progress = audioService.getPosition(); 
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");					
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    progress = audioService.getPosition(); 
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        setTimeText("0:00");					
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };



    /**
     * Negative indexes are ignored. Any other row starts playback at that index through playTrack.
     */
    @Override
    public void onItemClick(int listIndex) {
        if (listIndex >= 0) {
            playTrack(listIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu item ids carry the row position and group ids carry the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also needs a phone device. An invalid row gets no entries at all, and a null
     * item gets a generic header but no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(itemPosition)) {
            AudioItem audioItem = currentPlaylist.getItem(itemPosition);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, itemPosition, 0,  R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113809_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Code 50 is the settings screen opened by requestWriteSettingsPermission. The result code is
     * not used, only canWriteSettings decides. A grant resumes the saved request, which may still
     * ask for storage permission next. A refusal drops it. Other codes pass straight to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingItemPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist,
     * with player type 3 in the intent. Pause and stop go to the service whatever playlist it
     * holds. Every branch does nothing while the service is not connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", 
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {

                // Previous and next drive the service only when it holds this playlist. Otherwise
                // they move the local selection and redraw the rows without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
                    }
                }	
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two orders. SEQUENTIAL becomes SHUFFLE and any other order
                // becomes SEQUENTIAL, with a toast naming the new state.
                Playlist.PlaybackOrder playbackOrder = getDefaultPlaybackOrder();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    setShuffleMode(playbackOrder, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    setShuffleMode(playbackOrder, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode repeatMode = (currentPlaylist != null) && (currentPlaylist.repeatMode != null)
                        ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action. An id of -1 and any
     * unknown group go to the superclass. Every handled group returns true, even when a guard
     * inside it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int audioItemPosition = menuItem.getItemId();
        if (audioItemPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int category = menuItem.getGroupId();

        switch (category) {

        // Builds a plain-text ACTION_SEND from the row's now-playing text and falls back to
        // listening_to with the app name when that text is empty. A missing item or playlist shows
        // a toast and sends nothing.
        case 4:
            if (shareMenuEnabled) {
                AudioItem audioItem = null;
                String nowPlayingText = "";
                Intent shareIntent = null;

                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(audioItemPosition);
                    if (audioItem != null) {
                        nowPlayingText = nowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                    ColorHelper.getAppName(Radio113809.this, themeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else {	
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
                    }
                }

                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Ringtone, notification and alarm share one pattern. First the app needs permission to
        // write system settings, asked for through the settings screen if missing. Then
        // setSoundWithPermission handles storage permission and the actual setting.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, audioItemPosition);
                }
                else {
                    requestWriteSettingsPermission(1, audioItemPosition);
                }
            }
            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, audioItemPosition);
                }
                else {
                    requestWriteSettingsPermission(2, audioItemPosition);
                }
            }
            break;
        // Stores the row's item and opens the progress dialog. onPrepareDialog for id 3 starts the
        // actual lookup from trackInfoItem.
        case 6:
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(audioItemPosition);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, audioItemPosition);
                }
                else {
                    requestWriteSettingsPermission(3, audioItemPosition);
                }
            }
            break;

        case 14:
        case 15:
            playTrack(audioItemPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause, stop and restart act only when the row is the one the service is playing from
        // this same playlist. Any other row leaves the service alone.
        case 16:
            if (audioService != null) {
                if (currentPlaylist != null) {
                    boolean isCurrentItem = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(audioItemPosition);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }		
            }
            break;

        case 17:
            if (audioService != null) {
                if (currentPlaylist != null) {
                    boolean isCurrentItem = (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && (currentPlaylist.isCurrentIndex(audioItemPosition)));
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }		

            }
            break;

        case 18:
            if (audioService != null) {
                if (currentPlaylist != null) {
                    boolean isCurrentItem = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(audioItemPosition);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                    }
                    // Counts what changed, so rows are redrawn only when something was reset.
                    // Example: a row that is not current, with the cache service connected, gives
                    // a count of 1 and still redraws. With neither, the count stays 0 and nothing
                    // redraws.
                    int clearedCount = 0;
                    if (isCurrentItem) { 
                        clearedCount++;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(currentPlaylist.getUri(audioItemPosition), 0);
                        clearedCount++;
                    }
                    if (clearedCount > 0) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }		
            }
            break;

        // Downloads without playing. It goes straight through the bound cache service, or, when
        // that is not bound, starts it with a DOWNLOAD intent and AUTOPLAY false. Live streams and
        // items that are not downloadable are skipped.
        case 12:
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(audioItemPosition);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    Intent intent = null;

                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case 13:
            if (audioCacheService != null) {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(audioItemPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

        // Download then play. It builds a PendingIntent that starts AudioService with this row's
        // index, player type, playlist id, manager prefix, optional title, and a nested
        // PendingIntent that reloads the playlist file. It passes this to the cache service
        // together with the download request, AUTOPLAY true in the intent path.
        case 11:
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(audioItemPosition);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                    int pendingIntentFlags = 0;
                    // Each PendingIntent gets its own request code from
                    // RequestCodes.nextRequestCode.
                    int requestCode = RequestCodes.next();
                    Playlist playlist = currentPlaylist;
                    String title = audioItem.title;

                    Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null,
                            this, AudioService.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", audioItemPosition);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio113809_PlaylistManager.getPackagePrefix());
                    if ((title != null) && !title.isEmpty()) {
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio113809_PlaylistManager.buildLoadIntent(this, "Radio113809_playlist.json");
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, pendingIntentFlags));

                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, pendingIntentFlags);
                    // A null PendingIntent means the play request could not be prepared, so no
                    // download is started and a toast reports that the audio service could not be
                    // started.
                    if (playIntent != null) {

                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, true, playIntent);
                        }
                        else {

                            Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                    audioItem.uri);

                            downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
                                    playIntent);

                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Deletes the row's cached file directly through the bound cache service, or by starting
        // it with a DELETE intent. Live streams are not filtered here.
        case 19:
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(audioItemPosition);
                if (audioItem != null) {
                    Intent intent = null;

                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113809_activity_title);

        // The radio controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps its own id from radio_controls instead of taking the stub's id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        if (themeColor == -1) {
            themeColor = ColorHelper.getThemeIndex(this);
        }

        boolean expanding = false;

        // Restores dialog and status state after rotation. expanding becomes true if the info
        // dialog was open or a lookup was in progress, and then onCreate passes 0 instead of one
        // day as the max age to loadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            expanding = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                expanding = true;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean needsService = false;

        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            // AutoPlayTrack is read only on a fresh launch, so a rotation does not play the track
            // again. A launch whose intent has fromNotification set does not auto-play the first
            // track.
            if (savedInstanceState == null) autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
            needsService = currentIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = ((savedInstanceState == null) && (!needsService));

        // If the manager is already loading or expanding, its coming broadcast will deliver the
        // playlist, so no new request starts here. Only the refresh state is set up, and the
        // animation resumes if an expansion is running.
        if (!Radio113809_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113809_track_types,
                    R.array.Radio113809_track_files);
            if (playlistExpandable) {

                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !expanding ? 86400000L : 0L);
            }

            else {
                // Non-expandable tracks are built directly from the resource arrays and shown at
                // once, without the manager service or any broadcast.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio113809/radio_playlist_33";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio113809_track_files,
                        R.array.Radio113809_track_titles,
                        R.array.Radio113809_track_descriptions,
                        R.array.Radio113809_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.playbackOrder = getDefaultPlaybackOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                currentPlaylist = playlistBuilder.build();

                refreshPlaylistAdapter();

            }
        }

        else {
            // After rotation playlistExpandable and needRefresh were restored from the bundle, so
            // they are recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113809_track_types,
                        R.array.Radio113809_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio113809_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with colors from the theme. onToolbarSwatchReady may recolor the controls later
        // with a swatch-derived title color.
        applyThemeColor(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info is fetched. Cancelling
     * it cancels the running task and removes the dialog, so the next showDialog(3) builds a fresh
     * one. Dialog 2 holds the info layout, which onPrepareDialog fills. Both ways of closing it
     * clear showingTrackInfo, so rotation does not bring it back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });	
            dialog = progressDialog;
            break;
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share action always visible with its icon, or removes it. The refresh item is kept
     * and remembered only when needRefresh is set, and a refresh animation requested earlier is
     * started here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem;

        if (shareActionVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);		
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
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
     * Cancels an unfinished lookup and drops the item and the service reference before the
     * superclass tears the activity down.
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
     * Shuffle items leave handled false, so the superclass also sees them after the mode changes.
     * Repeat items count as handled only when a playlist exists. goto_current_track always shows
     * the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaybackOrder playbackOrder;

        switch (menuItem.getItemId()) {
        case R.id.shuffle_mode_on:
            handled = false;
            playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
            setShuffleMode(playbackOrder, null);
            break;

        case R.id.shuffle_mode_off:
            handled = false;
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            setShuffleMode(playbackOrder, null);
            break;

        case R.id.repeat_mode_off:
            handled = false;
            if (currentPlaylist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            handled = false;
            if (currentPlaylist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            handled = false;
            if (currentPlaylist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            handled = true;
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
            break;

        // Prefers the service's now-playing text while the service is active, skipping the
        // no_track placeholder, and appends the address of a remote current item. Otherwise it
        // uses the local playlist's current item. The app name is the last resort when the message
        // is still empty.
        case R.id.share:
            handled = true;
            String message = "";

            if ((audioService != null) && (audioService.isActive())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    message = (getString(R.string.listening_to, title));
                }
                AudioItem trackInfo = audioService.getCurrentItem();
                if (trackInfo != null) {
                    if (trackInfo.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += trackInfo.uri; 
                    }
                }
            }

            else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                message = nowPlayingText(currentPlaylist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, ColorHelper.getAppName(this, themeColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause lets restoreListPosition scroll back to the same row after
        // rotation or a return to this screen.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog, so the dialogs reflect the latest fields. For 2 it shows each
     * section, artist, album, year, stream statistics and description, only when its text is
     * non-empty. For 3 it starts the lookup that fits the item: stream metadata for live streams,
     * asset tags for bundled files, fetched tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the title section like the others.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) 
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Posting waits until the new text is laid out, so the offset saved in
                        // onSaveInstanceState can be reached. Fresh lookups reset it to 0.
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

                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {

                if (item.type.isLiveStream()) {

                    // A stream whose last lookup failed is not fetched again. It goes straight to
                    // showTrackInfo with the empty metadata instance, which shows only the title
                    // and description.
                    if (isNewBadHtml(item.uri)) {
                        // Kept set during the fetch, so a rotation saves it and the restored
                        // activity knows a lookup was running.
                        trackInfoItem = item;
                        final RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the address.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(item, null);
                            }

                            @Override
                            public void onLoaded(final StreamMetadata metadata) {
                                // Only the song title is taken from the metadata. Reading it here,
                                // before posting, lets the runnable work from a final local value.
                                final String info = metadata != null ? metadata.getSongTitle() : null;
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() { 

                                        @Override
                                        public void run() { 
                                            removeDialog(3);

                                            // An empty result also resets lastBadHtml to that null
                                            // or empty value, so no stream address stays
                                            // remembered as failed.
                                            if ((info == null) || (info.length() == 0)) {
                                                lastBadHtml = info;
                                                showTrackInfo(item, null);
                                                return;
                                            }

                                            String moreInfoUrl = item.uri;

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            // The description combines the song title with an HTML
                                            // fragment: a condensed-font paragraph holding a link
                                            // to the stream address, labelled with the
                                            // audio_menu_info_more_info string.
                                            trackInfoDescription = info 
                                                    + "<p><font face=\"sans-serif-condensed\">"
                                                    + "<a href=\"" + moreInfoUrl + "\">"
                                                    + getString(R.string.audio_menu_info_more_info) + "</a></font>";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);	
                                        }
                                    });

                                }
                            }
                        };

                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }

                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }

                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() { 

                                    @Override
                                    public void run() { 
                                        removeDialog(3);

                                        if (info == null) {
                                            showTrackInfo(item, null);
                                            return;
                                        }

                                        String title = item.title;
                                        String artist = "";
                                        String album = "";
                                        String year = "";

                                        // Tag values replace the defaults only when present. The
                                        // title falls back to the item's title, and missing
                                        // artist, album and year become empty strings, which hide
                                        // their sections.
                                        if (info.title != null) {
                                            title = info.title;
                                        }
                                        if (info.artist != null) {
                                            artist = info.artist;
                                        }
                                        if (info.album != null) {
                                            album = info.album;
                                        }
                                        if (info.year != null) {
                                            year = info.year;
                                        }

                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled files sit under the playlist folder when one is set, while a null or
                    // empty folder means the asset root. Example: folder "music" and uri "a.mp3"
                    // open "music/a.mp3".
                    if (item.isAsset()) {

                        AssetInfoTask assetInfo = new AssetInfoTask(callback);
                        trackInfoTask = assetInfo;

                        AssetFileDescriptor fd;
                        String path;

                        try {
                            path = item.uri;
                            String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                path = audioFolder + "/" + path;
                            }
                            fd = getAssets().openFd(path);
                            assetInfo.execute(fd);
                        }

                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() { 

                                    @Override
                                    public void run() { 
                                        removeDialog(3);
                                        Toast.makeText(Radio113809.this,
                                                getString(R.string.no_track_info_available_for_track, item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }

                    else {
                        FetchTrackInfoTask fetchTrackInfoTask = new FetchTrackInfoTask(callback);
                        trackInfoTask = fetchTrackInfoTask;
                        fetchTrackInfoTask.execute(item.uri);
                    }
                }
            }

            else {
                // Without an item there is nothing to look up, so the progress dialog is removed
                // and a generic no_track_info_available toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() { 

                        @Override
                        public void run() { 
                            removeDialog(3);
                            Toast.makeText(Radio113809.this,
                                    R.string.no_track_info_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    });					
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Codes 1, 2 and 3 match the codes setSoundWithPermission requests with. An empty grantResults
     * array counts as denied. The pending state is cleared for every code, including those passed
     * on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the item tells the restored activity that a lookup was in progress. The key
        // strings here must match those read in onCreate, including "LastBad7Html".
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog's scroll view only while the dialog shows.
        // Otherwise no offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY(); 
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the background re-syncs an expandable playlist with the manager: an
        // EXPANDED status reruns expansion, and SAVED reloads with the one-day limit. Any other
        // status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio113809_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            else if (playlistStatus == PlaylistStatus.SAVED) {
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService with a START action and registers the three local receivers. Each step
     * runs only if it is not already done, so a second onStart without onStop adds no duplicates.
     * onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent(
                    "com.LorbeTix.MusicSince50.audio.action.START",
                    null, this,
                    AudioService.class);
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3); 
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();	
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();	
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Catches up on state that changed while the receivers were unregistered, since broadcasts
        // sent during that time were not received.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, so the two
     * file writes do not overlap. It then unbinds, unregisters and drops the cached views, so the
     * next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio113809_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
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

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {

        // A swatch color of -1 leaves the controls background alone. The title color is applied
        // either way, and -1 there makes applyThemeColor fall back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that brings cache records into line with the playlist and storage. Pinned
     * items whose file is unreadable, or whose storage is unmounted, are passed to setItemFlag
     * with false. Downloaded unpinned items get the flag set when readable, or are reset to NONE.
     * With the service bound it also starts queued downloads and moves PLAYING and STREAMING marks
     * to the track actually playing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        Radio113809 radio;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            int itemCount, itemIndex;
            AudioItem playlistItem;

            if ((radio.currentPlaylist != null) && (radio.audioCacheService != null)) {

                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (radio.audioService != null) {

                    boolean playlistMatches = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem trackInfo;
                    if (playlistMatches) {
                        trackInfo = radio.audioService.getCurrentItem();
                    }
                    else {
                        // When the service is on another playlist, the empty item stands in as the
                        // playing track, so matches() marks no row as playing.
                        trackInfo = AudioItem.empty();
                    }

                    itemCount = radio.currentPlaylist.size();
                    for (itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = radio.currentPlaylist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String trackUri = playlistItem.uri;
                            boolean isTrackPlaying = playlistItem.matches(trackInfo);
                            if (radio.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
                                if (cacheItem.pinned) {
                                    if (!storageAvailable || !isCachedItemReadable(cacheItem)) {
                                        radio.audioCacheService.setItemFlag(trackUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedItemReadable(cacheItem)) {
                                        radio.audioCacheService.setItemFlag(trackUri, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when NetworkUtils allows it.
                                // Live streams and items that are not downloadable stay queued.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && 
                                            (!playlistItem.type.isLiveStream())) {
                                        AudioCacheService service = radio.audioCacheService;
                                        service.download(playlistItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) 
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any row that is not the one
                                    // now playing becomes STOPPED.
                                    if (!playlistMatches || !isTrackPlaying) {
                                        radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The playing row gets STREAMING or PLAYING depending on the service,
                            // or PAUSED. A stopped service leaves the row's state as it is.
                            if (playlistMatches && isTrackPlaying) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else { // Audio service not bound

                    itemCount = radio.currentPlaylist.size();
                    for (itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = radio.currentPlaylist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String trackUri = playlistItem.uri;
                            if (radio.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
                                if (cacheItem.pinned == true) {
                                    if (!storageAvailable || !isCachedItemReadable(cacheItem)) {
                                        radio.audioCacheService.setItemFlag(trackUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedItemReadable(cacheItem)) {
                                        radio.audioCacheService.setItemFlag(trackUri, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                            }
                        }
                    }
                }
            }
            else if (radio.currentPlaylist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return updated;
        }

        /**
         * Readable means the cache service is present, the record names a file, and a file exists
         * at the path the service gives for that name. The file is never opened.
         */
        private boolean isCachedItemReadable(CacheItem item) {
            String trackTitle = item.fileName;
            boolean readable = (radio.audioCacheService != null 
                    && trackTitle != null && trackTitle.length() > 0);
            if (readable) {
                String availablePath = radio.audioCacheService.getItemPath(trackTitle);
                File availableFile = new File(availablePath);
                readable = availableFile.exists();
            }
            return readable;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Rows are redrawn only if the pass changed something and was not cancelled, so an
            // interrupted pass does not touch the UI.
            if (!isCancelled() && updated && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    radio.recyclerView.getAdapter().notifyDataSetChanged();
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
     * Handles the manager's broadcasts. A successful load or an expansion installs the new
     * playlist and redraws the rows. A failed load starts an expansion. An ERROR with the
     * ERROR_EXPANDING status stops the refresh animation. PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = false;
            boolean playlistNotLoaded = false;
            if ("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playlistLoaded = true;
            }
            else if ("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                playlistNotLoaded = true;
            }

            boolean playPlaylist = false;
            // Decided before currentPlaylist is replaced. The service gets the new list only if it
            // had none or held the same playlist as this screen's current list.
            if ((audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist))) {
                playPlaylist = true;
            }

            if (playlistLoaded) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getDefaultPlaybackOrder();

                Playlist playlist = Radio113809_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {

                    currentPlaylist = playlist;
                    // Repeat is reset to OFF on every load, while the playback order is carried
                    // over from the previous playlist or the service.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackOrder = playbackOrder;

                    setLoadedPlaylistState(currentPlaylist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    // A true playPlaylist implies audioService was non-null when it was computed,
                    // which is what allows this direct call.
                    if (playPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            }

            else if (playlistNotLoaded) {
                expandPlaylist();
            }

            else if ("com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getDefaultPlaybackOrder();

                Playlist playlist = Radio113809_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackOrder = playbackOrder;

                    setLoadedPlaylistState(currentPlaylist);

                    refreshPlaylistAdapter();

                    if (playPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }	

                stopRefreshAnimation();
            }

            else if (!"com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

        // Carries the service's current track and player state over to the loaded playlist
        private void setLoadedPlaylistState(Playlist playlist) {
            // Playlist.prepare runs before any comparison. When the service's list does not match
            // the new one but is the same playlist, the service's current track is found in the
            // new list: by index if the item there is still the one playing, else by item, else by
            // address. A service on an unrelated playlist returns early and keeps its own list.
            if ((audioService != null) && (playlist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches(currentPlaylist)) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            return;
                        }
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        if ((trackIndex == -1)
                                || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                trackIndex = playlist.indexOf(currentItem);
                                if (trackIndex == -1) {
                                    trackIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                trackIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The new list takes the service's player state, so rows and saveListPosition
                    // reflect playback that began before the reload.
                    playlist.playerState = audioService.getState();
                }
                // The service then adopts the new list. A service with no list gets it here
                // without any state copied.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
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

    /**
     * Ignores every event while the service is on another playlist. STATE_CHANGED drives the
     * buttons, the blink timer and the title for each state, then redraws the rows.
     * POSITION_CHANGED updates the time and seek bar. NOW_PLAYING_TEXT_CHANGED updates the title.
     * ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            AudioService.PlaybackState state;
            String stateValue;

            int seekPosition = 0;
            String errorMessage;

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {

                stateValue = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");

                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name, so this relies on the service
                // always sending the STATE extra.
                state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);							
                    }
                    setTimeText("0:00");

                    updatePlayPauseButtons(false);
                    if ((blinkTimer != null) && (timeCurrentView != null)) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // A stop blanks the title unless it already shows the no_track placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Preparing:

                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if ((blinkTimer != null) && (timeCurrentView != null)) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);							
                    }

                    setTimeText("0:00");
                    break;
                case Playing:

                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if ((blinkTimer != null) && (timeCurrentView != null)) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    break;
                // Pausing shows the play button and starts the blink, leaving the title and time
                // as they were.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingValue = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the service is stopped, any
                // other text is blanked instead, as long as the current title is not the
                // placeholder. Example: stopped, with the title showing an old track, gives an
                // empty title.
                if ((nowPlayingValue == null) || (nowPlayingValue.length() == 0)) {
                    nowPlayingValue = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    state = audioService.getState();
                    if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) ) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingValue = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingValue);
            }

            else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
