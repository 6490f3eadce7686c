/*
 * Robolectric tests that drive Audio397810 through its buttons, menus and context-menu actions.
 * They check the AudioService and AudioCacheService the screen talks to: playback and seeking,
 * saved shuffle and repeat modes, downloading and removing a web track, setting an alarm sound,
 * sharing, and reading tags. A local StationServer on port 8000 starts before each test and stops
 * after it. Each action is followed by a host run before anything is asserted.
 */
package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

import station.StationServer;

/** Audio397810's jobs; the station stand-in serves its web track on port 8000. */
@RunWith(RobolectricTestRunner.class)
public class Audio397810Test
{
    /**
     * The playlist's third row, index 2, holds this track in the context-menu tests.
     */
    private static final String WEB_TRACK = "http://localhost:8000/music/late_show.mp3";
    private final Host host = new Host();
    private StationServer station;
    private Audio397810 screen;

    @Before
    public void open() throws Exception
    {
        station = new StationServer(8000);
        station.start();
        // Opened only after the station is up, so the web track is served from its first request.
        screen = MainActivityTest.open(host, Audio397810.class);
        host.run();
    }

    @After
    public void stopStation()
    {
        station.stop();
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    /**
     * Builds a context-menu item whose group id is the action code and whose item id is the row
     * index; the tests hand this pair to onContextItemSelected.
     */
    private static MenuItem contextItem(int group, int index)
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private String row(int index)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 1600 pixels makes the RecyclerView create its row
        // views. getChildAt counts laid-out children, which match adapter positions only while the
        // list is scrolled to its top.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return ((TextView) list.getChildAt(index).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void playsItsFilesWithNextPreviousAndSeeking()
    {
        // The playlist holds three tracks, and playback waits for the play button.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("a music screen waits for a tap", AudioService.PlaybackState.Stopped, service().getState());
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("rock_around.mp3", service().getCurrentItem().uri);
        assertEquals("3:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("slow_dance.mp3", service().getCurrentItem().uri);
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("rock_around.mp3", service().getCurrentItem().uri);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, asking for 60000 ms,
        // one minute into the track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60_000, true);
        host.run();
        assertEquals(60_000, service().getPosition());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndAppliedByTheService()
    {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // Both modes are kept by enum name in the AudioActivity preferences file.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void aDownloadedFileIsKeptShownOfflineAndPlayedFromTheCache()
    {
        screen.onContextItemSelected(contextItem(12, 2));
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.runUntil(() -> cache.isAvailable(WEB_TRACK));
        File file = new File(cache.getItemPath(WEB_TRACK));
        assertTrue(file.exists());
        // Integer arithmetic runs left to right: 441000 / 1152 truncates to 382, times 417 gives
        // 159294, plus 128 gives 159422 bytes.
        assertEquals(10 * 44100 / 1152 * 417 + 128, file.length());
        // Waits until the row text shows the pinned cache entry.
        host.runUntil(() -> screen.getString(R.string.row_offline).equals(row(2)));

        android.net.ConnectivityManager network = (android.net.ConnectivityManager) screen.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network and mounted storage, the sync runs offline.
        shadowOf(network).setActiveNetworkInfo(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An inner-class task; its activity field is set by hand before execute.
        Audio397810.CacheSyncTask sync = screen.new CacheSyncTask();
        sync.activity = screen;
        sync.execute();
        host.run();
        assertTrue("a file kept for offline use stays kept offline", cache.isAvailable(WEB_TRACK));
        // downloadItem still returns true for a file that is already cached.
        assertTrue(cache.downloadItem(WEB_TRACK, false, false, null));
        assertTrue("a file already in the cache leaves the foreground", shadowOf(cache).isForegroundStopped());

        screen.onItemClick(2);
        host.run();
        assertEquals(WEB_TRACK, service().getCurrentItem().uri);
        assertTrue("played from the cache", !service().isStreaming());

        // Group 19 on the same row removes the file again.
        screen.onContextItemSelected(contextItem(19, 2));
        host.runUntil(() -> !cache.isAvailable(WEB_TRACK));
        assertTrue(!file.exists());
    }

    @Test
    public void getAndPlayStartsPlaybackOnceTheFileIsIn()
    {
        screen.onContextItemSelected(contextItem(11, 2));
        // Group 11 fetches row 2, and the test waits until that track is playing.
        host.runUntil(() -> service().isPlaying() && WEB_TRACK.equals(service().getCurrentItem().uri));
        assertTrue(host.service(AudioCacheService.class).isAvailable(WEB_TRACK));
    }

    @Test
    public void anAlarmSoundIsSetWithRingtoneTypeFour()
    {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(contextItem(3, 1));
        // peekNextStartedService leaves the intent queued; type 4 is RingtoneManager.TYPE_ALARM.
        Intent set = shadowOf(host.app).peekNextStartedService();
        assertEquals(4, set.getIntExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", 0));
        // Passes once the service has made the copy the default alarm sound.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void shareSendsTheNowPlayingText()
    {
        screen.onItemClick(0);
        host.run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Intent.createChooser wraps the send intent in EXTRA_INTENT; a send intent started
        // directly has no such extra, so it is checked itself.
        if (send == null) {
            send = chooser;
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Rock Around"));
    }

    @Test
    public void trackInfoOnAWebFileShowsItsTags()
    {
        // Shadow metadata is keyed by url and headers, so this empty header map must match what
        // the screen's retriever is given.
        DataSource source = DataSource.toDataSource(WEB_TRACK, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Late Show");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1958");
        screen.onContextItemSelected(contextItem(6, 2));
        host.runUntil(() -> screen.showingTrackInfo);
        assertEquals("The Station", screen.trackInfoArtist);
        assertEquals("1958", screen.trackInfoYear);
        assertEquals("A placeholder for a song on the web.", screen.trackInfoDescription);
    }
}
