/*
 * Shows a radio playlist as a list, drives playback through a bound audio service, and shows play,
 * pause and stop controls, the track time and a track-info dialog. onStart binds the audio service
 * and registers local receivers for playback state, ringtone results and playlist-manager results;
 * onStop saves the playlist, unbinds the service and unregisters the receivers. The playlist is
 * either built directly from resource arrays or, when expandable, loaded or expanded by a separate
 * playlist manager service. The manager's broadcasts then replace the activity's playlist and pass
 * it on to the audio service. Context-menu group numbers route to playback, caching, sharing,
 * track info and setting a track as ringtone, notification or alarm sound. The permission steps
 * for those sounds keep the request code and track index in fields between callbacks.
 */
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
import android.text.format.DateUtils;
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

public class Radio113803 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The activity's own playlist. It is replaced by the service's instance when both are the same
     * playlist, and by the manager's result when a load or expand broadcast arrives. Many methods
     * treat null as "no playlist yet" and show an error toast or skip.
     */
    private Playlist playlist;

    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from ColorHelper.getThemeIndex, and both share
     * paths pass it to ColorHelper.getAppName for the fallback text.
     */
    int themeColor = -1;

    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission dialog, the system
     * settings screen or a runtime permission request is open; -1 means nothing is pending. It is
     * paired with pendingTrackIndex, and every end of the flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position waiting for a ringtone-type action to finish its permission steps; -1 when
     * none is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop's unbind; playTrack uses it to decide between
     * binding and refreshing the controls directly.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a bind is
     * still in flight; onStop clears it after unbinding.
     */
    private boolean bindingPending = false;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TrackCacheTask cacheTask;

    /**
     * While these three flags are false, onCreateItemContextMenu adds no ringtone, notification or
     * alarm entries, and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Allows the share entry in the item context menu and the share group in
     * onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed.
     */
    private boolean showShareAction = true;
    /**
     * Keeps or removes the refresh item in the options menu. It is true when the playlist is
     * expandable, and it is carried through saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so that
     * onCreateOptionsMenu can start it once the item is inflated. It is also saved and restored
     * across recreation.
     */
    private boolean progressActive;
    /**
     * One-shot request to start track 0 when the screen opens fresh and not from a notification.
     * It is consumed by whichever of onServiceConnected or updateList first has both a playlist
     * and the service.
     */
    private boolean autoPlay;
    /**
     * One-shot track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It
     * takes precedence over autoPlay, and both are cleared once it has been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display captured in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;
    private boolean playlistExpandable;
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog (id 2) should be visible. The dialog's OK and cancel
     * listeners clear it, and it is saved so that the dialog's text can be refilled after
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * The track-info dialog's text lives in these fields rather than in the views, so that
     * onSaveInstanceState can store it and onPrepareDialog can rebuild the dialog from it.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    private View trackInfoView;
    /**
     * The lookup task started by onPrepareDialog for dialog 3. It is kept so that cancelling the
     * progress dialog or destroying the screen can cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * treats a lookup as pending and dialog 3 starts it again when prepared.
     */
    AudioItem pendingItem;
    /**
     * A URI for which the live-stream lookup is skipped: isNewHtml returns false for it, and
     * dialog 3 then shows the info without stream statistics. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle. It is saved for restoring the title, and the Stopped
     * handling compares it with the no-track string.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Resolved lazily with findViewById and cached; onCreate attaches this activity as their click
     * listener.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MetadataLoader pendingLoader;
    /**
     * Starting tint. applyThemeColor replaces it with a custom colour or the toolbar theme's text
     * colour, and keeps it only when neither is available.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * Flips on every tick of blinkHelper, so the time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Its runnable toggles the time label's visibility. startBlinkingIfAny starts it on pause, and
     * stopBlinkingIfAny stops it and forces the label visible again.
     */
    private BlinkTimer blinkHelper =  new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void updatePlayPauseButtons(boolean active) {
        // Pause shows only when playback is active and the service is playing this screen's
        // playlist. For example, active=true while the service plays another screen's playlist
        // still shows Play.
        boolean showPause = active && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause are shown as exclusive alternatives: exactly one of them is visible
            // whenever both views exist.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** The lookup is over: it is forgotten, so that a saved state does not start it again. */
    void finishTrackInfoRequest() {
        // The lookup is over: it is forgotten, so that a saved state does not start it again.
        loadTask = null;
        pendingItem = null;
    }

    /** A track's info opens scrolled to its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built anew with the new text when it next shows. */
    void updateTrackInfoText() {
        removeDialog(2);
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // The lookup state is cleared at once, before the posted work runs, so that a save in
        // between does not record the finished lookup as pending.
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler so that this method can be
            // called from a lookup callback off the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the "getting track info" progress dialog before the info dialog
                    // replaces it.
                    removeDialog(3);

                    String shoutcast;
                    // StreamMetadata.empty() is compared by reference. It marks "no stream
                    // statistics" and leads to an empty shoutcast section.
                    if (info != null && info != StreamMetadata.empty()) {
                        // Each statistic goes on its own line. A non-empty song title sits below
                        // the item title with a blank line between, e.g. "Radio One", blank line,
                        // "Now Song".
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 selects the offline text; any other value selects online.
                        // The listener, peak, max and bitrate lines follow in that order.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status;
                        status = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast = shoutcast + lineSep + status;
                        status = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast = shoutcast + lineSep + status;
                        status = getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast = shoutcast + lineSep + status;
                        status = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = shoutcast + lineSep + status;
                    }
                    else {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Album, artist and year are cleared for every shown item, so onPrepareDialog
                    // hides those sections; only title, statistics and description can appear.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Dialog 2's content is filled in onPrepareDialog from the fields set above,
                    // so the fields must be assigned before showDialog.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String currentHtml) {
        // True only for a non-null URI that differs from lastBadHtml. With lastBadHtml null, any
        // non-null URI counts as new; a null URI never does.
        boolean result = false;
        if (currentHtml != null && !currentHtml.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    private void applyThemeColor(int customColor) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute resolves to 0,
        // primaryColor keeps its previous value.
        if (customColor == -1) {
            int themeResID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResID));
            }
        }
        else {
            primaryColor = customColor;
        }
        // The secondary colour defaults to the primary colour and becomes the theme's accent
        // colour, with the primary as fallback, when a toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeResID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResID), primaryColor);
        }
        // The same primary tint is applied to the play, pause and stop icons and to the title and
        // time text, each only if the view exists in the inflated controls.
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlaybackActive() {
        // "Active" here means the service's current playlist is the same playlist as this
        // screen's, not that audio is sounding. Without a service or a playlist it is false.
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            result = playlist.isSameAs(p);
        }

        return result;
    }

    /**
     * The time label is looked up lazily, so calls made before the controls are inflated do
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the title view is missing, so saved state and the Stopped
        // handling still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // Moves the playlist's current index first, so the service, once handed this playlist,
            // starts from the chosen track.
            playlist.setCurrentIndex(index);
        }
        // Assumes recyclerView was set in onCreate. The item is read from the adapter, and with no
        // adapter or no item at that index nothing is played.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter)adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Hands this playlist to the service with player type 3 and auto-play off before
                // sending the play action, so the service plays this list rather than its previous
                // one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);

                startService(playIntent);
                // Clearing the cached title view makes updateNowPlaying fetch the now-playing text
                // again instead of keeping the old title.
                trackTitleView = null;

                // When not yet bound, the bind callback refreshes the controls; otherwise they are
                // refreshed here straight away.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance is taken from the binder's reference and may be null, which the
            // checks below tolerate.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A screen reopened while its playlist is paused resumes the blinking time label.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkingIfAny();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty service adopts this playlist. If the service already holds the same
                // playlist, this screen adopts the service's instance instead, so the current
                // index and state match what is playing.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter)adapter).setPlaylist(p);
                    }
                }
                // Auto-play may start only if the service is stopped, or paused on a different
                // playlist. Example: paused on this same list keeps the paused track, so nothing
                // is auto-started.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(p));
                // The specific track from the intent wins over plain auto-play. Both flags are
                // reset even when playback could not start, so they fire at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;

                }
                else if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called when the cache service binds; no bind call for it appears in this class.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, and the screen-specific file name is then
            // passed to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio113803_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A lost cache service also drops any loader that was waiting on it.
            pendingLoader = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                // Both branches read the position once per tick; -1 means the service has no
                // position, and the time shows "0:00".
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The updater reposts itself every 1000 ms only while the service reports
                    // playing, so pausing or stopping ends the loop after one more tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the time label carries the reposting; this branch
                        // assumes currentTimeView has been found.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is reused and its text replaced on each call, so a quick series
            // of messages updates a single toast rather than queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String buildTitle(AudioItem item) {
        // Text for sharing an item. Example: title "Song", no album, artist "Band", year "1999"
        // gives "Song (Band, 1999)". A remote item appends a space and its URI. A missing title
        // falls back to the URI, and the result is always wrapped in the "listening to" format.
        String result = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean needsAlbum = false;
                boolean needsArtist = false;
                boolean needsYear = false;
                if (album != null && album.length() > 0) {
                    needsAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    needsArtist = true;
                }
                if (year != null && year.length() > 0) {
                    needsYear = true;
                }
                if (needsAlbum || needsArtist || needsYear) {
                    // Album, artist and year appear in that order, separated by ", ", and only the
                    // non-empty ones are included. With only a year, e.g. "Song (1999)".
                    String info = name + " (";
                    if (needsAlbum) {
                        info += album;
                        if (needsArtist) {
                            info += ", " + artist;
                        }
                        if (needsYear) {
                            info += ", " + year;
                        }
                    }
                    else if (needsArtist) {
                        info += artist;
                        if (needsYear) {
                            info += ", " + year;
                        }
                    }
                    else if (needsYear) {
                        info += year;
                    }
                    info += ")";
                    name = info;
                }

                if (item.isRemote()) {
                    String uri = item.uri;
                    if (name.length() > 0) {
                        result = name + " ";
                    }
                    result += uri;
                }
                else {
                    result = name;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            // analytics event name and title; the values are not used further
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id selects the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position,  0, R.string.audio_context_menu_track_info);
            }
            else {
                // Only the header changes when no item exists at a valid index; the action entries
                // below are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a device without a phone cannot use
            // it; notification and alarm entries do not.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position,  0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position,  0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position,  0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position,  0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Radio113803_activity_title);

        return result;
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
        // The check is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            // 50 is the request code used when opening the system write-settings screen. On
            // return, if writing is now allowed and a ringtone-type request is pending, the flow
            // continues to the storage-permission step.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Leaving the settings screen without the grant drops the pending request.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The superclass still sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts from its current index,
                    // or 0 with no playlist, with player type 3 in the intent as well.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn to show
                // the new selection.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder shuffleMode = currentPlaylistMode();
                // Any order other than SEQUENTIAL, including a null one, counts as "on", so a tap
                // switches to sequential.
                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or a
                // null mode the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // The item id carries the row position set in onCreateItemContextMenu; -1 means the item
        // did not come from that menu and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            // Showing dialog 3 triggers onPrepareDialog, which starts the lookup
                            // for pendingItem, so the item must be stored first.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        // Ringtone-type actions first need permission to write system settings.
                        // The runtime storage permission is requested afterwards in
                        // setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing; otherwise the entry is consumed without
                        // effect.
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean itemUpdated = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // For the playing track, rewinding seeks to 0 and resets its cached
                            // size. Any other row only has its cached size reset, which needs a
                            // bound cache service. The rows are redrawn only if something changed.
                            audioService.seekTo(0);
                            itemUpdated = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            itemUpdated = true;
                        }
                        if (itemUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (selected.isDownloadable()) {
                                if (!selected.type.isLiveStream()) {
                                    // Without a bound cache service, the download is requested by
                                    // starting the cache service with a download intent and
                                    // auto-play off; live streams and non-downloadable items are
                                    // skipped.
                                    if (audioCacheService == null) {
                                        Intent startIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selected.uri);
                                        startIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);

                                        startService(startIntent);
                                    }
                                    else {
                                        audioCacheService.download(selected.uri);
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (audioCacheService == null) {
                                // Deletion of the cached copy either goes through the bound
                                // service or starts the cache service with a delete intent for the
                                // item's URI.
                                Intent startIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selected.uri);
                                startService(startIntent);
                            }
                            else {
                                audioCacheService.deleteItem(selected.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it the entry is
                    // consumed with no effect.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            final int playIndex = position;
                            // A new request code from RequestCodes.next keeps this PendingIntent
                            // distinct from earlier ones. Otherwise, with flags 0, an equal intent
                            // would reuse the existing PendingIntent's extras.
                            final int playerKey = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            AudioItem autoPlayItem = selected;
                            final String autoPlayTitle = autoPlayItem.title;
                            final String autoPlayUri = autoPlayItem.uri;

                            // The play intent carries the index, player type 3, playlist id, the
                            // manager's package prefix and the title, so the service can start
                            // this track once the download finishes.
                            Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", playIndex);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113803_PlaylistManager.getPackagePrefix());

                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", autoPlayTitle);
                            }

                            // A pending load intent for the saved playlist file travels with the
                            // play intent, so the service can reload the playlist when it fires.
                            Intent loadIntent = Radio113803_PlaylistManager.createLoadIntent(this, "Radio113803_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent, 0);

                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingServiceIntent = PendingIntent.getService(this, playerKey, serviceIntent, 0);
                            if (pendingServiceIntent != null) {
                                // The bound cache service receives the pending play intent
                                // directly; otherwise the cache service is started with auto-play
                                // set and the pending intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(autoPlayUri, false, true, pendingServiceIntent);
                                }
                                else {
                                    Intent startIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", autoPlayUri);
                                    startIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", pendingServiceIntent);

                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                String shareTitle = buildTitle(shareItem);
                                String currentTitle = shareTitle;
                                // Falls back to "listening to" with the app name if the built
                                // title is empty.
                                if (shareTitle.length() == 0) {
                                    currentTitle = getString(R.string.listening_to, ColorHelper.getAppName(this, themeColor));
                                    shareTitle = currentTitle;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean trackInfoPending = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113803_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout is inflated into the stub; if inflation returns nothing, the
            // stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is assumed present in the layout; playTrack and updateList depend on it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorHelper.getThemeIndex(this);
        }

        boolean haveInstance = savedInstanceState != null;

        if (haveInstance) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a lookup that was in flight, marks track info as
            // pending, which later sets a max age of 0 for the playlist load.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean calledFromNotification = false;

        Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh launch, so recreating the screen does
            // not replay it.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            calledFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch that did not come from a notification.
        autoPlay = !haveInstance && !calledFromNotification;

        // When the manager is idle, an expandable playlist is loaded from its file, while a fixed
        // one is built here from the four resource arrays. While the manager is busy, its
        // broadcast will deliver the playlist.
        if (!Radio113803_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113803_track_types, R.array.Radio113803_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day normally and 0 while track info is showing or pending.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio113803/radio_playlist_28";
                expander = expander.addTracks(this, R.array.Radio113803_track_files, R.array.Radio113803_track_titles, R.array.Radio113803_track_descriptions, R.array.Radio113803_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id. The same id is used in expandPlaylist,
                // so both paths produce playlists with the same id.
                expander.id = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        }
        else {
            // With saved state, the expandable and refresh flags were already restored, so they
            // are recomputed only on a fresh launch.
            if (!haveInstance) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113803_track_types, R.array.Radio113803_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio113803_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the toolbar theme colours now; onToolbarSwatchReady may reapply them with a
        // custom colour later.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 3 is the progress spinner shown while track info is fetched. Cancelling it
            // cancels the task and removes the dialog, so the next request builds it fresh.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task if it's running, and reset.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog and
                // onSaveInstanceState read the text and scroll views from it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog info_dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = info_dlg;
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is either forced into the toolbar with its icon or removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // With the refresh action, its menu item is kept for the spinner; a spinner requested
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so that it does not deliver into a destroyed screen.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {
            case  R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
            {
                String status = "";
                // Share text prefers what the service reports as now playing, skipping the
                // no-track placeholder and appending the URI of a remote item. Otherwise it uses
                // buildTitle of this playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0
                            && !current.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, current);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String uri = currentItem.uri;
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildTitle(playlist.getCurrentItem());
                }
                String shareTitle = status;
                String currentTitle = shareTitle;
                // An empty status falls back to "listening to" with the app name.
                if (shareTitle.length() == 0) {
                    currentTitle = getString(R.string.listening_to, ColorHelper.getAppName(this, themeColor));
                    shareTitle = currentTitle;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                startActivity(intent);
            }
            result = true;
            break;
            // The shuffle options leave result false, so the superclass also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat options need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expand.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row, the player state and the current track, for
        // restoreScrollPosition.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fills the info dialog from the saved fields only while it is meant to be showing.
            // Each section's heading, line and text are hidden together when its field is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    String title = trackInfoTitle;
                    boolean hasTitle = title != null && title.length() > 0;
                    if (!hasTitle) {
                        // An empty title shows the no-title string instead.
                        title = getString(R.string.track_has_no_title);
                    }
                    txtView.setText(title);
                }

                View extraView = trackInfoView.findViewById(R.id.artist_heading);
                View sepView = trackInfoView.findViewById(R.id.artist_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (extraView != null) {
                        extraView.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (extraView != null) {
                        extraView.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                extraView = trackInfoView.findViewById(R.id.album_heading);
                sepView = trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (extraView != null) {
                        extraView.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (extraView != null) {
                        extraView.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                extraView = trackInfoView.findViewById(R.id.year_heading);
                sepView = trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (extraView != null) {
                        extraView.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (extraView != null) {
                        extraView.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                extraView = trackInfoView.findViewById(R.id.shoutcast_heading);
                sepView = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (extraView != null) {
                        extraView.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (extraView != null) {
                        extraView.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                extraView = trackInfoView.findViewById(R.id.description_heading);
                sepView = trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (extraView != null) {
                        extraView.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the text has been laid
                            // out; scrolling straight away could be limited by the old content
                            // height.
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
                    if (extraView != null) {
                        extraView.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the actual lookup; with no pending item an error runnable
            // is posted instead.
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                // Live streams fetch remote statistics unless their URI equals lastBadHtml, in
                // which case the info is shown at once with the empty-metadata marker.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoLoadHandler loadHandler = new TrackInfoLoadHandler(this, item);
                        RemoteInfoTask fetchTask = new RemoteInfoTask(loadHandler);
                        loadTask = fetchTask;
                        fetchTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        loadTask = assetTask;
                        try {
                            // Asset paths get the playlist's folder as prefix when it is
                            // non-empty; e.g. folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String uri = item.uri;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(this.getAssets().openFd(uri));
                        } catch (IOException e) {
                            // A missing asset still shows the basic info through a posted
                            // runnable, after the lookup state has been cleared.
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read from their URI
                        // by a fetch task.
                        FetchTrackInfoTask streamTask = new FetchTrackInfoTask(callback);
                        loadTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Radio113803TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to the ringtone,
        // notification and alarm types. The sound is set only if the storage permission was
        // granted.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped whatever the outcome, so a later grant cannot reuse a
        // stale index.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable screen, the manager's status decides the action: EXPANDED
        // expands again, SAVED loads the saved file with a one-day max age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio113803_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the screen is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View s = trackInfoView.findViewById(R.id.scrollview);
            if (s != null) {
                trackInfoScrollY = s.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        Intent intent;
        IntentFilter intentFilter;

        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. The START intent carries player type 3, and
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start pairs with one stop.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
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
            intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once in case the service was already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio113803_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both binding flags so that the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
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

        // Cached views are cleared so they are looked up again after restart, and the spinner is
        // hidden because the manager broadcasts are no longer received.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int customColor) {
        // A background of -1 leaves the controls' background unchanged; the text and icon tint are
        // still reapplied with the custom colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(customColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean hasTelephony() {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }
        else {
            // No telephony service is treated as a phone.
            result = true;	//	assume phone
        }

        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and telephony for the ringtone type. Each failure shows its own toast.
        if (Radio113803.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // ringtone type; its result arrives through SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        boolean spinnerActive = false;
        // If the refresh item exists, its action view is expanded and progressActive becomes
        // false. If the menu is not built yet, progressActive records the request for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            spinnerActive = true;
        }
        progressActive = spinnerActive;
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    private void updateNowPlaying() {
        if (audioService != null) {
            // Only refreshes when the service plays this screen's playlist. The title is re-read
            // only if the cached title view was cleared, as playTrack and onStop do.
            if (isPlaybackActive()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTime("0:00");
                    }

                    // Starts the once-a-second updater while playing; it stops rescheduling itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are persisted in this private preferences file under
        // "PLAYLIST_MODE" and "REPEAT_MODE".
        return this.getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlaybackOrder currentPlaylistMode() {
        Playlist.PlaybackOrder mode = null;

        // The order is taken from this playlist, then from the service, and is otherwise
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            }
            else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            }
            else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void expandPlaylist() {
        Intent i = new Intent("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio113803_PlaylistManager.class);
        // Builds a playlist with the screen's name, id and modes but no tracks, and registers it
        // with the manager as the last loaded playlist before asking for an expand.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio113803/radio_playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlist = expander.build();

        Radio113803_PlaylistManager.setLastLoadedPlaylist(playlist);

        // The manager gets the four resource arrays and the file name, and is told to save the
        // result after expanding.
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113803_track_files);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113803_track_titles);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113803_track_descriptions);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113803_track_types);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113803_playlist.json");
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or the
        // screen stops.
        showRefreshSpinner();
    }

    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio113803));
        }
        else {
            RecyclerView.Adapter uncastAdapter = recyclerView.getAdapter();
            PlaylistAdapter adapter;
            if (uncastAdapter != null) {
                adapter = (PlaylistAdapter) uncastAdapter;
            }
            else {
                adapter = null;
            }
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Consumes a pending auto-play once a playlist and service both exist. The track index
        // from the intent wins over track 0, and both are dropped once handled.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so autoPlay is left as it is.
                return;
            }
            autoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by saveListState, or 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylist() {
        Intent i = new Intent("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.action.SAVE", null, this, Radio113803_PlaylistManager.class);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113803_playlist.json");
        // The manager saves the playlist registered as last loaded, so it is set before the SAVE
        // intent is sent.
        Radio113803_PlaylistManager.setLastLoadedPlaylist(playlist);
        this.startService(i);
    }

    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; it is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.action.LOAD", null, this, Radio113803_PlaylistManager.class);
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113803_playlist.json");
        // The max age in milliseconds travels with the LOAD request.
        i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(i);
    }

    private boolean canWriteSettings() {
        boolean result = false;

        // On API 23 and later, writing system settings needs a separate user grant; earlier
        // versions have no such check.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            // The new order is written into both this playlist and the service's playlist, which
            // may be different objects, and then persisted.
            playlist.playbackOrder = mode;
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        else {
            p = null;
        }
        if (p != null) {
            p.playbackOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service, this playlist and the preferences all get the new repeat mode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The request is stored before the dialog opens, because the answer comes back later
        // through onActivityResult with code 50.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String requestMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestMessage, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Yes, request permission
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings page for this app's package.
                        writeSettingsIntent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(writeSettingsIntent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No, don't request permission this time
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // No, don't request permission this time
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String requestMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(requestMessage).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setRingtoneWithPermission(int requestId, int trackIndex) {
        // The request id doubles as the runtime permission request code, so
        // onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type.
        permissionRequestCode = requestId;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                String requestMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(requestMessage, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Yes, request permission
                                ActivityCompat.requestPermissions(Radio113803.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No, don't request permission this time
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // No, don't request permission this time
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        }
        else {
            // With the storage permission already granted, the sound is set at once and the
            // pending request cleared.
            switch (requestId) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track where possible.
    private void setPlaylistMode(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; with an empty service the new
        // playlist is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Callers assign the new playlist to this.playlist before calling, so a match
                // means the service already holds it and only its player state is copied.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        // A service playing some other playlist is left untouched.
                        return;
                    }
                    // The current index carries over while its item still equals the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item, then by URI; e.g. a track moved from 3 to 5 selects 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinkingIfAny() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinkingIfAny() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            // Stopping the blink forces the label back to visible, since it may have stopped on an
            // invisible phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This class receives broadcast messages from the AudioService class.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays a different playlist, so another
            // screen's playback cannot change these controls.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // An unknown or missing state string makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and resets the seek bar and time to zero
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingIfAny();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinkingIfAny();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkingIfAny();
                        break;
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingIfAny();
                        // After a stop, the title is blanked unless it already shows the no-track
                        // text.
                        boolean blankTitle = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (blankTitle) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they show the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The reported position in milliseconds drives both the seek bar and the time
                    // text.
                    int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else {
                    int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string. A real text is blanked
                // while the service is stopped, unless the title already reads no-track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        boolean blankTitle = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (blankTitle) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String error = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * This class receives broadcast messages from the AudioCacheService class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This class receives broadcast messages from the SetRingtoneService class.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // neither broadcast triggers any action
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This class receives broadcast messages from the PlaylistManager class.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Playlist lastPlaylist;
            String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service has no playlist
                // or holds the one this screen had.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = currentPlaylistMode();
                lastPlaylist = Radio113803_PlaylistManager.getLastLoadedPlaylist();
                if (lastPlaylist != null) {
                    // The manager's playlist replaces this one with repeat reset to OFF while
                    // keeping the current playback order. It is then given to the service, shown
                    // and saved.
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    setPlaylistMode(playlist);
                    updateList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused playlist resumes the blinking time label after the reload.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinkingIfAny();
                    }
                }
            }
            else if ("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from its file is rebuilt by expanding.
                expandPlaylist();
            }
            else if ("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the result is not saved here, since the expand
                // request already asks the manager to save; the spinner is then hidden.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = currentPlaylistMode();
                lastPlaylist = Radio113803_PlaylistManager.getLastLoadedPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    setPlaylistMode(playlist);
                    updateList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has handling, which hides the spinner. An unknown
                    // status string makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    final class TrackCacheTask extends AsyncTask {
        Radio113803 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Runs off the UI thread through its activity field and reconciles cache entries for
            // every playlist row with the files on storage and with current playback. It stops
            // early when cancelled and returns whether anything changed.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String url;
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                AudioItem current;
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item counts only when the service plays this playlist; otherwise
                    // an empty item is used, and no row matches it.
                    current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean same = item.matches(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry whose file is missing, or cannot be checked
                                // because storage is unmounted or the file name is empty, loses
                                // its pin.
                                if (cacheItem.pinned) {
                                    boolean found = false;
                                    if (storageAvailable) {
                                        boolean keyOK = activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (keyOK) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (storageAvailable) {
                                        boolean keyOK = activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (keyOK) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while downloads are allowed, and only when they
                                // are cacheable and not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !same) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged and counts no change.
                            if (samePlaylist && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;	//	don't change anything
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run; playback states are left
                    // as they are.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean found = false;
                                    if (storageAvailable) {
                                        boolean keyOK = activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (keyOK) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (storageAvailable) {
                                        boolean keyOK = activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (keyOK) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only if the task finished without cancellation and changed at least
            // one entry.
            if (!isCancelled() && changed && activity.recyclerView != null) {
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
}
