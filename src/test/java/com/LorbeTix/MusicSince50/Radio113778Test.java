/*
 * Drives the Radio113778 screen under Robolectric against a StationServer that is started on port
 * 8000 before each test and stopped after it. Most tests first call openExpanded, which waits
 * until the list shows its two entries. They then act through context-menu items, options items
 * and button clicks, and use the one Host to run pending work until a condition holds. The checks
 * read the playlist manager's status, the screen's track-info fields and the AudioService's state.
 */
package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.net.URL;

import station.StationServer;

/** Radio113778's jobs, with the station stand-in serving its station on port 8000. */
@RunWith(RobolectricTestRunner.class)
public class Radio113778Test
{
    /**
     * Each test instance uses this one Host to run the screen's pending work and to look up the
     * running AudioService, and every helper below goes through it.
     */
    private final Host host = new Host();
    private StationServer station;

    @Before
    public void startStation() throws Exception
    {
        // The station is started before the screen opens so the first playlist expansion can reach
        // the localhost:8000 stream URLs.
        station = new StationServer(8000);
        station.start();
    }

    @After
    public void stopStation()
    {
        // The null check and reset let a test stop the station early, as two tests here do,
        // without the @After call stopping it a second time.
        if (station != null) {
            station.stop();
            station = null;
        }
    }

    /**
     * Waits until an adapter exists holding exactly two items, then runs what is still pending so
     * later assertions see a settled screen, for example the playback that a fresh start begins.
     */
    private Radio113778 openExpanded()
    {
        Radio113778 screen = MainActivityTest.open(host, Radio113778.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        host.run();
        return screen;
    }

    /**
     * The item id carries the row index (0 for the first track, 1 for the second), and group id 6
     * is set with it before the item reaches onContextItemSelected.
     */
    private static MenuItem trackInfo(int index)
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        return item;
    }

    /**
     * The refresh item is looked up in the options menu Robolectric recorded for the screen, and
     * its expanded action view is what these tests read as the spinner.
     */
    private static MenuItem refreshItem(Radio113778 screen)
    {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void aFirstStartExpandsThePlaylistFilesIntoTheirStreams() throws Exception
    {
        Radio113778 screen = openExpanded();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        AudioItem first = (AudioItem) adapter.getItem(0);
        // The first row holds the stream URL the playlist file expanded into, not the playlist
        // file itself.
        assertEquals("http://localhost:8000/radio113778", first.uri);
        assertTrue(first.type.isLiveStream());
        assertEquals("Radio 113778", first.title);
        assertFalse(refreshItem(screen).isActionViewExpanded());
        // Saving can finish after the list appears, so the test keeps running work until the
        // status reads SAVED.
        host.runUntil(() -> Radio113778_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void anUnreachableStationEndsTheRefreshWithAnError()
    {
        // Stopping before the screen opens makes its first expansion fail, leaving no adapter on
        // the list.
        stopStation();
        Radio113778 screen = MainActivityTest.open(host, Radio113778.class);
        host.runUntil(() -> Radio113778_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
        assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
        // A manual refresh must show the spinner at once, even while the station is still down.
        screen.onOptionsItemSelected(refreshItem(screen));
        assertTrue("the spinner shows", refreshItem(screen).isActionViewExpanded());
        // The first expansion's error may reach the screen only now, so both are waited for.
        host.runUntil(() -> !refreshItem(screen).isActionViewExpanded()
                && Radio113778_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void trackInfoShowsTheStatusTheStationComputes() throws Exception
    {
        Radio113778 screen = openExpanded();
        // Opening the stream and reading one byte makes the station count one listener, which the
        // "Listeners: 1 of 1" check relies on; the connection stays open until track info shows.
        try (InputStream listener = new URL("http://localhost:8000/radio113778").openStream()) {
            listener.read();
            screen.onContextItemSelected(trackInfo(0));
            host.runUntil(() -> screen.showingTrackInfo);
        }
        // The title joins the station name, two line separators and the song the station reports.
        assertEquals("Radio 113778" + System.lineSeparator() + System.lineSeparator() + "Blue Suede Shoes", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.contains("Listeners: 1 of 1"));
        assertTrue(screen.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aStoppedStationLeavesTrackInfoToTheTrackItself() throws Exception
    {
        Radio113778 screen = openExpanded();
        // The station is stopped after expansion, so the list exists but the status request for
        // the row fails.
        stopStation();
        screen.onContextItemSelected(trackInfo(1));
        host.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Radio 113778 Lounge", screen.trackInfoTitle);
        assertEquals("Quiet songs since the fifties, live.", screen.trackInfoDescription);
        // With no station reply, the station part is an empty string rather than null, and no bad
        // page is recorded.
        assertEquals("", screen.trackInfoShoutcast);
        assertNull("an unreachable station is not a bad page", screen.lastBadHtml);
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    /**
     * Asserting visibility before returning makes a click on a hidden button fail the test instead
     * of passing silently.
     */
    private static View visible(AndromoActivity screen, int id)
    {
        View view = screen.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    @Test
    public void opensFromTheLauncherWithItsTracks()
    {
        Radio113778 screen = openExpanded();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create its row views, so
        // getChildAt(1) is the second row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Radio 113778 Lounge", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheScreenFollows()
    {
        Radio113778 screen = openExpanded();
        screen.onItemClick(1);
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("http://localhost:8000/radio113778-lounge", service().getCurrentItem().uri);
        visible(screen, R.id.pause);
        assertEquals("Radio 113778 Lounge", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The foreground notification's pending intent unwraps to the intent that reopens this
        // screen, flagged fromNotification.
        android.content.Intent reopen = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio113778.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // Pause, play and stop are clicked in turn, and each click must flip which of the play and
        // pause buttons is visible.
        visible(screen, R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        visible(screen, R.id.play);

        visible(screen, R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        visible(screen, R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        visible(screen, R.id.play);
        // After stop, the title falls back to the no_track string.
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aFreshStartPlaysTheFirstTrackAndPlayStartsItAgainAfterStop()
    {
        Radio113778 screen = openExpanded();
        // Opening the screen alone starts playback at index 0.
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        visible(screen, R.id.stop).performClick();
        host.run();
        // The receiver is registered after stop, so it collects only the broadcasts caused by the
        // next play click.
        java.util.List<String> states = new java.util.ArrayList<>();
        android.support.v4.content.LocalBroadcastManager.getInstance(screen).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                states.add(intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE"));
            }
        }, new android.content.IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED"));
        visible(screen, R.id.play).performClick();
        host.run();
        // Play after stop must broadcast exactly Preparing, then Playing, and must start again
        // from index 0.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Radio113778 screen = openExpanded();
        // Handling the home item returns true, finishes the screen and starts MainActivity.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
