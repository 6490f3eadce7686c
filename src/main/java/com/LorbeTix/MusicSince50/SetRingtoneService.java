/*
 * Handles one intent per call on IntentService's worker thread. It reads an AudioItem, an optional
 * asset folder and a ringtone type from the extras, and opens the track from the app's assets or
 * from its url. It writes a copy into the matching public folder with a media store entry and
 * makes that entry the default sound for the type. The outcome always leaves as a local broadcast
 * whose action ends in RINGTONE_SET or ERROR.
 */
package com.LorbeTix.MusicSince50;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, registers it with the media store and makes it the ringtone,
 * notification sound or alarm (RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4).
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.LorbeTix.MusicSince50.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        // The AUDIO_ITEM extra is required, because fileName reads item.uri before the try block.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        // Any type other than TYPE_ALARM or TYPE_NOTIFICATION, including a combined value, goes to
        // the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Takes the text after the last slash: "music/late_show.mp3" gives "late_show.mp3", and a
        // uri with no slash is used whole.
        String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Folder "tracks" and uri "a.mp3" give the asset path "tracks/a.mp3"; a null or empty
        // folder uses the uri as is.
        String asset = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage takes the file through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert leaves out null, so nothing is copied and the result stays
                // ERROR.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The file is opened before the media store insert, so it exists even when the
                // insert returns null.
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (out != null) {
                // Closes the output stream before the ringtone is set.
                try (OutputStream o = out) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        o.write(buffer, 0, n);
                    }
                }
            }
            if (uri != null && out != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
