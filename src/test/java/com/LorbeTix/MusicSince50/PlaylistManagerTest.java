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

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String PREFIX = "com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.";
    private static final String EXTRA = "com.LorbeTix.MusicSince50.PlaylistManager.extra.";
    private final Host host = new Host();
    private final List<Intent> received = new ArrayList<>();

    private Intent send(String action, long maxAge)
    {
        received.clear();
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Radio113778_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Radio113778_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.runUntil(() -> !received.isEmpty());
        return received.get(0);
    }

    @Test
    public void aSavedPlaylistIsLoadedBackWhileYoungerThanItsMaxAge() throws Exception
    {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        assertEquals("NOT_FOUND", send("LOAD", 86400000L).getStringExtra(EXTRA + "STATUS"));

        Playlist saved = PlaylistTest.threeTracks();
        Radio113778_PlaylistManager.setLoadedPlaylist(saved);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send("SAVE", 0).getAction());

        Radio113778_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", send("LOAD", 86400000L).getAction());
        Playlist loaded = Radio113778_PlaylistManager.getLoadedPlaylist();
        assertEquals(true, loaded.matches(saved));
        assertEquals("Screen/playlist_0", loaded.folder);

        Thread.sleep(5);
        Intent stale = send("LOAD", 1L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }
}
