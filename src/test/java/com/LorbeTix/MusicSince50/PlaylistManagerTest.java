/*
 * Drives the playlist manager services through start intents and checks the broadcasts they answer
 * with. send builds an explicit intent whose action is prefix + "action." + name. It fills a
 * default filename and the given max age, starts the service through the Host, and waits for the
 * first broadcast. listen registers for the five broadcast actions under a prefix. State carries
 * across steps through each manager's static playlist and the JSON file in the app's files
 * directory, so the order of sends in each test matters.
 */
package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions are named per screen, while extras share the one prefix below; both must equal the
     * manager's strings exactly or no broadcast comes back and runUntil fails after ten seconds.
     */
    private static final String PREFIX = "com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.";
    private static final String EXTRA = "com.LorbeTix.MusicSince50.PlaylistManager.extra.";
    private final Host host = new Host();
    private final List<Intent> received = new ArrayList<>();

    private Intent send(String action, long maxAge)
    {
        return send(PREFIX, Radio113778_PlaylistManager.class, action, maxAge, null);
    }

    private Intent send(String prefix, Class<?> manager, String action, long maxAge, Intent extras)
    {
        // Earlier replies are cleared first, so received.get(0) is always the answer to this send.
        received.clear();
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A caller's own FILENAME wins; the default only fills the gap.
        if (!intent.hasExtra(EXTRA + "FILENAME")) {
            intent.putExtra(EXTRA + "FILENAME", "Radio113778_playlist.json");
        }
        // The max age is always set from the argument, overwriting any value in the extras.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.runUntil(() -> !received.isEmpty());
        return received.get(0);
    }

    private void listen(String prefix)
    {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void aSavedPlaylistIsLoadedBackWhileYoungerThanItsMaxAge() throws Exception
    {
        listen(PREFIX);
        // The file does not exist yet, so the first LOAD can only report NOT_FOUND; 86400000 ms is
        // one day.
        assertEquals("NOT_FOUND", send("LOAD", 86400000L).getStringExtra(EXTRA + "STATUS"));

        Playlist saved = PlaylistTest.threeTracks();
        // SAVE writes whatever playlist is held statically, so it is set here first.
        Radio113778_PlaylistManager.setLoadedPlaylist(saved);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send("SAVE", 0).getAction());

        // Clearing the static copy makes the LOAD below the only way for a playlist to come back.
        Radio113778_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", send("LOAD", 86400000L).getAction());
        Playlist loaded = Radio113778_PlaylistManager.getLoadedPlaylist();
        assertEquals(true, loaded.matches(saved));
        // The folder is expected to survive the file round trip unchanged.
        assertEquals("Screen/playlist_0", loaded.folder);

        // After five milliseconds the saved file is older than the 1 ms max age, so this LOAD must
        // be refused as STALE.
        Thread.sleep(5);
        Intent stale = send("LOAD", 1L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A lone "{" is not valid JSON, so the load fails, and the failure status is also
        // persisted where readStatus finds it.
        java.nio.file.Files.write(host.app.getFileStreamPath("Radio113778_playlist.json").toPath(), "{".getBytes());
        assertEquals("ERROR_LOADING", send("LOAD", 86400000L).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio113778_PlaylistManager.readStatus(host.app));
    }

    /** The manager whose screen is not in the app expands, saves and loads when it is started. */
    @Test
    public void theShoutcastManagerExpandsSavesAndLoads() throws Exception
    {
        String prefix = "com.LorbeTix.MusicSince50.Shoutcastradio_1604001533_08fc9f1868.PlaylistManager.";
        Class<?> manager = Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.class;
        listen(prefix);
        // EXPAND fetches the track files from port 8000, so the server runs only around that send;
        // the finally block frees the port even if the assertion fails.
        StationServer station = new StationServer(8000);
        station.start();
        try {
            // An empty playlist to expand; the manager fills it from the four resource arrays
            // below.
            Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder("Shoutcast", "Shoutcast/radio_playlist_0");
            Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.setCurrentPlaylist(skeleton.build());
            Intent arrays = new Intent();
            arrays.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio113778_track_files);
            arrays.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio113778_track_titles);
            arrays.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio113778_track_descriptions);
            arrays.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio113778_track_types);
            arrays.putExtra(EXTRA + "FILENAME", "Shoutcast_playlist.json");
            // With this flag, EXPAND is followed by a second broadcast, PLAYLIST_SAVED, which is
            // waited for below.
            arrays.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", send(prefix, manager, "EXPAND", 0, arrays).getAction());
        } finally {
            station.stop();
        }
        Playlist expanded = Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.getCurrentPlaylist();
        // Item 1 must now hold the stream URI read from the station, not the playlist file.
        assertEquals("http://localhost:8000/radio113778-lounge", expanded.getItem(1).uri);
        // The save reply may arrive after send has returned, so the test waits for a second entry.
        host.runUntil(() -> received.size() > 1);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());

        // Only the filename is supplied; send adds the one-day max age.
        Intent file = new Intent().putExtra(EXTRA + "FILENAME", "Shoutcast_playlist.json");
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", send(prefix, manager, "LOAD", 86400000L, file).getAction());
        assertEquals(true, Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.getCurrentPlaylist().matches(expanded));
    }
}
