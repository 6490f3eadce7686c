/*
 * A queued service that fetches one address into a local path per request and reports each stage
 * by local broadcast. onStartCommand runs on the main thread and records cancel requests by
 * address in a concurrent set. The worker thread checks that set before it connects and after
 * every read, so a cancel can stop a download that is waiting or running. Data is written to a
 * .part file and renamed onto the target only when it is complete.
 */
package com.LorbeTix.MusicSince50;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time into a temporary file beside its target, then renames it, and
 * says how it goes: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. CANCEL is taken
 * on the main thread, so it stops the download that is running.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.LorbeTix.MusicSince50.extra.";
    /**
     * Addresses asked to be cancelled. The main thread adds to this set and the worker thread
     * removes from it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.LorbeTix.MusicSince50.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel intent is still queued after this; onHandleIntent later sees its action and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only requests without an action are downloads; the queued CANCEL intents end here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel that arrived while this request waited in the queue ends it before any
        // connection is made.
        if (cancelled.remove(from)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // For a target /music/a.mp3 the data goes to /music/a.mp3.part, so the target never holds
        // a partial file.
        File temp = new File(target.getPath() + ".part");
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A reply other than 200, such as 404, becomes an ERROR whose message is the code
                // followed by the server's reason text.
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before the check, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException(type);
            }
            // This is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                // Each read of at most 16 KB is checked for a cancel, written, and then reported
                // as a PROGRESS event with the running byte count.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(from)) {
                        // The stream is closed before the .part file is deleted. The return still
                        // runs the finally block that disconnects.
                        out.close();
                        temp.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast("PROGRESS", intent, progress);
                }
            }
            // The rename is the step that makes the target appear. If it fails, the ERROR path
            // deletes the .part file.
            if (!temp.renameTo(target)) {
                throw new IOException(target.getPath());
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // Any I/O failure, including a refused type or a failed rename, removes the partial
            // file before ERROR is sent.
            temp.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends the event with the request's extras (address, target, cache file, autoplay). */
    private void broadcast(String event, Intent request, Intent extras)
    {
        // The action is the broadcast prefix plus the event name, for example ending in
        // broadcast.PROGRESS. The request's extras are added first, so the extra intent's values
        // win on a shared key.
        Intent intent = new Intent("com.LorbeTix.MusicSince50.FileDownloader.broadcast." + event);
        // A receiver's filter must include the default category, because all of an intent's
        // categories must appear in a matching filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
