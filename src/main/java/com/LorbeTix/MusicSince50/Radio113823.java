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
import android.content.res.AssetManager;
import android.graphics.Color;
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
 * The activity implements the adapter's item-click and context-menu listener interfaces as well as
 * View.OnClickListener, so the playlist rows and the playback buttons all call back into this one
 * object through onItemClick, onCreateItemContextMenu and onClick.
 */
public class Radio113823 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //
    //	Constants
    //
    private static final String LISTINDEX = "listIndex";
    /**
     * Preference keys written by saveListState next to the first-visible-row key: the playlist's
     * player state is stored by enum name and its current track as an int, both only when a
     * playlist exists at save time.
     */
    private static final String PLAYERSTATE = "playerState";
    private static final String CURRENTTRACK = "currentTrack";

    //
    //	Package-accessible class members
    //
    int stationId = -1;

    //
    //	Fields
    //
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be navigated to, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour other than -1 received in onToolbarSwatchReady; it is also painted onto
     * the controls panel background when that panel is found.
     */
    private int toolbarSwatchColor;
    /**
     * Kind of the pending ringtone request: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
     * The same number is used as the runtime-permission request code, so
     * onRequestPermissionsResult can tell which kind was asked for and translate it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position the pending request applies to. It survives the rationale dialog, the
     * permission prompt and the round-trip to the system settings screen, and is reset to -1 once
     * the request is handled, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Mirror of the text last passed to setTrackTitle. It is kept even when no title view exists,
     * so it can be saved in onSaveInstanceState, restored in onCreate, and compared with the
     * no_track message by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Created lazily by showToast and then reused, so each new message is set on the same Toast
     * object rather than building a new one per call.
     */
    private Toast toast = null;
    /**
     * Filled in by playerConnection.onServiceConnected and cleared in onDestroy; nearly every
     * method checks it for null because clicks, menus and broadcasts can arrive before binding
     * completes.
     */
    private AudioService audioService;
    /**
     * Color.WHITE is 0xFFFFFFFF, so XOR with 0x20000000 flips one bit of the alpha byte only: 0xFF
     * becomes 0xDF, giving a slightly translucent white until applyThemeColor replaces it.
     */
    private int themeColor = Color.WHITE ^ 0x20000000;
    /**
     * Starts at the same translucent white; applyThemeColor sets it to themeColor and then, when a
     * toolbar theme exists, to the accent derived from that theme.
     */
    private int themeAccentColor = Color.WHITE ^ 0x20000000;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect; onStop
     * only unbinds when it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and before the connection arrives, so onStart does not
     * bind a second time; onStop clears it only on the path where the service was bound.
     */
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null, so the null checks keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart needs it; all three receivers are registered with it,
     * so they only receive broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled by cacheConnection. When it is null, cache actions in onContextItemSelected fall back
     * to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop; while running, its loop checks isCancelled between tracks.
     */
    private CacheSyncTask cacheTask;
    /**
     * Flags that decide which context-menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected honours; of the four, only sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
     * the share item is removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Toggled by each blinker tick so the time text alternates between visible and invisible; it
     * starts false, so the first tick hides the text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; metadata callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as read in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;

    //
    //	Fields describing track info dialog
    //
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog reapplies it after the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. showTrackInfo fills these for streams and the local-track
     * callback for files; all are saved across recreation, and an empty or null field hides its
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved under
     * GettingTrackInfo so a recreated activity can resume the lookup, and cleared when results
     * arrive or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK button and cancel
     * listener clear it, and onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Background lookup in progress, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the stream whose last metadata request failed with status -3 or -1; a later request
     * for that same URI skips the network and shows empty metadata. It is written inside a handler
     * post and is volatile, so each write is visible to any thread that reads it.
     */
    volatile String lastBadHtml;

    //
    //	Layout elements
    //
    protected RecyclerView recyclerView;

    /**
     * The activity's own playlist. A loaded or expanded list may replace it wholesale, and
     * onServiceConnected may replace it with the service's instance when both describe the same
     * station.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingRequest;

    //
    //	Content View elements
    //
    private SeekBar seekBar;
    /**
     * View fields are found lazily with findViewById on first use. titleView is nulled by
     * playTrackAt and onStop, and seekBar by onStop, so the next update looks them up again.
     */
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created in onCreate; restoreListScroll scrolls it and saveListState reads the first
     * completely visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null before the menu exists or when refreshing is not
     * offered; startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that could not be shown because the menu item did not exist yet.
     * onCreateOptionsMenu starts the spinner once the item appears, and the flag is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only when the playlist is
     * expandable, and it is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources can be expanded by the playlist manager; it gates saving in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Request to start the first track once both a playlist and a bound service exist. It is set
     * only on a fresh launch that did not come from a notification, and consumed by whichever of
     * onServiceConnected or refreshPlaylistAdapter first runs with both present.
     */
    private boolean autoPlayPending;
    /**
     * Specific track to auto-play, read from the AutoPlayTrack intent extra on a fresh launch. It
     * takes priority over autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Build message describing currently playing song, for use in a sharing action.
     */
    private String describeNowPlaying(AudioItem item) {
        // Builds "title (album, artist, year)" from only the non-empty parts, appends the URI for
        // remote items, and falls back to the bare URI when there is no title. Example: title
        // "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
        String trackDescription = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Title first; the parenthesised suffix is added only when at least one of album,
                // artist or year is non-empty, and commas appear only between parts that are
                // present.
                trackDescription = item.title;

                // Append info about album, artist, and/or year
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }

                // Remote items also get their URI after a space, so a shared message carries the
                // stream address along with the title.
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }
        // Even an empty description is passed through the listening_to format string, so a null
        // item still produces the formatted message rather than an empty result.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Carries out a ringtone request once external-storage write permission is present, or asks
     * for it first. type is the menu kind (1 ringtone, 2 notification, 3 alarm); it is stored
     * together with position before anything else, so the rationale dialog and
     * onRequestPermissionsResult know what to resume later.
     */
    private void applyWithStoragePermission(int type, int position) {
        // Stored before any dialog, because a grant arrives later in onRequestPermissionsResult,
        // which reads pendingTrackIndex to know which track to use.
        permissionRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // permissionRequestCode is passed as the request
                                                  // code, so the result callback's switch lands on the
                                                  // same 1, 2 or 3 that started the request.
                                                  ActivityCompat.requestPermissions(Radio113823.this,
                                                          new String[]{
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          permissionRequestCode);
                                                  break;

                                              // Negative button (or anything else that is not OK):
                                              // forget the pending request so a later permission
                                              // or settings result does not resume it.
                                              default:
                                                  permissionRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialogInterface) {
                                          permissionRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Permission already held: each menu kind is mapped to its RingtoneManager type
                // right away.
                case 1:
                    setRingtoneForTrack(position, 1);
                    break;

                case 2:
                    setRingtoneForTrack(position, 2);
                    break;

                // The alarm is menu kind 3, but RingtoneManager.TYPE_ALARM is 4, hence the
                // different argument; kinds 1 and 2 already equal TYPE_RINGTONE and
                // TYPE_NOTIFICATION.
                case 3:
                    setRingtoneForTrack(position, 4);
                    break;
            }
            // Cleared here only on the synchronous path; while a permission request is
            // outstanding, both fields stay set for the result callback.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Issue request to load playlist from file, passing the maximum age (in ms) of the playlist.
     */
    private void loadPlaylistIfStale(long maxAgeMsec) {
        // Load playlist from file
        Intent loadIntent = new Intent("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.action.LOAD", null, this,
                                       Radio113823_PlaylistManager.class);
        // The manager is asked to read the saved JSON file named here, with the age limit below;
        // the outcome is handled by PlaylistManagerReceiver, which installs a PLAYLIST_LOADED
        // result or expands the playlist on PLAYLIST_NOT_LOADED.
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                            "Radio113823_playlist.json");
        // onCreate passes 0 when a track info dialog or lookup is being restored and one day (24 *
        // 60 * 60 * 1000 = 86,400,000 ms) otherwise; onRestart also passes one day.
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMsec);
        // Asynchronous: this returns before any playlist exists, and the playlist field is left
        // unchanged until the broadcast arrives.
        startService(loadIntent);
    }

    /**
     * True for any non-null URI other than the one whose last metadata request failed; a null URI
     * never counts as different, so it skips the network request.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows stream metadata in the info dialog. The dialog work is posted to handler so it runs on
     * the main thread whichever thread delivers the metadata; clearing trackInfoTask and
     * pendingTrackInfoItem first marks the lookup finished, so onSaveInstanceState stops saving
     * it.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (id 3) before showing the result dialog (id 2),
                    // so the next lookup creates a fresh progress dialog.
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    // Compared by reference with StreamMetadata.empty(); anything else, including
                    // a failed lookup's replacement, is read field by field below.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // With a song title, the item title and the song title are shown two line
                        // separators apart, e.g. "Station", blank line, "Song"; otherwise the item
                        // title alone.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title + eol + eol + metadata.getSongTitle() :
                                item.title;

                        // Builds the stream status block one line per value: online or offline
                        // (status other than 0 counts as online), current and unique listeners,
                        // peak listeners, maximum listeners, then bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                eol + getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so each new dialog starts at the top rather than where the
                    // previous one was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once and calls onPrepareDialog on every show,
                    // which copies these fields into the view.
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle setting to the local playlist and to the service's playlist, which may be
     * separate objects, then stores it under PLAYLIST_MODE in the player preferences. The toast
     * appears only for a non-empty message, so the options menu passes null to change the mode
     * silently.
     */
    private void setPlaylistMode(com.LorbeTix.MusicSince50.Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playbackOrder = order;
        }

        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit() writes synchronously, so the value is stored before the toast appears
                // and before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * local playlist field is set, REPEAT_MODE is stored, and the toast is shown only for a
     * non-empty message.
     */
    private void setRepeatMode(com.LorbeTix.MusicSince50.Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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
     * OK and Cancel buttons share one listener, which must tell them apart by the which argument;
     * dismissal by back or a touch outside goes to cancelListener instead, so both listeners must
     * reset any pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ask the user to allow changing system settings, then open the system screen for it.
     */
    private void showWriteSettingsPermission(int type, int position) {
        // The request is stored before the dialog so onActivityResult, request code 50, can resume
        // it after the user comes back from the system settings screen.
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // Opens the system page that lets the user allow this
                                          // package to modify system settings; the answer is not
                                          // returned directly, so onActivityResult calls
                                          // canWriteSettings again.
                                          Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI makes the settings screen open on this
                                          // app's own entry.
                                          settingsIntent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                                          startActivityForResult(settingsIntent, 50);
                                          break;

                                      default:
                                          permissionRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialogInterface) {
                                  permissionRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Ignores null or empty messages. The single toast is created with empty text and then given
     * each message with setText, so repeated calls reuse one object.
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
     * Shows exactly one of play and pause. The playing flag is ANDed with isPlayingThisStation, so
     * playback of another station leaves this screen showing the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisStation();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given cached file exists in the audio cache.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Short-circuits on a missing cache service or an empty file name before touching the file
        // system; the full path comes from the cache service's getItemPath.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Start up ringtone set process.
     *
     * @param position Position of selected item from context menu
     * @param type     Type of ringtone/notification/alarm
     */
    private void setRingtoneForTrack(int position, int type) {
        // Checks in order: external storage mounted, playlist present, valid item, not a live
        // stream, and for the ringtone type a device with telephony. Each failure shows a long
        // toast; success starts SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position yields null and the "could not get selected item" toast
                // instead of an exception.
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws IllegalArgumentException for anything but 1,
                        // 2 or 4, so callers must already have translated menu kind 3 to 4.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == 1)) {
                        // Don't set ringtone if there is no telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to a service; its RINGTONE_SET or ERROR broadcast
                        // reaches SetRingtoneReceiver while this activity is started.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM",
                                                   item);
                        setRingtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER",
                                                   playlist.folder);
                        setRingtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE",
                                                   type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Silently does nothing when the layout has no time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set current track number in player.
     *
     * @param trackIndex Track number (zero-based).
     */
    private void playTrackAt(int trackIndex) {
        // Set current track
        if (playlist != null) {
            // The track is made current in the local playlist first, so the setPlaylist call below
            // hands the service a list that already points at it.
            playlist.setCurrentIndex(trackIndex);
        }

        // Retrieve track from adapter
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter. A missing adapter, item or service ends the method
        // here, leaving only the index change above.
        AudioItem selectedItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                // Establish play mode and track to be played
                audioService.setPlaylist(playlist);
                audioService.playerType = 3; // streaming mode
                audioService.setAutoPlay(false);

                // Kick off playback seq
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                // The chosen index also travels in the play intent, next to the current index
                // already set on the playlist.
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Force new titleView to be assigned when updating
                titleView = null;

                // Update UI controls (bind to audioService if not already bound)
                if (!serviceBound) {
                    // First play before binding finished: bind with the same play intent, and
                    // onServiceConnected refreshes the UI once the connection arrives.
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound, so the time text and buttons are refreshed now; the title is
                    // re-read because titleView was just cleared.
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the title is still saved across
     * recreation and compared by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps RingtoneManager type constants (1, 2, 4) to display names for toasts; any other value
     * throws IllegalArgumentException with the value in the message.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String msg;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msg = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                msg = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                msg = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return msg;
    }

    /**
     * Builds "radio_event": "Radio" lower-cased to "radio", then an underscore, then "event".
     */
    private static String getAnalyticsEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Radio".toLowerCase());
        builder.append("_");
        builder.append("event");
        return builder.toString();
    }

    /**
     * Always returns OFF; both playlist receivers set this on every loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getRepeatModeOrOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file; the result comes back as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, and the refresh spinner runs until one of them stops it.
     */
    private void expandRadioPlaylist() {
        // Expand playlist
        Intent playlistIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113823_PlaylistManager.class);
        // A playlist carrying only name, source, modes and id is handed to the manager with
        // setLoadedPlaylist before the intent is sent; the intent itself names the four resource
        // arrays for titles, files, descriptions and track types.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio113823/radio_playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id onCreate gives the playlist it builds directly
        // from resources.
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Radio113823_PlaylistManager.setLoadedPlaylist(playlist);
        playlistIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Radio113823_track_files);
        playlistIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Radio113823_track_titles);
        playlistIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Radio113823_track_descriptions);
        playlistIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Radio113823_track_types);

        // Specify path to file where playlist can be saved
        playlistIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                                "Radio113823_playlist.json");

        // Asks for the expanded result to be written to the file named above, the same file
        // loadPlaylistIfStale later reads.
        playlistIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner may only be deferred here if the options menu has not been built yet; see
        // startRefreshProgress.
        startRefreshProgress();
    }

    /**
     * Update the adapter that feeds the playlist view
     */
    private void refreshPlaylistAdapter() {
        // Reads playlist once into a local, then either creates the adapter on first use or hands
        // the playlist to the existing adapter.
        final Playlist p = playlist;
        // Before onCreate has found the RecyclerView there is nothing to fill, and auto-play waits
        // for a later call.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a == null) {
            // The activity is passed for three constructor arguments; it is the context and
            // implements both listener interfaces the adapter calls back.
            a = new PlaylistAdapter(this, this, this, p, R.layout.audio_list_row_radio113823);
            recyclerView.setAdapter(a);
        } else {
            ((PlaylistAdapter)a).setPlaylist(p);
        }

        // Restore previously saved scroll position
        restoreListScroll();
        // Auto-play needs both a playlist and a bound service; if either is missing, the flags
        // stay set for onServiceConnected, which applies the same rule.
        if (p != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // station's playlist, so a paused track of this station is not restarted.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    // Request was made to auto-play a specific track
                    playTrackAt(autoPlayTrack);
                }
                // Both flags are cleared even when playback was not started, so auto-play is
                // attempted at most once per launch.
                autoPlayPending = false;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    // Without a specific requested track, auto-play starts at index 0.
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preference file for the player's shuffle and repeat modes, separate from the
     * per-activity file that getPreferences returns for list scroll state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the shuffle order from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing has been saved yet.
     */
    private void restoreListScroll() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save index of first visible component of list and, if we have a playlist, its player state
     * and current track.
     */
    private void saveListState() {
        // Nothing is saved before layoutManager exists. NO_POSITION, when no row is completely
        // visible (an empty list, or a row taller than the screen), is stored as 0.
        if (layoutManager != null) {
            int mostVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mostVisibleItem == RecyclerView.NO_POSITION) {
                mostVisibleItem = 0;
            }
            SharedPreferences sp;
            sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe;
                spe = sp.edit();
                if (spe != null) {
                    spe.putInt(LISTINDEX, mostVisibleItem);
                    // The player state is stored by enum name and the current index exactly as the
                    // playlist reports it, -1 included.
                    if (playlist != null) {
                        spe.putString(PLAYERSTATE, playlist.playerState.name());
                        spe.putInt(CURRENTTRACK, playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Indicates whether this station is the one currently being played by the audio service.
     */
    private boolean isPlayingThisStation() {
        // Compares playlists with isSameAs rather than by reference, so a reloaded copy of this
        // station's playlist still counts as playing here.
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true if we can set system settings, so that we can set things like the system
     * ringtone/notification/alarm sound.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M), so older versions are treated as
        // able to write settings without asking.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this)
                :
                true;
    }

    /**
     * Returns true if device has telephony (e.g. for phone calls). Otherwise returns false.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none, which blocks setting a ringtone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns true if external storage is mounted. Otherwise returns false.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or removed storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Put action in "refreshing" state.
     */
    private void startRefreshProgress() {
        // Expands the refresh item's action view to show progress. With no menu item yet, it
        // defers by setting progressWhenReady, which onCreateOptionsMenu honours and
        // onSaveInstanceState keeps across recreation.
        boolean defer = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            defer = false;
        }
        progressWhenReady = defer;
    }

    /**
     * Take action out of "refreshing" state.
     */
    private void stopRefreshProgress() {
        // Also clears any deferred request, so a spinner asked for before the menu existed does
        // not appear later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * If station is playing, update time-elapsed text and playing/pausing buttons
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this station's playlist, so another station's
        // progress never appears on this screen.
        if ((audioService != null) && isPlayingThisStation()) {
            if (audioService.isActive()) {
                // Set title to track title if not yet set
                if (titleView == null) {
                    // titleView is nulled by playTrackAt and onStop, which forces the title to be
                    // re-read from the service's now-playing text here.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeElapsed = audioService.getPosition();
                // A position of -1 means unknown and is shown as "0:00"; any other value goes
                // through TimeFormatter.
                String elapsedTimeString = (timeElapsed != -1) ?
                        TimeFormatter.format(timeElapsed) :
                        "0:00";
                setCurrentTimeText(elapsedTimeString);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // While playing, progressUpdater is scheduled one second later and
                        // reschedules itself; it stops on its own once the service no longer
                        // reports playing.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // The service is idle, so the elapsed time is reset.
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hand the given playlist to the audio service, keeping its current track where possible.
     */
    private void switchServicePlaylist(Playlist newPlaylist) {
        // Installs newPlaylist on the service while keeping its current track. If the service's
        // list differs from this activity's playlist and is not the same station as newPlaylist,
        // it returns without switching. Otherwise the service's current item is located in
        // newPlaylist, by item and then by URI, made current there, and the service's playback
        // state is copied onto newPlaylist before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Get current track in old playlist
                    int previousIndex = oldPlaylist.getCurrentIndex();
                    // If current track in old playlist isn't current service track...
                    if ((previousIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(previousIndex), audioService.getCurrentItem())) {
                        // Get track in new playlist that matches the current service track
                        final AudioItem catrack = audioService.getCurrentItem();
                        // The old list's index is used only if it still points at the item the
                        // service is playing; otherwise the item is searched for, and with no
                        // current item the index becomes -1.
                        if (catrack != null) {
                            // indexOf looks for the item itself; when that gives -1, indexOfUri
                            // finds a track whose URI alone matches.
                            int ni = newPlaylist.indexOf(catrack);
                            if (ni == -1) {
                                ni = newPlaylist.indexOfUri(catrack.uri);
                            }
                            previousIndex = ni;
                        } else {
                            previousIndex = -1;
                        }
                    }
                    // If the track has been found, make it current
                    if (newPlaylist.isValidIndex(previousIndex)) {
                        // A -1 from both searches fails isValidIndex, so the new list's current
                        // index is left as it was.
                        newPlaylist.setCurrentIndex(previousIndex);
                    }
                }
                // Save current play state
                newPlaylist.playerState = audioService.getState();
            }
            // Switch the old playlist for the new one on the service
            audioService.setPlaylist(newPlaylist);
            // Keeps the service on player type 3, the value this activity always uses.
            audioService.playerType = 3;
        }
    }

    /**
     * Hands the current playlist to the manager with setLoadedPlaylist before starting the save
     * service, which writes it to the same JSON file that loadPlaylistIfStale reads; the
     * PLAYLIST_SAVED broadcast that follows causes no action in PlaylistManagerReceiver.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.action.SAVE", null,
                                       this, Radio113823_PlaylistManager.class);
        saveIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                            "Radio113823_playlist.json");
        Radio113823_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Blink time display.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text's visibility and then the flag; blinkVisible starts
            // false, so the first tick hides the text and the next shows it. Stopping the blinker
            // is always followed by an explicit VISIBLE so the time is not left hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Update progress bar and time display.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every second only while the service reports playing, so the loop
            // ends on pause or stop without being removed explicitly.
            if (audioService != null) {
                // If we have a seek bar, update it along with time display
                if (seekBar != null) {
                    // Get current position, or -1 if not available
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // The seek bar and the time text are given the same position value, so
                        // they always agree.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // -1 is passed to the seek bar too; ProgressBar clamps progress to its
                        // range, so the bar shows its start.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // No seek bar, update time display only
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the time view carries the next one-second post
                        // instead.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Completes binding: stores the service, refreshes the UI, restarts blinking if this station
     * is paused, gives the service this playlist if it has none, or adopts the service's instance
     * when it is the same station, and finally runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance comes from the binder's serviceRef; every use below is guarded
            // against null.
            audioService = (AudioService)binder.serviceRef.get();
            // From here on onStop will unbind; serviceBinding is left as it was.
            serviceBound = true;

            // Refresh current time and buttons in activity
            updatePlaybackUi();
            // Set up blinking of time display if appropriate
            if ((audioService != null) && isPlayingThisStation() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If playlist exists but hasn't been assigned to service, assign it
            if (playlist != null && audioService != null) {
                final Playlist sp = audioService.getPlaylist();
                // A service playlist with no items is treated the same as none, and this station's
                // playlist is installed with auto-play off.
                if (sp == null || sp.size() == 0) {
                    // Tell service about playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; // streaming
                    audioService.setAutoPlay(false);
                } else {
                    // Make sure the radio playlist that was loaded is the one currently in use
                    if (playlist.isSameAs(sp)) {
                        // Refresh adapter with service's playlist
                        playlist = sp;
                        // After adopting the service's playlist object, index changes made by the
                        // service are seen directly through the adapter, which is given the same
                        // object.
                        audioService.playerType = 3; // streaming
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(sp);
                        }
                    }
                }

                // Start playing, if appropriate
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Same rule as refreshPlaylistAdapter: whichever of the two finds both playlist
                // and service present consumes the auto-play request, and only when the service is
                // stopped or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    // Request was made to auto-play a specific track
                    if (canAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops, so onStop will not try to unbind again; audioService
            // keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Reacts to playback broadcasts from the service: state changes, position ticks, now-playing
     * text and errors. Everything is ignored unless the service is playing this station's
     * playlist, since only one stream's status can be shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore notifications for other stations -- we can't show the status for more
            // than one stream at a time
            if (!isPlayingThisStation()) {
                return;
            }

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is parsed with PlaybackState.valueOf, which throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is absent.
                String playbackState = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing already shows the pause button, sets the now-playing title, stops
                    // any blinking and resets the seek bar and time to 0:00 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Stop blinking time display
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset seek bar and time display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped looks the seek bar up again, since onStop nulls the field, then
                    // resets it and the time and shows play.
                    case Stopped:
                        // Reset seek bar and time display
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // streaming stops (no media) -- show "play" button, hide "pause" button
                        updatePlayPauseButtons(false);
                        // Show current time instead of blinking display
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // If we have any kind of message as title, clear the track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title and statusText are cleared unless the screen already shows
                            // the no_track message.
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes through updatePlaybackUi, which also starts the one-second
                    // progress loop, then forces the pause button and a steady time display.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // Stop blinking time display
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last time text in place and makes it blink instead of
                    // resetting it.
                    case Paused:
                        // show "play" button, hide "pause" button
                        updatePlayPauseButtons(false);
                        // Start blinking time display
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every row is redrawn after any state change, whatever the new state was.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the position in the SEEK_POSITION extra, 0 when
                // absent; the same value feeds the seek bar and the formatted time.
                if (seekBar != null) {
                    int currentSeconds = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeconds);
                    setCurrentTimeText(TimeFormatter.format(currentSeconds));
                } else {
                    int currentSeconds = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentSeconds));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");

                // If no track title was found, replace it with a message
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // A non-empty title arriving while the service is stopped is blanked, unless
                    // the screen already shows the no_track message.
                    if (audioService != null &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded explicitly, so only ERROR reaches here; its message,
                // when present, replaces the title.
                String status = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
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
     * On connect, makes audio_cache.dat the cache file and calls mergeAndDelete with this
     * station's older per-station cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            String oldCacheFile = "Radio113823_cache.dat";
            audioCacheService.mergeAndDelete(oldCacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping the connection also clears pendingRequest; audioCacheService keeps its last
            // value.
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Both result actions from the ringtone service are accepted and cause no change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    //
    //	Receivers
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces
            // the activity's own, a failed load triggers expansion, and an expansion error stops
            // the refresh spinner.
            String action = intent.getAction();

            if ("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Successfully loaded a saved playlist
                final boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));

                // Modes are read before playlist is replaced: repeat is always OFF, and the order
                // comes from the current playlist, so a shuffle choice survives the reload.
                Playlist.RepeatMode repeatMode = getRepeatModeOrOff();
                Playlist.PlaybackOrder orderMode = getPlaylistMode();
                Playlist lp = Radio113823_PlaylistManager.getLoadedPlaylist();
                if (lp != null) {
                    // The manager hands over its result through getLoadedPlaylist, the counterpart
                    // of setLoadedPlaylist; null leaves everything unchanged.
                    playlist = lp;

                    // Set play mode and repeat mode
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = orderMode;

                    // Switch out current audio playlist for this new one, keeping track info
                    switchServicePlaylist(playlist);

                    // Refresh playlist adapter with new items
                    refreshPlaylistAdapter();
                    // Save updated playlist
                    savePlaylistToFile();

                    // playing was computed before playlist changed: true when the service had no
                    // playlist or was playing the old copy of this station, and only then is the
                    // service pointed at the new list.
                    if (playing) {
                        // Point audio service to the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3; // streaming
                    }

                    // Update playback UI
                    updatePlaybackUi();

                    // Set up blinking of time display if appropriate
                    if ((audioService != null) && isPlayingThisStation() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed, so we don't have a playlist saved to a file.
                // Expand the playlist (it will be saved automatically).
                expandRadioPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED, except that the expanded playlist is not saved
                // again here and the spinner is stopped even when no playlist came back.
                final boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));

                // Retrieve attached repeat mode and order mode
                Playlist.RepeatMode repeatMode = getRepeatModeOrOff();
                Playlist.PlaybackOrder orderMode = getPlaylistMode();

                // Set retrieved expanded playlist into activity and expose to adapter
                Playlist lp = Radio113823_PlaylistManager.getLoadedPlaylist();
                if (lp != null) {
                    playlist = lp;

                    // Set repeat mode and order mode
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = orderMode;

                    // Switch out current audio playlist for this new one, keeping track info
                    switchServicePlaylist(playlist);

                    // Refresh playlist adapter with new items
                    refreshPlaylistAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3; // streaming
                    }
                }

                // Runs whether or not a playlist arrived, so the spinner does not keep turning
                // after an expansion that produced nothing.
                stopRefreshProgress();

            } else if (!"com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here. The STATUS extra is parsed with valueOf, which throws
                // for an unknown name, and only ERROR_EXPANDING stops the spinner.
                String s = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(s);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Item click from recyclerView.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu creation callback for recyclerView.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu group id carries the action kind and the item id carries the playlist position,
        // which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share. An invalid position gets no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with telephony as well as the flag;
            // setRingtoneForTrack repeats that check.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE,
                         R.string.audio_context_menu_share);
            }
        }
    }

    //
    //	Event handlers
    //

    @Override
    public void onClick(View v) {
        // Handle clicks in the Activity UI
        if (v != null) {
            // Dispatches by view id; each playback command is sent as a start intent using the
            // service's own action string, so without a service the play, pause and stop buttons
            // do nothing.
            final int id = v.getId();

            // Play re-sends this playlist and its current index (0 without a playlist) without
            // checking isPlayingThisStation, so it always takes the service over from another
            // station.
            if (id == R.id.play) {
                // Start playback
                if (audioService != null) {
                    // Tell service about playlist
                    audioService.setPlaylist(playlist);
                    // Set to streaming mode
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                                   audioService.getClass());
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                                        3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Start pausing/unpausing
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Stop playing
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing another station, prev and next only move the local
                // current index and redraw the list, without starting playback.
                if (isPlayingThisStation()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                   audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisStation()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                                   audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder order = getPlaylistMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL counts
                // as on, so the click turns it off.
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    // Clicked to turn shuffle mode on
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Clicked to turn shuffle mode off
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Clicked to rotate repeat mode through its three states
                final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // mode counts as OFF, so the first click sets ONE_TRACK.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set by onCreateItemContextMenu; -1 goes straight to
        // the base class.
        int itemId = item.getItemId();

        if (itemId != -1) {
            Intent intent;
            final int groupId = item.getGroupId();
            // The group id selects the action. Groups 1 to 3 need write-settings permission first
            // and storage permission second; each step stores the request and resumes it when
            // granted.
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, itemId);
                        } else {
                            showWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, itemId);
                        } else {
                            showWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, itemId);
                        } else {
                            showWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            // A null item gives the error toast instead of a share intent.
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                String trackDescription = describeNowPlaying(trackItem);
                                // An empty description falls back to a listening_to message naming
                                // the app for stationId.
                                final String msg = (trackDescription.length() == 0) ?
                                        getString(R.string.listening_to,
                                                  ColorHelper.getAppName(
                                                          this, stationId)) :
                                        trackDescription;
                                final Intent ti = new Intent(Intent.ACTION_SEND);
                                ti.setType("text/plain")
                                                .putExtra(Intent.EXTRA_TEXT, msg);
                                intent = ti;
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 12:
                    // Download item
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(itemId);
                        // Download (12) and download-and-play (11) silently skip live streams and
                        // items that are not downloadable.
                        if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
                            // Without a bound cache service the download is requested by intent
                            // with AUTOPLAY false; otherwise download is called on the service
                            // directly.
                            if (audioCacheService == null) {
                                intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item0.uri);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(item0.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem caItem = playlist.getItem(itemId);
                        if (caItem != null) {
                            audioCacheService.cancelDownload(caItem.uri);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        final AudioItem item4 = playlist.getItem(itemId);
                        if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                            // Set up an intent that plays the item once it has been downloaded
                            final int autoPlayRequest = RequestCodes.next();
                            // Download-then-play: a PendingIntent for the audio service's PLAY
                            // action, carrying track index, player type, playlist id, manager
                            // prefix and title, is given to the cache so it can start playback
                            // once the file is ready; a second PendingIntent that reloads the
                            // saved playlist travels inside it.
                            final Playlist pl = playlist;
                            final String itemTitle = item4.title;
                            final Intent autoPlayIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                                                    itemId);
                            autoPlayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                                                    3);
                            if (pl != null) {
                                autoPlayIntent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", pl.id);
                            }
                            autoPlayIntent.putExtra(
                                    "com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio113823_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                autoPlayIntent.putExtra(
                                        "com.LorbeTix.MusicSince50.extra.TITLE", itemTitle);
                            }

                            final Intent li = Radio113823_PlaylistManager.createLoadIntent(this, "Radio113823_playlist.json");

                            // Both PendingIntents take fresh codes from RequestCodes.next; with
                            // flags 0 an existing equal PendingIntent would be returned unchanged,
                            // and a distinct request code keeps each one separate.
                            final PendingIntent lpi = PendingIntent.getService(this,
                                                      RequestCodes.next(), li, 0);
                            autoPlayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                                    lpi);

                            final PendingIntent pi =
                                    PendingIntent.getService(this, autoPlayRequest,
                                                             autoPlayIntent, 0);

                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(item4.uri, false, true, pi);
                                } else {
                                    Intent downloadAutoplayIntent = new Intent(
                                            "com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadAutoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI",
                                                                    item4.uri);
                                    downloadAutoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY",
                                                                    true);
                                    downloadAutoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
                                                                    pi);
                                    startService(downloadAutoplayIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete downloaded item
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            // Delete follows the same split as download: an intent when no cache
                            // service is bound, a direct deleteItem call otherwise.
                            if (audioCacheService == null) {
                                intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item1.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(item1.uri);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track through playTrackAt.
                case 14:
                case 15: {
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause (16) and stop (17) act only when the chosen row is the current
                        // track of the playlist the service is playing; otherwise nothing happens.
                        boolean isCurrentAndShown = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrentAndShown) {
                            // Pause the item
                            audioService.playerType = 3; // streaming
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentAndShown = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrentAndShown) {
                            // Stop playing the item
                            audioService.playerType = 3; // streaming
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                           audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Group 18 rewinds the current track to 0 and, with a cache service, zeroes the
                // item's recorded size; for any other row only the size reset applies. The list is
                // redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        final Playlist pl = audioService.getPlaylist();
                        boolean isCurrentAndShown = playlist.isSameAs(pl) && playlist.isCurrentIndex(itemId);
                        boolean changed = false;
                        if (isCurrentAndShown) {
                            // Stop playing the item
                            audioService.playerType = 3; // streaming
                            audioService.setAutoPlay(false);
                            // Reset current position
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // The URI is fetched by position through the playlist rather than
                                // from an item object.
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // Reset content size
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        // Refresh adapter if anything was changed
                        if (changed) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Group 6 starts the two-step track info flow: store the item, then show progress
                // dialog 3, whose onPrepareDialog starts the lookup.
                case 6: {
                    // Get an item for which we'll get track info
                    if (playlist != null) {
                        final AudioItem infoItem = playlist.getItem(itemId);
                        if (infoItem != null) {
                            pendingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Unknown groups return the base class's result; every group handled above returns
                // true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first and is expected to have set the content view, since every
        // findViewById below depends on it.
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113823_activity_title);

        // The radio controls are inflated into the ViewStub; if the stub is missing, the buttons
        // below are simply not found.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //
        //	Set up playback controls
        //
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Buttons may be missing from the controls layout, so each listener is attached only when
        // its view is found.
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

        //
        //	Set up recyclerView to show all tracks
        //
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes never change the RecyclerView's own size, so it need not re-measure
        // itself on each update.
        recyclerView.setHasFixedSize(true);

        //
        //	Set up layout for recyclerView
        //
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        //	If we don't have a station ID yet, get first station ID in list
        //
        if (stationId == -1) {
            // stationId is used to name the app in share messages when a track description is
            // empty.
            stationId = ColorHelper.getThemeIndex(this);
        }

        //
        //	Restore the state, if any
        //
        boolean autoPlay = false;
        // Restores the track info state so a dialog or lookup in progress when the activity was
        // recreated can continue.
        if (savedInstanceState != null) {
            // Track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly, spelling
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup sets autoPlay, which below forces a max age of 0 so the playlist
            // is loaded from the file at once.
            autoPlay = autoPlay || (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore title in main screen
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get state of refresh progress spinner
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get flag indicating whether the playlist can be expanded
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        //	Get track to auto-play, if any, and whether we were started from a notification
        //
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, not after recreation, so a rotation
            // does not replay a track.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Notification launches and recreations never auto-play, so returning to the screen does
        // not restart playback.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        //
        //	Set playlist and recyclerView elements
        //
        if (!Radio113823_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio113823_track_types, R.array.Radio113823_track_files);
            if (playlistExpandable) {
                // Playlist can be loaded AND expanded, so offer the refresh action
                refreshNeeded = true;
                // Age 0 when a track info dialog or lookup is being restored, else one day: 24 *
                // 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeM = (showingTrackInfo || autoPlay) ?
                        0 :
                        (long)(24 * 60 * 60) * 1000L;
                loadPlaylistIfStale(maxAgeM);
            } else {
                // Playlist isn't expandable, so build it directly from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name and id match those in expandRadioPlaylist, so both ways of building
                // describe the same station.
                builder.name = "Radio113823/radio_playlist_6";
                builder = builder.addTracks(
                        this,
                        R.array.Radio113823_track_files,
                        R.array.Radio113823_track_titles,
                        R.array.Radio113823_track_descriptions,
                        R.array.Radio113823_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                // Built synchronously, so the adapter is filled at once; if the service were
                // already bound, this call would also run a pending auto-play.
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist manager is either expanding or loading
            if (savedInstanceState == null) {
                // After recreation these flags come from the saved state instead.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio113823_track_types, R.array.Radio113823_track_files);
            }
            final boolean expanding = Radio113823_PlaylistManager.isExpanding(this);
            // Only an expansion in progress shows the spinner; a load in progress does not.
            if (expanding) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE equals -1, so theme colors are taken from the toolbar theme
        applyThemeColor(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
        // is fetched; both are filled or started in onPrepareDialog, which runs on every
        // showDialog.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a fresh one; with no task running, the dialog just closes.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share action, if option is enabled
        if (shareAsAction) {
            // With shareAsAction set, share is always shown on the toolbar and given the share
            // icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh item is only shown when the playlist can be refreshed
        if (refreshNeeded) {
            // The item is kept so the spinner can be started and stopped later; a request deferred
            // before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and false are passed on to the base class's own variant of this method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference; unbinding and receiver removal
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist; without one they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle items are never marked handled, so the base class also receives them
                // after the mode is set.
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Stop playing
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String trackDescription = "";
                // While the service is active, the message uses its now-playing text (unless that
                // is the no_track placeholder) plus the current item's URI for remote items;
                // otherwise it describes the local current track.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackDescription = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem aitem = audioService.getCurrentItem();
                    if ((aitem != null) && aitem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += aitem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem aitem = playlist.getCurrentItem();
                            trackDescription = describeNowPlaying(aitem);
                        }
                    }
                }
                // An empty description falls back to naming the app for stationId.
                final String msg = (trackDescription.length() == 0) ?
                        getString(R.string.listening_to, ColorHelper.getAppName(this, stationId)) :
                        trackDescription;
                final Intent ti = new Intent(Intent.ACTION_SEND);
                ti.setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(ti);
                handled = true;
                break;

            case R.id.refresh:
                // Set up playlist manager to rebuild the playlist
                saveListState();
                // The list position is saved first, so restoreListScroll can return to it when the
                // expanded playlist refreshes the adapter.
                expandRadioPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause, for restoreListScroll to use
        // later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each optional section (artist, album, year, stream status, description)
        // shows its heading, divider and text only when its text is non-empty.
        if (id == 2) {
            // Fill in track info in case it has been restored
            if (showingTrackInfo && trackInfoView != null) {
                // Set up title heading and text
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                              trackInfoTitle :
                                              getString(R.string.track_has_no_title));
                }

                // Set up artist heading and text
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set up album heading and text
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set up year heading and text
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set up Shoutcast heading and text
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set up description heading and text
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // When rendering is finished, restore scrollview position
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // description text; ScrollView clamps scrollTo to the content height,
                            // so scrolling earlier could land short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Kick off getting track info -- it may take a little while
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            // Dialog 3 starts the lookup for pendingTrackInfoItem: live streams query stream
            // metadata, assets read their file descriptor, and other items use FetchTrackInfoTask.
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // For streaming audio, we can check metadata
                    if (isDifferentFromLastBadHtml(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        final RemoteInfoTask.LoadCallback observer =
                                new RemoteInfoTask.LoadCallback() {

                                    @Override
                                    public void onLoaded(
                                            StreamMetadata metadata) {
                                        showTrackInfo(trackInfoItem, metadata);
                                    }

                                    @Override
                                    public void onError(String url, final int status) {
                                        // The failure is recorded on the main thread: the URI for
                                        // -3 and -1, otherwise the record is cleared. The dialog
                                        // is then shown with empty metadata, so every failure
                                        // still ends the progress dialog.
                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // Codes -3 and -1: a page without a status line
                                                    switch (status) {
                                                        case -3:
                                                        case -1:
                                                            lastBadHtml = trackInfoItem.uri;
                                                            break;
                                                        default:
                                                            lastBadHtml = null;
                                                            break;
                                                    }
                                                }
                                            });
                                        }
                                        // Shows the info dialog with empty metadata after an
                                        // error, so the progress dialog is always replaced.
                                        onLoaded(StreamMetadata.empty());
                                    }
                                };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(observer);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackInfoItem.uri);
                    } else {
                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    }
                } else {
                    // Process local item
                    pendingTrackInfoItem = trackInfoItem;
                    final TrackInfoCallback observer = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = trackInfoItem.title;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackInfoItem.description;
                            // A null result leaves artist, album and year empty.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask aitask = new AssetInfoTask(observer);
                        trackInfoTask = aitask;
                        try {
                            AssetManager assets = getAssets();

                            // The asset path is the item URI, prefixed by the playlist folder when
                            // one is set: folder "music" and URI "a.mp3" give "music/a.mp3".
                            String fullUri = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                fullUri = folder + "/" + fullUri;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch below handles both.
                            final AssetFileDescriptor assetFd =
                                    assets.openFd(fullUri);
                            aitask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the lookup state is cleared and the progress dialog
                            // removed, with no info dialog shown.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FetchTrackInfoTask t = new FetchTrackInfoTask(observer);
                        trackInfoTask = t;
                        t.execute(trackInfoItem.uri);
                    }
                }
            } else {
                // No pending item: the progress dialog is just removed. Removal is posted, so it
                // happens after showDialog finishes preparing this dialog.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the menu kinds 1 to 3 stored by applyWithStoragePermission, and kind 3
        // maps to RingtoneManager type 4. An empty result array, from a cancelled request, leaves
        // the track untouched.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every request code, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning from the stopped state, the playlist is refreshed according to the
        // manager's saved status: EXPANDED rebuilds it, SAVED reloads it with a one-day limit
        // (86,400,000 ms), and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio113823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Rebuild the playlist
                expandRadioPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                long msec = (long)(24 * 60 * 60) * 1000;
                loadPlaylistIfStale(msec);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending lookup item and all dialog fields under the keys onCreate reads back.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // not written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollViewer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewer != null) {
                trackInfoScrollY = scrollViewer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService service
        if (!serviceBound && !serviceBinding) {
            // Binds with the START action and player type 3; the connection callback, not this
            // call, fills in audioService.
            serviceBinding = true;
            Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this,
                                           AudioService.class);
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                                3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver; TRACK_CHANGED is included in the
            // filter, and the receiver's own checks then ignore it.
            IntentFilter ascf = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            ascf.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ascf.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            ascf.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            ascf.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            ascf.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, ascf);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter srf = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            srf.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            srf.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, srf);
            }
        }

        // Register to receive playlist events
        if (playlistManagerReceiver == null) {
            IntentFilter pmrf = new IntentFilter("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmrf.addAction("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmrf.addAction("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmrf.addAction("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmrf.addAction("com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.ERROR");
            pmrf.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, pmrf);
            }
        }

        // Update UI
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if we can
        if (playlistExpandable && !Radio113823_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved only when the playlist is expandable and the manager is not already saving or
            // expanding.
            savePlaylistToFile();
        }

        // Tell sync task to exit
        if (cacheTask != null) {
            // The cache sync task checks isCancelled between tracks, so cancelling here stops it
            // at the next track.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from AudioService
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister from receiving messages
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister from receiving messages from playlist manager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release track title and seek bar for GC
        titleView = null;
        seekBar = null;

        // Take action out of "refreshing" state
        stopRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113823_activity_title);
    }

    /**
     * Returns the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Indicates whether custom top-level window color already has been handled.
     */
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
        // Delegates to the shared static checker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Returns true to indicate activity has a custom toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings request
        switch (requestCode) {
            // Returning from the write-settings screen: resultCode is not consulted,
            // canWriteSettings decides, and a stored request continues to the storage-permission
            // step.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        applyWithStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        // Set toolbar color
        if (swatchColor != -1) {
            // -1 means no swatch: the controls panel keeps its colour, but text and buttons are
            // still recoloured from fallbackColor.
            toolbarSwatchColor = swatchColor;
            // If we have a controls panel, set background color
            LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Changes color of playback buttons and texts. A color of -1 takes the color from the
     * toolbar theme.
     */
    private void applyThemeColor(int color) {
        // -1 takes the text colour from the toolbar theme; if no theme is set, themeColor keeps
        // its previous value. The accent is then derived from the same theme and defaults to
        // themeColor.
        if (color == -1) {
            // Get theme color from toolbar theme
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        themeAccentColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass that reconciles each playlist track's cache record with the file system and
     * the service, returning true when any record changed so onPostExecute redraws the list. It
     * reads the activity's fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113823 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] ignored) {
            boolean changed = false;

            // Skip this if there is no current playlist or no audio cache
            final Playlist p = activity.playlist;
            // Both a playlist and a cache service are needed; otherwise the result is false.
            if (p != null && activity.audioCacheService != null) {
                final boolean storageAvailable = isExternalStorageMounted();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With a service, the pass also aligns playing and streaming records with the
                // actual current track; without one, only the file checks run.
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem ci = isCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    // Cancellation is checked on each iteration, so onStop's cancel ends the loop
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String itemUri = trackItem.uri;
                            boolean isCurrentItem = trackItem.matches(ci);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem item = activity.audioCacheService.getItem(itemUri);
                                // Pinned items whose file has gone lose their flag; downloaded
                                // items get the flag when the file is there, or fall back to NONE.
                                // Missing storage counts as the file being gone.
                                if (item.pinned) {
                                    // See if item in cache is still valid; if not, clear cached flag
                                    boolean there = storageAvailable && activity.isCachedFileAvailable(item.fileName);
                                    if (!there) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if item in cache is still valid; if not, clear downloaded state
                                    boolean there = storageAvailable && activity.isCachedFileAvailable(item.fileName);
                                    if (there) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    // changed is set for every DOWNLOADED item, whether or not its
                                    // file was found.
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading only when the network allows it
                                // and the track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Item is queued for download and downloading is possible
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Item isn't current, so it can't be playing or streaming
                                    if (!isCurrent || !isCurrentItem) {
                                        // A PLAYING or STREAMING record for any track other than
                                        // the service's current one is reset to STOPPED.
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the current track, the record follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (isCurrent && isCurrentItem) {
                                // Equalize media player state with cache info.
                                CacheItem.CacheState cstate = null;
                                if (activity.audioService.isPlaying()) {
                                    cstate = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    cstate = CacheItem.CacheState.PAUSED;
                                }
                                if (cstate != null) {
                                    activity.audioCacheService.setItemStatus(itemUri, cstate);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: the same pinned and downloaded checks, without any playback
                    // state.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String itemUri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem item = activity.audioCacheService.getItem(itemUri);
                                if (item.pinned) {
                                    // See if item in cache is still valid; if not, clear cached flag
                                    boolean there = storageAvailable && activity.isCachedFileAvailable(item.fileName);
                                    if (!there) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if item in cache is still valid; if not, clear downloaded state
                                    boolean there = storageAvailable && activity.isCachedFileAvailable(item.fileName);
                                    if (there) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Playlist but no audio cache service
                AudioCacheService cs = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground always returns a boxed boolean, so the cast gets a real value; redraw
            // happens only when not cancelled and something changed.
            final Boolean changed = (Boolean)resultObj;
            if (!isCancelled() && changed) {
                // Refresh recyclerView to show any change of cache state
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
