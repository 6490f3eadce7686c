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

public class Radio113783 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the app-wide SharedPreferences file opened by getAppPreferences, where
     * setShuffleMode and setRepeatMode store PLAYLIST_MODE and REPEAT_MODE. Scroll position and
     * player state go to getPreferences instead, which is a separate file private to this
     * activity.
     */
    private static final String PREFS_NAME = "com.LorbeTix.MusicSince50.AudioActivity";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. LOADING is a progress
     * dialog shown while a metadata task runs; its callbacks remove it and then show SHOWING,
     * which displays the collected mTrackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO_SHOWING = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Refresh action captured in onCreateOptionsMenu. It is null before the menu exists or when
     * the refresh action was removed, and in that case startRefreshAnimation records the request
     * in mStartProgressWhenActionReady instead of animating.
     */
    private MenuItem mRefreshItem;
    /**
     * True when a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu replays it. Saved and restored with the instance state so an expansion
     * that is still running shows its animation again after recreation.
     */
    private boolean mStartProgressWhenActionReady;
    
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * The activity's playlist. It can be replaced by the service's own object in
     * onServiceConnected, or by the manager's object in PlaylistManagerReceiver, so the adapter,
     * the service and this field may all point at the same Playlist and a change to one is seen by
     * all.
     */
    private Playlist mPlaylist;

    /**
     * Stays -1 until onCreate resolves it through ColorHelper; share actions pass it to
     * ColorHelper.getAppName for the fallback text.
     */
    int mThemeIndex = -1;
    
    /**
     * True when the track types need the playlist manager to load or expand the playlist; it
     * drives the reload in onRestart and the save in onStop, and is kept across recreation.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean mNeedRefreshAction;

    private ImageButton mPlay;
    private ImageButton mPause;
    private ImageButton mStop;
    private TextView mTimeCurrent;


    // Permission management

    private int mPendingRequestCode = -1;
    /**
     * Together with mPendingRequestCode this remembers which sound action (1 ringtone, 2
     * notification, 3 alarm) and which track are waiting on a permission answer. -1 in both means
     * nothing is pending, and every accept, deny or cancel path resets both.
     */
    private int mPendingTrackIndex = -1;

    private int mPrimaryColor = 0xDFFFFFFF;
    private int mSecondaryColor = 0xDFFFFFFF;
    

    private static boolean sFirstLaunch = true;

    /**
     * Holds the HTML text reported by a stream metadata fetch that failed with code -3 or -1.
     * isDifferentFromLastHtml compares a track URI with it, and on a match the loading dialog
     * skips the network fetch. Saved in instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Service instance taken from the binder; kept after unbinding and only cleared in onDestroy,
     * which is why readers check it for null rather than checking mAudioServiceBound.
     */
    private AudioService mAudioService;
    private boolean mAudioServiceBound = false;
    /**
     * Set when a bindService call is made and cleared in onStop, so onStart does not bind a second
     * time while a connection is already on its way.
     */
    private boolean mBindAudioServiceRequested = false;
    private AudioServiceReceiver mAudioServiceReceiver;

    boolean mIsShowingTrackInfo; // TRUE if alert with track info is showing; FALSE otherwise
    private TextView mTrackTitle;
    private String mStatusText;
    private SeekBar mSeekBar;

    AudioItem mTrackInfoItem; // Contains the AudioItem for which we need track info
    int mTrackInfoScrollY; // Y position of the track info scroll view (saved with the instance state)
    private View mTrackInfo;
    /**
     * The track-info strings are filled by setTrackInfoFields or by the file-tag callback, read by
     * onPrepareDialog, and saved with the instance state so the dialog can be shown again after
     * recreation. A null or empty value hides that row.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    /**
     * Metadata task currently running for the loading dialog; cancelled when the dialog is
     * cancelled or in onDestroy, and set to null once its result has been handled.
     */
    TrackInfoTask mTrackInfoTask;
    
    private MetadataLoader mMetadataLoader;
    
    private AudioCacheService mAudioCacheService;
    /**
     * Many cache actions fall back to sending an intent with startService when this service is not
     * bound.
     */
    private boolean mAudioCacheServiceBound;

    private LocalBroadcastManager mBroadcastManager;
    
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and cleared in onStop so a background sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean mIsRetainingNonConfigurationInstance;
    private boolean mAutoPlayPending; // TRUE if auto play is waiting on audio service connection

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message updates the same toast instead of
     * creating another one.
     */
    private Toast toast = null;
    
    private int mToolbarColor;
    private boolean mRingtoneAllowed = false;
    private boolean mNotificationAllowed = false;
    private boolean mAlarmAllowed = false;
    private boolean mShareAllowed = true;
    private boolean mShowShareAction = true;
    /**
     * Visibility phase toggled on each BlinkTimer tick.
     */
    private boolean mTimeBlinkOn = false;

    /**
     * Created on the thread that builds the activity, so callbacks from background metadata tasks
     * post their dialog changes back to that thread through it.
     */
    private final Handler mHandler = new Handler();
    
    private int mLastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none; read only on a fresh
     * start and cleared as soon as it is used.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Connection callbacks for the audio service: they refresh the now-playing display, bring the
     * activity's and the service's playlists into line, and carry out any pending auto-play.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef; the code below checks the result for
            // null before using it, although the bound flag is set either way.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mAudioServiceBound = true;

            // updateNowPlaying does nothing unless the service is already playing this activity's
            // playlist.
            updateNowPlaying();
            
            if (mAudioService != null) { 
                // When the service is paused on this playlist, stopBlinkTimer starts the
                // BlinkTimer so the elapsed time flashes, matching what the Paused broadcast does.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState playerState = mAudioService.getState(); 
                    if (playerState == AudioService.PlaybackState.Paused)
                        stopBlinkTimer();
                }
            }
            
            // Check to see if the current playlist is the same one audio service is using

            if (mPlaylist != null && mAudioService != null) {
                // If the service holds a non-empty playlist that isSameAs ours, the activity and
                // the adapter switch to the service's object so they share its current index and
                // state. If it holds a different non-empty playlist nothing is changed. If it has
                // none, or an empty one, the activity's playlist is handed over.
                Playlist servicePlaylist = mAudioService.getPlaylist();
                // If the service already holds this playlist, use the service's copy;
                // otherwise hand the activity's playlist to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (mPlaylist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist
                        mPlaylist = servicePlaylist;
                        // playerType 3 with auto-play off is applied every time this activity
                        // gives the service a playlist or adopts one, the same value sent as the
                        // PLAYER_TYPE extra in this activity's intents.
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);

                        // Update the adapter's playlist reference
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } 
                else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                }

                // Auto play if needed
                boolean canAutoPlay = mAudioService.isStopped() || (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist()));
                // An explicit track from the launch intent wins over the generic pending auto-play
                // of track 0. Both flags are cleared whether or not playback started, so auto-play
                // is tried at most once per launch.
                if (mAutoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else if (mAutoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    mAutoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; mAudioService is left as it is.
            mAudioServiceBound = false;
        }
    };
    
    /**
     * After binding, the cache service is pointed at "audio_cache.dat" and then mergeAndDelete is
     * called with this activity's own "Radio113783_cache.dat" file.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mAudioCacheServiceBound = true;
            mAudioCacheService.selectFile("audio_cache.dat");
            mAudioCacheService.mergeAndDelete("Radio113783_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mAudioCacheServiceBound = false;
            // mMetadataLoader is dropped together with the cache connection.
            mMetadataLoader = null;
        }
    };
    
    /**
     * Blink step: each tick shows or hides the time text and flips the phase. Example: with
     * mTimeBlinkOn false the first tick hides the text and sets the flag to true, and the next
     * tick shows it again.
     */
    private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                mTimeCurrent.setVisibility(mTimeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                mTimeBlinkOn = !mTimeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second while playing. It reposts itself only while
     * isPlaying is true, so the loop ends by itself on pause or stop. A position of -1 means none
     * is known, and the time then reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mAudioService != null) {
                // The seek bar is preferred as the view used for posting; without it the time text
                // view carries the delay.
                if (mSeekBar != null) {
                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (mAudioService.isPlaying())
                        mSeekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int position = mAudioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (mAudioService.isPlaying())
                        mTimeCurrent.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only when the service and the playlist both exist and the service's playlist isSameAs
     * ours; it gates the receivers, the prev and next buttons and the play/pause toggle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs a runtime check only from API 23; on older releases it is granted at
     * install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23
                ? Settings.System.canWrite(this)
                : true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, as in
     * applySoundWithPermission, and the track comes from mPendingTrackIndex stored before the
     * request. An empty grantResults array, as after a cancelled request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes handled by the superclass.
        mPendingRequestCode = -1;
        mPendingTrackIndex = -1;
    }

    /**
     * Second permission gate for sound actions, reached after write-settings is confirmed. It
     * stores the pending action, then either shows a rationale dialog, asks for
     * WRITE_EXTERNAL_STORAGE directly, or applies the sound at once when the permission is already
     * held. The answer to a request comes back in onRequestPermissionsResult with the same request
     * code.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        mPendingRequestCode = requestCode;
        mPendingTrackIndex = trackIndex;

        boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button requests the permission using the stored code;
                // Cancel, any other button or the back key clear the pending action.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio113783.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                mPendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPendingRequestCode = -1;
                                        mPendingTrackIndex = -1;
                                        break;

                                    default:
                                        mPendingRequestCode = -1;
                                        mPendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mPendingRequestCode = -1;
                                mPendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else { // Permission is already granted
            // Codes outside 1 to 3 do nothing here but still clear the pending pair below.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            mPendingRequestCode = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Handles the return from the system write-settings screen. The result code is not looked at;
     * the permission is checked again with canWriteSettings, and on success the pending action
     * continues through the storage check. On refusal it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingTrackIndex != -1)
                    applySoundWithPermission(mPendingRequestCode, mPendingTrackIndex);
            }
            else {
                mPendingRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a track: it moves the playlist's current index, looks the item up through the
     * adapter, hands the playlist to the service and sends the service's play action with
     * TRACK_INDEX. Nothing is sent when the item or mAudioService is missing.
     */
    private void playTrack(int trackIndex) {
        // Start the selected track playing.
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            // Send a play request to the audio service
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.playerType = 3;
                mAudioService.setAutoPlay(false);
                // The intent uses the service's own action and class, so startService reaches the
                // same service that is bound, and the service keeps running after the activity
                // unbinds.
                Intent serviceIntent = new Intent(mAudioService.getPlayAction(),
                        null, this, mAudioService.getClass());
                serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Clearing the cached title view makes updateNowPlaying fetch the new now-playing
                // text, because it only sets the title while mTrackTitle is null.
                mTrackTitle = null;

                // Start the activity's bound service if necessary
                if (!mAudioServiceBound) {
                    mBindAudioServiceRequested = true;
                    bindService(serviceIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
                }
                else { // Service was already bound, so no need for onServiceConnected()
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    
    /**
     * Applies the correct primary and secondary colors to floating buttons.
     * 
     * @param baseColor -1 to derive primary and secondary colors from the activity theme, or a value
     * to use that value as the primary color
     */
    private void applyThemeColors(int baseColor) {
        // With -1 and no toolbar theme, mPrimaryColor keeps its earlier value, which is the
        // field's starting value on first use.
        if (baseColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme); 
            if (themeId != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                mPrimaryColor = baseColor;
            }
        }
        else
            mPrimaryColor = baseColor;

        // The secondary color falls back to the primary one and is replaced by the theme's accent
        // when a toolbar theme exists; the views below are all tinted with mPrimaryColor.
        mSecondaryColor = mPrimaryColor;
        
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme); 
        if (themeId != 0) {
            mSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), mPrimaryColor); 
        }

        ImageView imageView = (ImageView) findViewById(R.id.play); 
        if (imageView != null)
            imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.pause); 
        if (imageView != null)
            imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(mPrimaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(mPrimaryColor);
        
        imageView = (ImageView) findViewById(R.id.stop); 
        if (imageView != null)
            imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Maps a RingtoneManager type to its display label for error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }
    
    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and, for the ringtone type only, that the device has
     * telephony. Each failed check shows its own toast. On success the item, the playlist folder
     * and the type go to SetRingtoneService. Example: on a device without a phone,
     * TYPE_NOTIFICATION proceeds while TYPE_RINGTONE shows the "unable on Wi-Fi" message.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem item = mPlaylist.isValidIndex(position) ? mPlaylist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The view is looked up lazily and kept; a layout without time_current simply gets no text.
     */
    private void setTimeText(String text) {
        if (mTimeCurrent == null)
            mTimeCurrent = (TextView) findViewById(R.id.time_current);

        if (mTimeCurrent != null)
            mTimeCurrent.setText(text);
    }

    /**
     * mStatusText keeps the last text even when the view is missing; it is saved with the instance
     * state and compared with the no_track string by the broadcast receiver.
     */
    private void setTrackTitle(String text) {
        mStatusText = text;
        if (mTrackTitle == null)
            mTrackTitle = (TextView) findViewById(R.id.track_title);

        if (mTrackTitle != null)
            mTrackTitle.setText(text);
    }
    
    /**
     * Stops the BlinkTimer and forces the time text visible; called when the state becomes
     * Stopped, Preparing or Playing.
     */
    private void startBlinkTimer() {
        if (mBlinkTimer != null && mTimeCurrent != null) {
            mBlinkTimer.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the BlinkTimer so the time text flashes; called when the state becomes Paused.
     */
    private void stopBlinkTimer() {
        if (mBlinkTimer != null)
            mBlinkTimer.start();
    }

    /**
     * Sets the seek bar back to zero and the time to "0:00" after a stop.
     */
    private void resetProgress() {
        if (mSeekBar == null)
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar != null)
            mSeekBar.setProgress(0);

        setTimeText("0:00");
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and its item id is the track position; onContextItemSelected decodes both. A
     * null item still gets the sound and share entries under a generic header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                
                // Track info
                String itemLabel = getString(R.string.audio_context_menu_track_info);
                menu.add(6, position, Menu.NONE, itemLabel);
            } 
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (mRingtoneAllowed && hasTelephony()) {
                String itemLabel = getString(R.string.audio_context_menu_ringtone);
                menu.add(1, position, Menu.NONE, itemLabel);
            }

            if (mNotificationAllowed) {
                String itemLabel = getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, position, Menu.NONE, itemLabel);
            }

            if (mAlarmAllowed) {
                String itemLabel = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, position, Menu.NONE, itemLabel);
            }

            if (mShareAllowed) {
                String itemLabel = getString(R.string.audio_context_menu_share);
                menu.add(4, position, Menu.NONE, itemLabel);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there is
     * no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The item id carries the track position, so -1 is passed to the superclass. Every handled
     * group returns true, even when its guards stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        
        switch (item.getGroupId()) {
            case 1: // Set ringtone
                if (mRingtoneAllowed) {
                    // Sound actions pass through two gates: write-settings first, through the
                    // system screen when needed, and then the storage permission in
                    // applySoundWithPermission.
                    if (canWriteSettings())
                        applySoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;

            case 2: // Set notification sound
                if (mNotificationAllowed) {
                    if (canWriteSettings())
                        applySoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;

            case 3: // Set alarm sound
                if (mAlarmAllowed) {
                    if (canWriteSettings())
                        applySoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;

            case 4: // Share
                if (mShareAllowed) {
                    Intent shareIntent = null;
                    if (mPlaylist != null) {
                        AudioItem item2 = mPlaylist.getItem(position);
                        if (item2 != null) {
                            // describeItem wraps its text in the listening_to string; the length
                            // check below falls back to the app name when the result is empty.
                            String text = describeItem(item2);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ColorHelper.getAppName(this, mThemeIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6: // Track info

                if (mPlaylist != null) {
                    AudioItem item2 = mPlaylist.getItem(position);
                    if (item2 != null) {
                        // Stores the item and shows the loading dialog; onPrepareDialog then
                        // starts the matching metadata task for mTrackInfoItem.
                        mTrackInfoItem = item2;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }

                break;

            // Downloads a non-live, downloadable item and asks the cache to start playback
            // afterwards. The play intent carries the track, player type 3, playlist id, manager
            // prefix, title and a PendingIntent that reloads the saved playlist file.
            case 11: // Play when cached
                if (mPlaylist != null) {
                    AudioItem item2 = mPlaylist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next();
                        // PendingIntents with the same code and an equal intent are treated as the
                        // same one, so fresh codes keep this download's extras from being replaced
                        // by another's.
                        int eventId = RequestCodes.next();

                        Playlist playlist = mPlaylist;
                        String title = item2.title;

                        Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", playlist.id);
                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113783_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);

                        Intent reloadIntent = Radio113783_PlaylistManager.createLoadIntent(this,
                                "Radio113783_playlist.json");
                        PendingIntent reload = PendingIntent.getService(this,
                                                                        RequestCodes.next(), reloadIntent, 0);
                        serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", reload);

                        PendingIntent playIntent = PendingIntent.getService(this, eventId, serviceIntent, 0);

                        if (playIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadItem(item2.uri, false, true, playIntent);
                            }
                            else {
                                serviceIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Plain download with AUTOPLAY false, skipping live streams and items that are not
            // downloadable.
            case 12: // Download
                if (mPlaylist != null) {
                    AudioItem item2 = mPlaylist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        Intent serviceIntent;
                        if (mAudioCacheService == null) {
                            serviceIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            mAudioCacheService.download(item2.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem item2 = mPlaylist.getItem(position);
                    if (item2 != null)
                        mAudioCacheService.cancelDownload(item2.uri);
                }
                break;

            case 14: // Play when streaming
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause and stop act only when the pressed row is the service's current track on this
            // same playlist.
            case 16: // Pause
                if (mAudioService != null && mPlaylist != null) {
                    boolean isCurrentPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                    boolean isThisTrack = isCurrentPlaylist && mPlaylist.isCurrentIndex(position);
                    if (isThisTrack) {
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(mAudioService.getPauseAction(),
                                null, this, mAudioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17: // Stop
                if (mAudioService != null && mPlaylist != null) {
                    boolean isCurrentPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                    boolean isThisTrack = isCurrentPlaylist && mPlaylist.isCurrentIndex(position);
                    if (isThisTrack) {
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(mAudioService.getStopAction(),
                                null, this, mAudioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // For the current track the service seeks to 0; in both branches the cache size of the
            // item is set to 0 when the cache service is bound, and the list is redrawn only when
            // something changed.
            case 18: // Delete cache file
                if (mAudioService != null && mPlaylist != null) {
                    boolean needUpdate = false;

                    boolean isCurrentPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                    boolean isThisTrack = isCurrentPlaylist && mPlaylist.isCurrentIndex(position);
                    if (isThisTrack) {
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        mAudioService.seekTo(0);
                        if (mAudioCacheService != null)
                            mAudioCacheService.setItemSize(mPlaylist.getUri(position), 0);
                        needUpdate = true;
                    }
                    else if (mAudioCacheService != null) {
                        mAudioCacheService.setItemSize(mPlaylist.getUri(position), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached item, directly when the cache service is bound and by a DELETE
            // intent otherwise.
            case 19: // Delete
                if (mPlaylist != null) {
                    AudioItem item2 = mPlaylist.getItem(position);
                    if (item2 != null) {
                        Intent serviceIntent;
                        if (mAudioCacheService == null) {
                            serviceIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item2.uri);
                            startService(serviceIntent);
                        }
                        else
                            mAudioCacheService.deleteItem(item2.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds share text. Example: title "Song", album "A", artist "B", no year gives "Song (A,
     * B)"; a remote item then adds a space and its URI. Without a title the URI alone is used. The
     * result is always wrapped in the listening_to string, and a null item gives that string with
     * empty text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasHeading = hasAlbum || hasArtist || hasYear;
                
                text = title;
                if (hasHeading) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear)
                                text += ", " + year;
                        }
                        else if (hasYear)
                            text += year;
                    }
                    
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                    text += item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Playback order is taken from the playlist, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaybackOrder getPlaybackMode() {
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (mPlaylist != null)
                mode = mPlaylist.playbackOrder;
            else if (mAudioService != null)
                mode = mAudioService.getPlaybackOrder();
            else
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Always OFF, so playlists taken in by PlaylistManagerReceiver get repeat OFF, and the repeat
     * indicator click always moves to ONE_TRACK.
     */
    private static Playlist.RepeatMode getRepeatModeForReceiver() {
        return Playlist.RepeatMode.OFF;
    }
    
    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        // Scroll back to the saved list position
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (mLayoutManager != null)
                mLayoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playerState name and current track; commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (mLayoutManager != null) {
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save the playlist player's state
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());

                        int trackIndex = mPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. A pending auto-play runs here when the service is already connected, so
     * a playlist that arrives after onServiceConnected still starts playing.
     */
    private void refreshAdapter() {
        if (mRecyclerView == null)
            return;

        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist,
                    R.layout.audio_list_row_radio113783));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }

        restoreScrollPosition();

        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean equalPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another
                // playlist", the same rule as canAutoPlay in onServiceConnected.
                boolean servicePaused = mAudioService.isStopped() || mAudioService.isPaused() && !equalPlaylist;
                if (servicePaused)
                    playTrack(mAutoPlayTrack);

                mAutoPlayTrack = -1;
                mAutoPlayPending = false;
            }
            else if (mAutoPlayPending) {
                boolean equalPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                boolean servicePaused = mAudioService.isStopped() || mAudioService.isPaused() && !equalPlaylist;
                if (servicePaused)
                    playTrack(0);

                mAutoPlayPending = false;
            }
        }
    }

    /**
     * Routes control-bar taps. Play sends the playlist's current index, or 0 with no playlist.
     * Prev and next go to the service only when it plays this playlist; otherwise they move the
     * playlist's index locally and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            Intent serviceIntent;
            
            if (viewId == R.id.play) {
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    serviceIntent = new Intent(mAudioService.getPlayAction(), 
                            null, this, mAudioService.getClass());
                    serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (mAudioService != null) {
                    serviceIntent = new Intent(mAudioService.getPauseAction(), 
                            null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
            } 
            else if (viewId == R.id.stop) {
                if (mAudioService != null) {
                    serviceIntent = new Intent(mAudioService.getStopAction(), 
                            null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(mAudioService.getPreviousAction(), 
                            null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(mAudioService.getNextAction(), 
                            null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                if (getPlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from
                // getRepeatModeForReceiver, which returns OFF.
                Playlist.RepeatMode repeatMode = getRepeatModeForReceiver();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing; the one Toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Writes the order into both the activity's and the service's playlists, which may be the same
     * object, then stores its name under PLAYLIST_MODE. Menu callers pass null text so no toast
     * appears.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toastText) {
        if (mPlaylist != null)
            mPlaylist.playbackOrder = mode;

        Playlist servicePlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = mode;

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Updates the service, the activity playlist and the stored REPEAT_MODE value; null text shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (mAudioService != null)
            mAudioService.setRepeatMode(mode);

        if (mPlaylist != null)
            mPlaylist.repeatMode = mode;

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the ids that onCreate looks up: the music_controls stub,
        // recycler and contentAdLayout.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns handled, or lets the superclass try. The shuffle items set handled to false, so the
     * superclass also sees them; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position before rebuilding so refreshAdapter can
                // restore it afterwards.
                saveScrollPosition();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            case R.id.stop:
                if (mAudioService != null) {
                    Intent serviceIntent = new Intent(mAudioService.getStopAction(), 
                            null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.share: {
                String text = "";
                
                // While the service is active, the share text comes from its now-playing text,
                // skipping the no_track placeholder, and a remote item's URI is added. Otherwise
                // the playlist's current item is described when an index is set, and the app name
                // is the last fallback.
                if (mAudioService != null && mAudioService.isActive()) {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = mAudioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
                    text = describeItem(mPlaylist.getCurrentItem());

                if (text.length() == 0)
                    text = getString(R.string.listening_to, ColorHelper.getAppName(this, mThemeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and player state are saved on every pause, so the next
        // restoreScrollPosition sees the latest row.
        saveScrollPosition();
        
        mIsRetainingNonConfigurationInstance = false;
    }
    
    /**
     * Runs on every showDialog. For SHOWING it fills each row and hides its heading, line and text
     * when the value is empty. For LOADING it starts the metadata task that fits the item:
     * RemoteInfoTask for live streams, AssetInfoTask for bundled assets and FetchTrackInfoTask for
     * other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO_SHOWING) {
            if (mIsShowingTrackInfo) {
                if (mTrackInfo != null) {
                    
                    TextView textView = (TextView) mTrackInfo.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
                            textView.setText(mTrackInfoTitle);
                        else
                            textView.setText(R.string.track_has_no_title);
                    }
                    
                    View heading = mTrackInfo.findViewById(R.id.artist_heading);
                    View line = mTrackInfo.findViewById(R.id.artist_line);
                    textView = (TextView) mTrackInfo.findViewById(R.id.artist_text);
                    
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(mTrackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    heading = mTrackInfo.findViewById(R.id.album_heading);
                    line = mTrackInfo.findViewById(R.id.album_line);
                    textView = (TextView) mTrackInfo.findViewById(R.id.album_text);

                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(mTrackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    heading = mTrackInfo.findViewById(R.id.year_heading);
                    line = mTrackInfo.findViewById(R.id.year_line);
                    textView = (TextView) mTrackInfo.findViewById(R.id.year_text);

                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(mTrackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    heading = mTrackInfo.findViewById(R.id.shoutcast_heading);
                    line = mTrackInfo.findViewById(R.id.shoutcast_line);
                    textView = (TextView) mTrackInfo.findViewById(R.id.shoutcast_text);

                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(mTrackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    heading = mTrackInfo.findViewById(R.id.description_heading);
                    line = mTrackInfo.findViewById(R.id.description_line);
                    textView = (TextView) mTrackInfo.findViewById(R.id.description_text);

                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(mTrackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Adjust the scroll view position to its original value
                            final ScrollView scrollView =
                                    (ScrollView) mTrackInfo.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_LOADING) {
            final AudioItem trackItem = mTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // When the URI equals the stored bad HTML (or is null), no fetch is made and
                    // StreamMetadata.empty() is shown, which setTrackInfoFields treats like no
                    // metadata.
                    if (isDifferentFromLastHtml(trackItem.uri)) {
                        mTrackInfoItem = trackItem;
                        
                        RemoteInfoTask.LoadCallback onMetadataReady = new RemoteInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(StreamMetadata info) {
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Codes -3 and -1 mean a parsing error occurred
                                if (errorCode == -3 || errorCode == -1)
                                    lastBadHtml = html;
                                showTrackInfo(trackItem, null);
                            }
                        };
                        
                        RemoteInfoTask fetchTask = new RemoteInfoTask(onMetadataReady);
                        mTrackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { trackItem.uri });
                    }
                    else
                        showTrackInfo(trackItem, StreamMetadata.empty());
                }
                else {
                    mTrackInfoItem = trackItem;
                    
                    // Callback for file tags. It clears the task and item first so
                    // onSaveInstanceState no longer records a pending fetch, swaps the loading
                    // dialog for the info dialog, fills the base fields, and then overlays artist,
                    // album and year from the tags.
                    TrackInfoCallback onMetadataReady = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                            setTrackInfoFields(trackItem, null);
                            // A null result leaves artist, album and year blank.
                            if (tags != null) {
                                mTrackInfoArtist = tags.artist;
                                mTrackInfoAlbum = tags.album;
                                mTrackInfoYear = tags.year;
                            }
                            mTrackInfoScrollY = 0;
                            mIsShowingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO_SHOWING);
                        }
                    };
                    
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(onMetadataReady);
                        mTrackInfoTask = assetTask;
                        try {
                            String filename = trackItem.uri;
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();

                            mTrackInfoTask = null;
                            mTrackInfoItem = null;

                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                                        setTrackInfoFields(trackItem, null);
                                        mTrackInfoScrollY = 0;
                                        mIsShowingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_SHOWING);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FetchTrackInfoTask streamTask = new FetchTrackInfoTask(onMetadataReady);
                        mTrackInfoTask = streamTask;
                        streamTask.execute(new String[] { trackItem.uri });
                    }
                }
            }
            else {
                // No item to query, for example after recreation without a pending fetch, so the
                // loading dialog is removed in a post after this prepare call returns.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Used by the stream metadata callbacks. Task and item are cleared at once, and the dialog
     * swap is posted through mHandler so it runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem queryItem, final StreamMetadata info) {
        mTrackInfoTask = null;
        mTrackInfoItem = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    setTrackInfoFields(queryItem, info);
                    mTrackInfoScrollY = 0; 
                    mIsShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_SHOWING);
                    isDifferentFromLastHtml(queryItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setTrackInfoFields(AudioItem item, StreamMetadata info) {
        // StreamMetadata.empty() is compared by reference and treated like null. With info, the
        // current song is appended to the title after a blank line: item title "Station" and song
        // "Tune" give "Station", newline, newline, "Tune". Artist, album and year are blanked in
        // both branches, so those dialog rows always stay hidden.
        if (info != null && info != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            mTrackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            mTrackInfoArtist = "";
            mTrackInfoAlbum = "";
            mTrackInfoYear = "";
            // A non-zero status gives the online label, zero the offline one. The block has five
            // lines joined by the line separator: status, current and unique listeners, peak,
            // maximum and bitrate.
            int id = info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            mTrackInfoShoutcast = getString(id);
            mTrackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            mTrackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
            mTrackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
            mTrackInfoShoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
            mTrackInfoDescription = item.description;
        }
        else {
            mTrackInfoTitle = item.title;
            mTrackInfoArtist = "";
            mTrackInfoAlbum = "";
            mTrackInfoYear = "";
            mTrackInfoShoutcast = "";
            mTrackInfoDescription = item.description;
        }
    }

    /**
     * The same handler serves both buttons and switches on the button code; the back key goes to
     * the separate cancel handler.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener handler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the cache service for the local path of the given key and checks that the file exists;
     * false when the service is not bound or the key is null or empty.
     */
    private boolean isFileAvailable(String uri) {
        boolean available = false;

        if (mAudioCacheService != null && uri != null && uri.length() > 0) {

            String path = mAudioCacheService.getItemPath(uri);
            File file = new File(path);
            available = file.exists();
        }

        return available;
    }

    /**
     * A null value returns false, which makes the loading dialog skip the fetch.
     */
    private boolean isDifferentFromLastHtml(String html) {
        if (html != null)
            return ! html.equals(lastBadHtml);

        return false;
    }

    /**
     * First permission gate for sound actions. OK opens the system write-settings page for this
     * package, and the answer arrives in onActivityResult; any other choice or cancel clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        mPendingRequestCode = requestCode;
        mPendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                mPendingRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;

                            default:
                                mPendingRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                });
    }


    /**
     * For expandable playlists, re-reads the manager's status when returning: EXPANDED expands
     * again and SAVED reloads with a max age of 86400000; any other status does nothing. The ad is
     * refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable) {
            AdManager.refresh();
            
            PlaylistStatus playlistStatus = Radio113783_PlaylistManager.readStatus(this);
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
        mIsRetainingNonConfigurationInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the item of a fetch still in progress, so onCreate knows about it and skips the
     * automatic refresh, along with the dialog fields and the dialog's current scroll offset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the track info task is running, save the item so it can be
        // restarted when the new activity is created
        if (mTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", mIsShowingTrackInfo);
        if (mIsShowingTrackInfo && mTrackInfo != null) {
            View scrollView = mTrackInfo.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);

        outState.putString("StatusText", mStatusText);
    }

    /**
     * Binds with the START action and PLAYER_TYPE 3 unless a bind is already done or on its way,
     * then registers each receiver once; each one is nulled in onStop so the next onStart
     * registers it again. mBroadcastManager comes from onCreate, which runs first.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!mAudioServiceBound && !mBindAudioServiceRequested) {
            mBindAudioServiceRequested = true;
            Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
        }

        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                mBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                mBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Covers the case where the service is already bound and onServiceConnected will not run
        // again.
        updateNowPlaying();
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
     * Saves the playlist unless the manager is busy saving or expanding, cancels the cache sync,
     * unbinds, unregisters all three receivers, and drops cached views so they are looked up again
     * later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable && !Radio113783_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (mAudioServiceBound) {
            unbindService(mAudioConnection);
            mAudioServiceBound = false;
            mBindAudioServiceRequested = false;
        }
        
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            mBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        mTrackTitle = null;
        mSeekBar = null;

        // Make sure the refresh icon animation is stopped
        stopRefreshAnimation();
    }

    /**
     * An rgb of -1 leaves the control bar background unchanged; the title text color goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            mToolbarColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mToolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startLater = false;
        // The refresh menu item may not exist yet; start the animation once it does
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
        }
        else {
            startLater = true;
        }

        mStartProgressWhenActionReady = startLater;
    }

    private void stopRefreshAnimation() {
        if (mRefreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);

        mStartProgressWhenActionReady = false;
    }

    /**
     * Order matters: the broadcast manager is created first because onStart uses it, the control
     * bar is inflated before its buttons are looked up, and saved state is restored before
     * deciding whether to start a playlist load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113783_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates to nothing is hidden.
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (mPlay == null)
            mPlay = (ImageButton) findViewById(R.id.play);
        if (mPlay != null)
            mPlay.setOnClickListener(this);

        if (mPause == null)
            mPause = (ImageButton) findViewById(R.id.pause);
        if (mPause != null)
            mPause.setOnClickListener(this);

        if (mStop == null)
            mStop = (ImageButton) findViewById(R.id.stop);
        if (mStop != null)
            mStop.setOnClickListener(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);


        if (mThemeIndex == -1)
            mThemeIndex = ColorHelper.getThemeIndex(this);

        boolean haveTrackInfo = false;

        // If this is a restart, restore needed state
        if (savedInstanceState != null) {
            mIsShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            mTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mTrackInfoItem != null) {
                haveTrackInfo = true;
            }
            
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null)
                setTrackTitle(mStatusText);

            mStartProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The launch extra is read only on a fresh start, so recreation does not replay an
            // auto-play.
            if (savedInstanceState == null) mAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Generic auto-play of track 0 is armed only on a fresh start that did not come from the
        // notification.
        if (savedInstanceState == null && !fromNotification)
            mAutoPlayPending = true;

        // If the manager is already loading or expanding, for example after recreation, nothing
        // new is started and the result arrives through PlaylistManagerReceiver; only a fresh
        // start recomputes the flags, and a running expansion resumes its animation.
        if (!Radio113783_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio113783_track_types,
                    R.array.Radio113783_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction =  true;
                // Automatic refresh is off while the track-info dialog is shown or a fetch is
                // pending, in which case the max age passed is 0.
                boolean autoRefresh = !mIsShowingTrackInfo && !haveTrackInfo;
                loadPlaylist(autoRefresh ? 86400000L : 0);
            }
            else {
                // Non-expandable playlists are built directly from the four resource arrays, with
                // the class name as id. On a fresh instance neither mPlaylist nor mAudioService is
                // set yet, so getPlaybackMode yields SEQUENTIAL here.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio113783/radio_playlist_10";
                expander = expander.addTracks(this, R.array.Radio113783_track_files,
                        R.array.Radio113783_track_titles, R.array.Radio113783_track_descriptions,
                        R.array.Radio113783_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                
                mPlaylist = expander.build();

                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null)
                mPlaylistIsExpandable = mNeedRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio113783_track_types, R.array.Radio113783_track_files);
            
            if (Radio113783_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            mLastRotation = display.getRotation();

        applyThemeColors(-1);
    }
    
    /**
     * LOADING creates a progress dialog whose cancel stops the task and forgets the item. SHOWING
     * inflates the info layout into mTrackInfo and leaves the field values to onPrepareDialog; OK
     * or cancel clears mIsShowingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog pd = null;
        
        switch (id) {
            case DIALOG_TRACK_INFO_LOADING:
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                dialog = pd;
                break;

            case DIALOG_TRACK_INFO_SHOWING:
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfo = (View) inflater.inflate(R.layout.audio_track_info, null);
                
                // Don't set field values here -- see the prepare version of this method
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(mTrackInfo)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mIsShowingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mIsShowingTrackInfo = false;
                                }
                            })
                            .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    /**
     * Shows share as a toolbar action when mShowShareAction is set and removes it otherwise.
     * Refresh stays only with mNeedRefreshAction, and a deferred refresh animation is replayed
     * once mRefreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (mShowShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady)
                startRefreshAnimation();
        }
        else {
            mRefreshItem = null;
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
     * Cancels any running metadata task and drops the service reference before the superclass
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mTrackInfoItem = null;

        mAudioService = null;

        super.onDestroy();
    }

    /**
     * The minAge value is sent as the MAX_AGE_MILLISECS extra; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long minAge) {
        Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.action.LOAD",
                null, this, Radio113783_PlaylistManager.class);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113783_playlist.json");
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(serviceIntent);
    }

    /**
     * Hands the manager an empty template playlist through the static setCurrentPlaylist, then
     * sends the resource array ids with SAVE_AFTER_EXPANDING set. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio113783_PlaylistManager.class);
        Playlist.PlaylistBuilder expander =
                new Playlist.PlaylistBuilder(this);
        expander.name = "Radio113783/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        
        Radio113783_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113783_track_files);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113783_track_titles);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113783_track_descriptions);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113783_track_types);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113783_playlist.json");
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }
    
    /**
     * The playlist is passed to the manager through the static setCurrentPlaylist before the SAVE
     * intent is sent.
     */
    private void savePlaylistState() {
        Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.action.SAVE",
                null, this, Radio113783_PlaylistManager.class);
        serviceIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113783_playlist.json");
        Radio113783_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(serviceIntent);
    }
    
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }
 
    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. The STATE
     * extra must be the exact name of a PlaybackState constant, because valueOf throws on anything
     * else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts while the service plays this activity's playlist
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (!isPlaying)
                return;

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinkTimer();

                        // The title is blanked on stop unless it is already null or the no_track
                        // placeholder.
                        if (mStatusText == null || mStatusText.equals(getString(R.string.no_track)))
                            ;
                        else
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (mAudioService != null)
                            setTrackTitle(mAudioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlinkTimer();

                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);
                        startBlinkTimer();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinkTimer();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after each state change so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int newPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                }
                else {
                    int newPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped and
                // the title shows something else, the title is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (mAudioService != null &&
                        mAudioService.getState() == AudioService.PlaybackState.Stopped &&
                        mStatusText != null && ! mStatusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when asked for and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean active = showPause && isPlayingCurrentPlaylist();

        if (mPlay == null)
            mPlay = (ImageButton) findViewById(R.id.play);
        if (mPlay != null) {
            if (active)
                mPlay.setVisibility(View.GONE);
            else
                mPlay.setVisibility(View.VISIBLE);
        }

        if (mPause == null)
            mPause = (ImageButton) findViewById(R.id.pause);
        if (mPause != null) {
            if (active)
                mPause.setVisibility(View.VISIBLE);
            else
                mPause.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early unless the service plays this playlist. The title is fetched only when
     * mTrackTitle is null, and while playing the once-per-second progress loop is started.
     */
    private void updateNowPlaying() {
        // Set titles, times, progress indication based on current track

        if (mAudioService == null)
            return;
        
        if (! isPlayingCurrentPlaylist())
            return;
        
        boolean isPlaying = mAudioService.isActive();
        if (isPlaying) {
            if (mTrackTitle == null)
                setTrackTitle(mAudioService.getNowPlayingText());
            
            int position = mAudioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (mAudioService.isPlaying() && mTimeCurrent != null)
                mTimeCurrent.postDelayed(progressUpdater, 1000);
        } 
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(mAudioService.isPlaying());
    }


    /**
     * Syncs the cache states of this activity's playlist items with the
     * audio cache service and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it off the main thread.
         */
        Radio113783 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateRequired = false;

            // For each playlist item known to the cache: pinned items whose file is gone or whose
            // storage is missing get setItemFlag false; unpinned DOWNLOADED items get setItemFlag
            // true when the file exists, or status NONE otherwise; QUEUED items are queued again
            // when downloads are allowed; PLAYING or STREAMING items that are not the current
            // track become STOPPED.
            if (radio.mPlaylist != null && radio.mAudioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (radio.mAudioService != null) {
                    boolean isCurrentPlaylist = radio.mPlaylist.isSameAs(radio.mAudioService.getPlaylist());
                    AudioItem currentPlaying = isCurrentPlaylist
                            ? radio.mAudioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = radio.mPlaylist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem audioItem = radio.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(currentPlaying);

                            if (radio.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheInfo = radio.mAudioCacheService.getItem(uri);

                                if (cacheInfo.pinned) {
                                    if (! storageAvailable || ! radio.isFileAvailable(cacheInfo.fileName)) {
                                        radio.mAudioCacheService.setItemFlag(uri, false);
                                        updateRequired = true;
                                    }
                                }
                                else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && radio.isFileAvailable(cacheInfo.fileName))
                                        radio.mAudioCacheService.setItemFlag(uri, true);
                                    else
                                        radio.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    updateRequired = true;
                                }

                                CacheItem.CacheState itemStatus = cacheInfo.state;
                                if (downloadAllowed && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                        // Add the item to the download queue
                                        radio.mAudioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                                        itemStatus == CacheItem.CacheState.STREAMING)
                                        && (! isCurrentPlaylist || ! isPlayingItem)) {
                                    radio.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateRequired = true;
                                }
                            }

                            // The current item's cache status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (radio.mAudioService.isPlaying()) {
                                    if (radio.mAudioService.isStreaming())
                                        radio.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    updateRequired = true;
                                }
                                else if (radio.mAudioService.isPaused()) {
                                    radio.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateRequired = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; items needing no change
                    // are skipped with continue so updateRequired stays false for them.
                    int trackCount = radio.mPlaylist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem audioItem = radio.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheInfo = radio.mAudioCacheService.getItem(uri);
                                if (cacheInfo.pinned) {
                                    if (storageAvailable && radio.isFileAvailable(cacheInfo.fileName))
                                        continue;
                                    radio.mAudioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && radio.isFileAvailable(cacheInfo.fileName))
                                        radio.mAudioCacheService.setItemFlag(uri, true);
                                    else
                                        radio.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateRequired = true;
                            }
                        }
                    }
                }
            }
            else if (radio.mPlaylist != null) {
                AudioCacheService cacheService = radio.mAudioCacheService;
            }

            return updateRequired;
        }

        /**
         * Redraws the list only when not cancelled and at least one item changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (! isCancelled() && result && radio.mRecyclerView != null) {
                RecyclerView.Adapter adapter = radio.mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    

    /**
     * LOADED and EXPANDED both take the manager's playlist, force repeat OFF and keep the current
     * playback order, merge service state in applyPlaylist and redraw; LOADED also saves it back,
     * while EXPANDED stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced: true when the service has no playlist or
                // holds one isSameAs the old activity playlist, so the new one should be pushed to
                // it.
                boolean equalToAudioPlaylist = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));

                Playlist.RepeatMode repeat = getRepeatModeForReceiver();
                // Read before the swap, so the new playlist inherits the old playlist's shuffle
                // order.
                Playlist.PlaybackOrder shuffle = getPlaybackMode();

                Playlist playlist = Radio113783_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Make sure the modes on the new playlist match the activity's playlist
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeat;
                    mPlaylist.playbackOrder = shuffle;
                    
                    applyPlaylist(mPlaylist);
                    refreshAdapter();
                    savePlaylistState();

                    if (equalToAudioPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }

                    updateNowPlaying();

                    
                    if (mAudioService != null) { 
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState playerState = mAudioService.getState(); 
                            if (playerState == AudioService.PlaybackState.Paused)
                                stopBlinkTimer();
                        }
                    }
                }
            }
            else if ("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean equalToAudioPlaylist = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));
                
                Playlist.RepeatMode repeat = getRepeatModeForReceiver();
                Playlist.PlaybackOrder shuffle = getPlaybackMode();

                Playlist playlist = Radio113783_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Make sure the modes on the new playlist match the activity's playlist
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeat;
                    mPlaylist.playbackOrder = shuffle;

                    applyPlaylist(mPlaylist);
                    refreshAdapter();

                    if (equalToAudioPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the display, by stopping the refresh animation.
                String status = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Called after mPlaylist is set to the incoming playlist. When the service's playlist does not
     * match it but isSameAs it, the service's current track is carried over: its own index when
     * the item there equals the playing item, otherwise the playing item is found in the new list
     * by equality and then by URI. Example: service index 4, playing item found at 6 in the new
     * list, so the new current index becomes 6.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // If the service plays another copy of the incoming playlist, keep its current track
        if (mAudioService != null && newPlaylist != null) {
            Playlist activityPlaylist = mAudioService.getPlaylist();
            if (activityPlaylist != null) {
                Playlist.prepare();
                if (! activityPlaylist.matches(mPlaylist)) {
                    // A different playlist is playing, so the return leaves the service untouched.
                    if (! activityPlaylist.isSameAs(newPlaylist)) {
                        // Playlist to load is not the same playlist as what's playing
                        return;
                    }

                    // Set the new playlist's current track to the current playback track
                    int currentTrack = activityPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || ! AudioItem.areSame(activityPlaylist.getItem(currentTrack), mAudioService.getCurrentItem())) { 
                        AudioItem currentItem = mAudioService.getCurrentItem(); // Use the audio service's playback item
                        if (currentItem != null) {
                            // Find the index of the new item
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                            currentTrack = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                
                // Carry over the service's playback state
                newPlaylist.playerState = mAudioService.getState();
            }
            
            // The service takes the new playlist whenever it had none or the early return did not
            // happen.
            mAudioService.setPlaylist(newPlaylist);
            mAudioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics is the activity's toolbar title string.
        return getString(R.string.Radio113783_activity_title);
    }

}
