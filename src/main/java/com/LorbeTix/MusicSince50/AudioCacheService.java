/*
 * Keeps an in-memory AudioCacheMap for one selected cache file, starts and tracks audio downloads
 * through FileDownloader, and hands saving, loading and cross-file updates to AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Those services report back through local broadcasts.
 * Four inner receivers, registered in onCreate and unregistered in onDestroy, turn those
 * broadcasts into map updates and into this service's own AudioCache broadcasts for the rest of
 * the app. Maps pass between components through the static cachesByName registry, keyed by cache
 * filename, while savingFilename and loadingFilename stop a second save or load of the same file
 * while one is in flight. The pendingDownloads set and the activeDownloads counter keep the
 * foreground notification up while downloads are outstanding. Comparing lastChangeTime with
 * lastSaveTime decides whether the map is saved when the last download ends or the service is
 * destroyed.
 */
package com.LorbeTix.MusicSince50;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods directly through the binder returned by onBind, while
 * started clients send actions to onStartCommand. Both paths reach the same downloadItem,
 * deleteItem, loadCache and saveCache methods, so either way of talking to the service sees the
 * same cacheMap and pending state.
 */
public class AudioCacheService extends Service implements MetadataLoader {

    /**
     * startForeground and the progress updates in FileDownloaderReceiver both use this id, so each
     * progress notify replaces the foreground notification instead of adding a second one.
     */
    private static final int AUDIO_DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates: in the
     * instance initializer, in switchCache and in onCreate.
     */
    private static final int DEFAULT_MAX_SIZE = 1024;
    private static final String PREFS_INDEX = "AudioCacheService";
    /**
     * Prefixed to a cache filename to form the preference key, so the file "a.cache" is tracked
     * under the key "notfound_a.cache".
     */
    private static final String PREFS_KEY_NOT_FOUND_NAME = "notfound_"; //$NON-NLS-1$
    /**
     * Static, so it is shared by every instance of this service and by the saver and loader in the
     * same process. It stays null until the first registerCache call creates it, which is why
     * getCache tests it for null.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * The map for the currently selected file. Every item query and update goes to it, and it is
     * set to null in onDestroy, which is why the public accessors test it first.
     */
    private AudioCacheMap cacheMap;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the save in flight, or empty. startSaving skips a request for this same name, and
     * AudioCacheSaverReceiver only accepts results that carry it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. loadCache skips a request for this same name, and the
     * loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches only react to results that
     * carry it.
     */
    private String loadingFilename;
    private String cacheFilename;
    /**
     * A file to load once the current save ends. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR when it is non-empty, then clears it.
     */
    private String pendingFilename;
    /**
     * URIs whose downloads this service is tracking. It is null rather than empty when nothing is
     * pending: every removal site sets it back to null once the set is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForegroundNotification calls not yet matched by
     * releaseForegroundNotification. The notification is removed when it returns to zero.
     */
    private int activeDownloads;
    /**
     * Stamped by statusCallback on each status change and after a load or merge. Both timestamps
     * start at zero, so before the first change hasUnsavedChanges is false.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener listener;
    /**
     * cacheFilename starts empty rather than null, so startSaving and saveIfChanged skip saving
     * and selectFile takes its merge branch until a file is first selected.
     */
    public AudioCacheService() {
        super();
        this.cacheFilename = ""; //$NON-NLS-1$
        this.pendingFilename = ""; //$NON-NLS-1$
    }

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // The map reports each delete it performs here. A success becomes a DELETED broadcast, and
        // a failure becomes an ERROR broadcast whose message names the path.
        @Override
        public final void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Assigned in onCreate. Each broadcast helper and receiver uses it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Every call raises activeDownloads. stopForeground runs only when the count comes back to
     * zero.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        // The same id is used on every call, so nested downloads share one foreground notification
        // instead of stacking new ones.
        startForeground(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Clamps the count at zero, so an extra release cannot drive it negative. Example: with two
     * downloads the count goes 2 to 1, and the service stays in the foreground; then 1 to 0, which
     * starts a save of unsaved changes and removes the notification with stopForeground(true).
     */
    private void releaseForegroundNotification() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    static int getDefaultMaxSize() {
        return DEFAULT_MAX_SIZE;
    }

    {
        // Instance initializers and field initializers run in source order before the constructor
        // body. deleteListener, declared above, is therefore already set here, but statusCallback,
        // declared below, is still null, which is why onCreate attaches it to the map afterwards.
        this.cacheMap = new AudioCacheMap(getDefaultMaxSize(), deleteListener);
    }
    /**
     * Attached as statusListener to each map that becomes current: in onCreate, in switchCache and
     * in the loader receiver's merge branch. Status changes on the selected map therefore reach
     * the rest of the app as local broadcasts.
     */
    private StatusListener statusCallback = new StatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.CacheState state) {
                // Moving lastChangeTime past lastSaveTime makes hasUnsavedChanges true, so the
                // next saveIfChanged, run when the last download is released or in onDestroy,
                // persists the change.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The state travels as its enum constant name, so a receiver can turn it back with
                // CacheItem.CacheState.valueOf.
                intent.putExtra("com.LorbeTix.MusicSince50.extra.STATUS", state.name());
                intent.putExtra("com.LorbeTix.MusicSince50.extra.FILE", filename);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(filename, state);
                }
            }
    };

    /**
     * Ignores a null or empty filename. A null map removes the entry for that name instead of
     * storing it. These checks also keep null keys and values out of the ConcurrentHashMap, which
     * rejects them.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) cachesByName = new ConcurrentHashMap<>();
            if (cachesByName != null) {
                if (map != null) {
                    cachesByName.put(filename, map);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cachesByName != null) ? cachesByName.get(filename) : null;
    }

    /**
     * Stores a persistent true flag under the "notfound_" key for this filename in the service's
     * private preferences. isMarkedNotFound reads that flag, and mergeAndDelete skips files that
     * carry it. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_INDEX, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_KEY_NOT_FOUND_NAME + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Skips a null or empty filename, a null cache and a repeat request for the name already being
     * saved. Saving a different name while a save runs overwrites savingFilename, so the earlier
     * save's result no longer matches and AudioCacheSaverReceiver ignores it.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Register the data in the static map for AudioCacheSaver
                registerCache(filename, cache);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.FILENAME", filename);
                this.savingFilename = filename;
                // Started as a foreground service; on Android O and later the platform requires
                // such a service to call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If nothing is registered under filename, a fresh empty map becomes current, is registered
     * under that name and an asynchronous load is started. Its data arrives later through
     * AudioCacheLoaderReceiver. Otherwise the registered map is adopted. cacheFilename is updated
     * in both cases.
     */
    private void switchCache(String filename, boolean syncTrackMap) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // The constructor takes the delete listener but not the status listener, so the status
            // listener is assigned separately on the next line.
            this.cacheMap = new AudioCacheMap(getDefaultMaxSize(), deleteListener);
            this.cacheMap.statusListener = statusCallback;
            registerCache(filename, this.cacheMap);
            loadCache(filename);
        } else {
            // A map taken from the registry may lack this service's listeners, so both are set
            // before it becomes current. Without this, its status changes and deletes would not be
            // broadcast.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusCallback;
            // The newly selected map absorbs the state of the map being replaced. When
            // syncTrackMap is false, or the map is already current, no merge happens.
            if (syncTrackMap && this.cacheMap != null && cache != this.cacheMap) {
                // Sync the track status flags to the newly selected cache
                cache.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cache;
        }
        this.cacheFilename = filename;
    }

    /**
     * Returns false for a null or empty filename and when the key was never written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_INDEX, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PREFS_KEY_NOT_FOUND_NAME + filename, false);
            }
        }
        return result;
    }

    /**
     * Saves under cacheFilename only when a change is newer than the last completed save. With an
     * empty cacheFilename, startSaving ignores the request.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(this.cacheFilename, this.cacheMap);
        }
    }

    /**
     * Sent by downloadItem instead of starting a download when the item is available, overwrite is
     * false and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", fromUri);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by selectFile before it switches away. The registry entry under the old name still
     * points at the old map, so replacing cacheMap right afterwards does not change what gets
     * saved.
     */
    private void saveCurrent() {
        registerCache(this.cacheFilename, this.cacheMap);
        saveCache(this.cacheFilename);
    }

    /**
     * A strict comparison of millisecond wall-clock stamps. lastSaveTime is only set when a SAVED
     * result arrives, so after a cancelled or failed save the changes still count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused. The PROGRESS branch and downloadItem change the content text and
     * progress on this same builder, so every other setting here carries over to each notification
     * built from it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") //$NON-NLS-1$
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which can differ from cacheFilename when
     * SAVE_CACHE names another file.
     */
    private void saveCache(String filename) {
        startSaving(filename, this.cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so adding a URI that is already pending does not grow the set.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(uri);
    }

    /**
     * Reacts to the five FileDownloader broadcasts. An event is applied when the download was
     * started for the selected cache file (filesMatch) or when the current map already knows the
     * URI. Other events are ignored, except DOWNLOADED results for other files, which are
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such events are handled only if the current map
            // contains the URI.
            boolean filesMatch = filename != null && filename.equals(AudioCacheService.this.cacheFilename);
            if ("com.LorbeTix.MusicSince50.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.TO_PATH");
                        // Marks the item as downloading and tracks it as pending, then repeats the
                        // event as an AudioCache DOWNLOADING broadcast. A URI added here without
                        // going through downloadItem has no matching startForegroundNotification
                        // call; the zero clamp in releaseForegroundNotification absorbs the
                        // release that follows later.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.LorbeTix.MusicSince50.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.TO_PATH");
                        // Sets the same item flag that deleteItem clears once the file is removed,
                        // then marks the item DOWNLOADED.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Computed before the URI is removed from pendingDownloads below, because
                        // isPending would return false after the removal. With filesMatch the
                        // release happens even for a URI that is not in the set.
                        boolean inPendingList = filesMatch || isPending(fromUri);
                        // The requester's PendingIntent is fired only when AUTOPLAY is true and
                        // the intent is present. A cancelled PendingIntent is ignored and the
                        // download is still reported.
                        if (intent.getBooleanExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast before the release, because the release may
                        // bring the count to zero, start a save and drop the notification.
                        broadcastDownloaded(fromUri, toPath);
                        if (inPendingList) {
                            releaseForegroundNotification();
                        }
                    }
                    // When the download belongs to another cache file, AudioCacheUpdater is asked
                    // to record it in that file. Example: the selected file is "b" and a result
                    // for "a" arrives; the updater gets "a", the URI as KEY and the path as PATH.
                    // This runs even when the current map also held the URI and was updated above.
                    if (! filesMatch) {
                        String toPath = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updater = new Intent("com.LorbeTix.MusicSince50.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    // Copies every extra of the downloader broadcast, including
                                    // any AUTOPLAY extras, before the three explicit extras below
                                    // overwrite their keys.
                                    if (intent != null) updater.putExtras(intent.getExtras());
                                    updater.putExtra("com.LorbeTix.MusicSince50.extra.AUDIO_CACHE_FILENAME", filename);
                                    updater.putExtra("com.LorbeTix.MusicSince50.extra.KEY", fromUri);
                                    updater.putExtra("com.LorbeTix.MusicSince50.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        // Missing extras read as 0. The (int) casts keep the low 32 bits, so byte
                        // counts above 2147483647 wrap when passed to setProgress.
                        long progress = intent.getLongExtra("com.LorbeTix.MusicSince50.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.LorbeTix.MusicSince50.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.TO_PATH");
                        String text;
                        // Shows only the last path segment: "/storage/Music/song.mp3" becomes
                        // "song.mp3". A backslash is used only when the path has no '/', a path
                        // with neither separator is shown whole, and a null path shows as empty
                        // text.
                        if (toPath != null) {
                            text = toPath;
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) pos = toPath.lastIndexOf('\\'); // Fall back to a Windows-style separator
                            if (pos >= 0) {
                                text = toPath.substring(pos + 1);
                            }
                        } else {
                            text = ""; //$NON-NLS-1$
                        }
                        NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)total, (int)progress, false);
                        Notification notification = builder.build();
                        // Same id as the foreground notification, so this updates it in place.
                        AudioCacheService.this.notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the item CANCELLED and frees its pending slot. No AudioCache broadcast is
                // sent here beyond the STATUS_CHANGE that statusCallback sends for the new status.
                String fromUri = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Read before the removal below, for the same reason as in the DOWNLOADED
                        // branch.
                        boolean inPendingList = filesMatch || isPending(fromUri);
                        if (inPendingList) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            releaseForegroundNotification();
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        // Marks the item ERROR. A message from the downloader is sent in the FILE
                        // extra of the ERROR broadcast, whereas broadcastErrorMessage uses
                        // ERROR_MESSAGE, so ERROR listeners see the text under either key
                        // depending on its source.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.LorbeTix.MusicSince50.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // The pending slot is freed and the notification count released only for a
                        // tracked download or one started for the selected file.
                        boolean inPendingList = filesMatch || isPending(fromUri);
                        if (inPendingList) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            releaseForegroundNotification();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFilename are acted on, so results of a superseded save are dropped.
     * All three outcomes clear savingFilename and start a deferred load if one is waiting, but
     * only SAVED moves lastSaveTime, so changes stay unsaved after a cancel or error and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent completeIntent = new Intent();
                    completeIntent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.SAVED");
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completeIntent.putExtra("com.LorbeTix.MusicSince50.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(completeIntent);
                    // Must be cleared, because startSaving refuses a request whose name equals
                    // savingFilename; later saves of this file would otherwise be skipped.
                    savingFilename = ""; //$NON-NLS-1$
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = ""; //$NON-NLS-1$
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = ""; //$NON-NLS-1$
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = ""; //$NON-NLS-1$
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = ""; //$NON-NLS-1$
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = ""; //$NON-NLS-1$
                    }
                }
            }
        }
    }

    // Receives results from AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A LOADED result with MERGE_AND_DELETE comes from mergeAndDelete. Without that extra, it
         * completes a loadCache request and is applied only if its file is still the selected one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.LorbeTix.MusicSince50.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename.length() > 0) {
                            // Merge track states from previous cache to currently selected cache
                            if (!filename.equals(cacheFilename)) {
                                // Example: "b" is selected with map B and mergeAndDelete("a")
                                // finishes loading map A. A absorbs B's state, A becomes current
                                // and is registered under "b", then file "a" is deleted from disk,
                                // marked not found and removed from the registry. If nothing is
                                // registered under "a", none of this happens and no LOADED
                                // broadcast is sent.
                                AudioCacheMap cache = getCache(filename);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.deleteListener = deleteListener;
                                        cache.statusListener = statusCallback;
                                        if (cache != cacheMap && cacheMap != null) {
                                            // Sync the track status flags to the newly selected cache
                                            cache.mergeFrom(cacheMap);
                                        }
                                        cacheMap = cache;
                                        registerCache(cacheFilename, cacheMap);
                                    }
                                    merged = true;
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs asynchronously and its
                                    // result is not used.
                                    File cacheFile = getFileStreamPath(filename);
                                    String cacheFilePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        }).execute(cacheFilePath);
                                    }
                                    // Once marked, later mergeAndDelete calls for this name return
                                    // without starting the loader again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cachesByName != null) {
                                        cachesByName.remove(filename);
                                    }
                                }
                            }
                        }
                        if (merged) {
                            // Notify listeners of change so they can update their UI
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Replace current cacheMap with loaded data
                        if (filename.equals(cacheFilename)) {
                            // If the registered map differs from the current one, it absorbs the
                            // current map's state and becomes current, so statuses changed while
                            // the load ran are kept.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            // Notify listeners of change so they can update their UI
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFilename lets loadCache start another load of this
                            // file later.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.LorbeTix.MusicSince50.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.LorbeTix.MusicSince50.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked so mergeAndDelete stops asking for
                // it. markNotFound ignores a null filename.
                if (mergeAndDelete) {
                    // The file to merge does not exist; mark it so mergeAndDelete skips it
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.LorbeTix.MusicSince50.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.LorbeTix.MusicSince50.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without marking the file, so a later
                // mergeAndDelete for it starts the loader again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Receives results from AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives results from updates that FileDownloaderReceiver sent for downloads belonging
         * to other cache files. A SAVED result may fire autoplay and always broadcasts DOWNLOADED;
         * CANCELLED and ERROR broadcast nothing. Every branch frees the pending slot and releases
         * the notification only if the key was tracked here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.PATH");
                    if (intent.getBooleanExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Checked before the removal below, which would otherwise make it false.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        releaseForegroundNotification();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        releaseForegroundNotification();
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        releaseForegroundNotification();
                    }
                }
            }
        }
    }

    /**
     * Skips a null or empty name and a repeat request while the same file is loading. Example: two
     * LOAD_CACHE requests for "a" before its result arrives start only one loader. The loader is
     * started with startService, not as a foreground service.
     */
    final void loadCache(String filename) {
        // Start loading cache from persistence
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.LorbeTix.MusicSince50.extra.FILENAME", filename);
                this.loadingFilename = filename;
                startService(intent);
                // A deferred request for this same file is now covered by this load, so it is
                // cleared and the saver receiver will not start it again.
                if (filename.equals(this.pendingFilename)) this.pendingFilename = ""; //$NON-NLS-1$
            }
        }
    }

    /**
     * Like the other item setters below, this does nothing once onDestroy has set cacheMap to
     * null.
     */
    public final void setItemSize(String uri, int fileSize) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemSize(uri, fileSize);
        }
    }

    public final void setItemStatusWithSize(String uri, int fileSize, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemStatusWithSize(uri, fileSize, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemStatus(uri, status);
        }
    }

    /**
     * Sent from both the downloader and the updater receivers, with the source URI and the local
     * path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", fromUri);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String uri, boolean value) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemFlag(uri, value);
        }
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached and overwrite
     * is false, or when a download was started. Returns false for a null map, an empty URI or no
     * network. Example: a cached file that exists raises the count from 0 to 1, sets READY,
     * broadcasts ALREADY_IN_CACHE, drops the count back to 0 and returns true.
     */
    public final boolean downloadItem(final String uri, final boolean overwrite, boolean autoplay, final PendingIntent autoplayPending) {
        if (isPending(uri)) {
            return true;
        }
        NotificationCompat.Builder builder = getNotificationBuilder()
                .setContentText("");
        Notification notification = builder.build();
        // Raised before the checks, so that each exit below either leaves a pending entry for the
        // downloader's result to release, or releases at once.
        this.startForegroundNotification(notification);
        if (this.cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // When the map reports the item available and overwrite is false, the file is
                // still checked on disk; a missing file falls through to a new download.
                if (!overwrite && this.cacheMap.isAvailable(uri)) {
                    String filePath = this.cacheMap.getItemPath(uri);
                    if (new File(filePath).exists()) {
                        this.cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                        this.broadcastAlreadyInCache(uri, filePath);
                        this.releaseForegroundNotification();
                        return true;
                    }
                }
                if (NetworkUtils.isConnected()) {
                    this.cacheMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);
                    // mkdirs returns false when the directory already exists; the result is not
                    // used.
                    File directory = new File(this.cacheMap.getDirectory());
                    directory.mkdirs();
                    // The map records getDownloadPath's value as the pending path, while the
                    // downloader is sent getItemPath's value as TO_PATH.
                    String toPath = this.cacheMap.getDownloadPath(uri);
                    this.cacheMap.setPendingPath(uri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", uri);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TO_PATH", this.cacheMap.getItemPath(uri));
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.ACCEPT_HEADER", "audio/*"); //$NON-NLS-1$
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", autoplay);
                    // Lets FileDownloaderReceiver match later broadcasts to this cache file
                    // through filesMatch, even if another file has been selected by then.
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.AUDIO_CACHE_FILENAME", this.cacheFilename);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayPending != null) {
                        intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", autoplayPending);
                    }
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.OVERWRITE", overwrite);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.LorbeTix.MusicSince50.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // Kick off the download service
                    startService(intent);
                    // Tracked only after the start request, so an early exit above never leaves a
                    // pending URI behind.
                    addPendingDownload(uri);
                    return true;
                }
            }
        }
        // Reached when there is no map, the URI is empty, or there is no network; it undoes the
        // count raised above.
        this.releaseForegroundNotification();
        return false;
    }

    /**
     * Returns an empty string when no map is loaded.
     */
    public final String getCacheDirectory() {
        String dir = ""; //$NON-NLS-1$
        if (this.cacheMap != null) {
            dir = this.cacheMap.getDirectory();
        }
        return dir;
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", uri);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure with no detail: the FILE extra is an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.FILE", ""); //$NON-NLS-1$
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must be non-null, because length() is called on it. Files marked not found and the
     * selected file are skipped. loadingFilename is not set, so this loader runs alongside any
     * regular load, and its result is handled by the merge branch of AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String filename) {
        // Attempt to load this file and merge its status updates then delete it
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(this.cacheFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FILENAME", filename);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Carries both the message and the item it concerns. The downloader's own ERROR broadcasts are
     * relayed with the message under FILE instead.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must be non-null. If it is the current file, nothing happens. If another file is
     * current, that file is saved, then the new map replaces it without merging. If no file was
     * current yet, the new map absorbs the in-memory state. If there is no map, the switch also
     * happens without merging.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.cacheFilename)) {
                    // No change
                    return;
                }
                // Save current cache map
                if (this.cacheFilename != null && this.cacheFilename.length() > 0) {
                    this.saveCurrent();
                } else {
                    // No cache file was in use before, so merge the present map into the new one.
                    this.switchCache(filename, true);
                    return;
                }
            }
            this.switchCache(filename, false);
        }
    }

    /**
     * False for a null URI and whenever nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Shorthand for a download that keeps an existing cached file and does not autoplay.
     */
    public final boolean download(String uri) {
        return this.downloadItem(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; other states are ignored. The status changes
     * later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (this.cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState status = this.cacheMap.getItemStatus(uri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.LorbeTix.MusicSince50.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", uri);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.AUDIO_CACHE_FILENAME", this.cacheFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the map reports the item available, even though the delete runs
     * asynchronously and may fail; a failure is only reported through an ERROR broadcast. An empty
     * path also returns true, with no change made.
     */
    public final boolean deleteItem(final String uri) {
        boolean result = false;
        if (this.cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (this.cacheMap.isAvailable(uri)) {
                    result = true;
                    final String path = this.cacheMap.getItemPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    // After a successful delete, the item's flag is cleared and
                                    // its status set to READY, then DELETED is broadcast with the
                                    // removed path.
                                    if (result) {
                                        cacheMap.setItemFlag(uri, false);
                                        cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so the entry is reset at once, with no
                            // DELETED broadcast.
                            this.cacheMap.setItemFlag(uri, false);
                            this.cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is loaded.
     */
    public final CacheItem getItem(String uri) {
        CacheItem result;
        if (this.cacheMap != null) {
            result = this.cacheMap.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * False when no map is loaded.
     */
    public final boolean hasItem(String uri) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.contains(uri);
        }
        return result;
    }

    /**
     * False when no map is loaded.
     */
    public final boolean isAvailable(String uri) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.isAvailable(uri);
        }
        return result;
    }

    /**
     * Returns an empty string when no map is loaded.
     */
    public final String getItemPath(String uri) {
        String result = ""; //$NON-NLS-1$
        if (this.cacheMap != null) {
            result = this.cacheMap.getItemPath(uri);
        }
        return result;
    }

    /**
     * Returns an empty string when no map is loaded.
     */
    public final String getTempPath(String uri) {
        String result = ""; //$NON-NLS-1$
        if (this.cacheMap != null) {
            result = this.cacheMap.getTempPath(uri);
        }
        return result;
    }

    /**
     * Sent after a regular load has been applied and after a merge, so listeners can redraw from
     * the new map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and loads; only the filename tells listeners which one it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.LorbeTix.MusicSince50.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the Binder subclass linked to this Service
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because the receivers registered below and every broadcast helper use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later a notification needs a channel. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a private map, then attaches
        // statusCallback, which the instance initializer could not do because the field was still
        // null then.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            // Create an empty cache
            this.cacheMap = new AudioCacheMap(getDefaultMaxSize(), deleteListener);
        }
        this.cacheMap.statusListener = statusCallback;
        // The null checks keep a receiver from being registered twice for the same instance. The
        // saving and loading names are reset here so that no request is treated as already in
        // flight.
        if (this.fileDownloaderReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.LorbeTix.MusicSince50.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.LorbeTix.MusicSince50.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.LorbeTix.MusicSince50.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("com.LorbeTix.MusicSince50.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.LorbeTix.MusicSince50.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, dlFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.LorbeTix.MusicSince50.AudioCacheSaver.broadcast.SAVED");
            dlFilter.addAction("com.LorbeTix.MusicSince50.AudioCacheSaver.broadcast.CANCELLED");
            dlFilter.addAction("com.LorbeTix.MusicSince50.AudioCacheSaver.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, dlFilter);
                this.savingFilename = ""; //$NON-NLS-1$
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.LorbeTix.MusicSince50.AudioCacheLoader.broadcast.LOADED");
            dlFilter.addAction("com.LorbeTix.MusicSince50.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            dlFilter.addAction("com.LorbeTix.MusicSince50.AudioCacheLoader.broadcast.CANCELLED");
            dlFilter.addAction("com.LorbeTix.MusicSince50.AudioCacheLoader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, dlFilter);
                this.loadingFilename = ""; //$NON-NLS-1$
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.LorbeTix.MusicSince50.AudioCacheUpdater.broadcast.SAVED");
            dlFilter.addAction("com.LorbeTix.MusicSince50.AudioCacheUpdater.broadcast.CANCELLED");
            dlFilter.addAction("com.LorbeTix.MusicSince50.AudioCacheUpdater.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                localBroadcastManager.registerReceiver(this.updaterReceiver, dlFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result can change state during teardown.
        if (this.fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename before saveIfChanged below lets a final save of the selected
            // file start even if an earlier save of it is still running.
            this.savingFilename = ""; //$NON-NLS-1$
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = ""; //$NON-NLS-1$
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The saver gets the map through the registry under cacheFilename, so it still has the map
        // after cacheMap is set to null below.
        saveIfChanged();
        // Detaching both listeners stops a map kept in the registry from calling back into this
        // destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only calls the base implementation; the cache map is kept.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because equals is called on the result of
        // getAction(). START and SET_ITEM have empty branches and only make sure the service is
        // running.
        String action = intent.getAction();
        if (action.equals("com.LorbeTix.MusicSince50.AudioCache.action.START")) {
        } else if (action.equals("com.LorbeTix.MusicSince50.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
            // A missing or empty FILENAME falls back to the selected file. If neither is set,
            // startSaving ignores the empty name.
            if ((filename == null || filename.length() == 0) && cacheFilename != null && cacheFilename.length() > 0) {
                // Not asking to switch to a different filename, so use the currently selected one.
                filename = cacheFilename;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.LorbeTix.MusicSince50.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always starts; with it true the save starts only
            // if hasUnsavedChanges is true.
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.LorbeTix.MusicSince50.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && cacheFilename != null && cacheFilename.length() > 0) {
                // Not asking to switch to a different filename, so use the currently selected one.
                filename = cacheFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.LorbeTix.MusicSince50.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.LorbeTix.MusicSince50.extra.OVERWRITE", false);
            boolean isAutoplay = intent.getBooleanExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT");
            // The boolean result of downloadItem is not reported back to the caller that sent the
            // intent.
            this.downloadItem(uri, overwrite, isAutoplay, autoplayIntent);
        } else if (action.equals("com.LorbeTix.MusicSince50.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FROM_URI");
            this.deleteItem(uri);
        }
        // START_NOT_STICKY: after the system kills the service, it is not recreated unless a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Only calls the base implementation; downloads keep running after the task is removed.
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // True to tell system call onRebind with new intent connections.
        return true;
    }
}
