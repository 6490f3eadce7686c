/*
 * Runs the same three checks against each screen in MainActivity.SCREENS except Radio113778 and
 * Audio397810, one parameterized run per screen, named by its simple class name. open() turns that
 * name back into a class in this package, opens it through MainActivityTest.open and waits for a
 * non-empty list. The tests then use the last row for track info and playback, or the share item.
 * A StationServer on port 8000 runs during each test so stream entries can be reached.
 */
package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import station.StationServer;

/** Each screen opens from the launcher, lists its tracks and plays the one tapped. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * The "{0}" pattern labels each run with the screen's simple name, which the constructor
     * receives.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : MainActivity.SCREENS) {
            if (screen != Radio113778.class && screen != Audio397810.class) {
                screens.add(new Object[] {screen.getSimpleName()});
            }
        }
        return screens;
    }

    private final String name;
    private final Host host = new Host();
    private StationServer station;

    public ScreensTest(String name)
    {
        this.name = name;
    }

    @Before
    public void startStation() throws Exception
    {
        station = new StationServer(8000);
        station.start();
    }

    @After
    public void stopStation()
    {
        // No test here stops the station early, so unlike Radio113778Test this needs no null
        // check.
        station.stop();
    }

    private AndromoActivity screen;
    private PlaylistAdapter adapter;

    private void open() throws Exception
    {
        // The class is rebuilt as this package plus the simple name, so every listed screen must
        // live in this test's package.
        @SuppressWarnings("unchecked")
        Class<? extends AndromoActivity> type = (Class<? extends AndromoActivity>) Class.forName(getClass().getPackage().getName() + "." + name);
        screen = MainActivityTest.open(host, type);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Screens list different numbers of tracks, so any non-empty list counts as loaded.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        adapter = (PlaylistAdapter) list.getAdapter();
    }

    private static String text(android.app.Dialog dialog, int id)
    {
        android.widget.TextView view = (android.widget.TextView) dialog.findViewById(id);
        // A missing or hidden view counts as empty text, so only visible text reaches the combined
        // string.
        return view != null && view.getVisibility() == android.view.View.VISIBLE ? view.getText().toString() : "";
    }

    /** The context menu's track info: a station's status for a stream, the tags for a file. */
    @Test
    public void trackInfoShowsWhatTheStationOrTheFileTells() throws Exception
    {
        open();
        int last = adapter.getItemCount() - 1;
        AudioItem item = (AudioItem) adapter.getItem(last);
        String expected = "Blue Suede Shoes";
        // For a file entry, Robolectric's metadata retriever is given an artist for that uri so
        // the dialog has a known tag to show; a stream is expected to show the station's song.
        if (!item.type.isLiveStream()) {
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                    org.robolectric.shadows.util.DataSource.toDataSource(item.uri, new java.util.HashMap<String, String>()),
                    android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station");
            expected = "The Station";
        }
        org.robolectric.fakes.RoboMenuItem trackInfo = new org.robolectric.fakes.RoboMenuItem(last);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // The wait lasts until the latest dialog is showing and already holds title_text, so the
        // reads below find the views.
        host.runUntil(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String shown = text(dialog, R.id.title_text) + text(dialog, R.id.artist_text) + text(dialog, R.id.description_text);
        assertTrue(shown, shown.contains(expected));
    }

    @Test
    public void shareSendsTheScreensText() throws Exception
    {
        open();
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.share));
        android.content.Intent started = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        // Share may be wrapped in a chooser whose EXTRA_INTENT holds the ACTION_SEND intent;
        // without one, the started intent is itself the send.
        android.content.Intent send = started.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        send = send != null ? send : started;
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT).length() > 0);
    }

    @Test
    public void opensFromTheLauncherAndPlaysPausesAndStopsATrack() throws Exception
    {
        open();
        int last = adapter.getItemCount() - 1;
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(last);
        AudioService service = host.service(AudioService.class);
        // The == check requires the service to play the very item object the adapter holds.
        host.runUntil(() -> service.isPlaying() && service.getCurrentItem() == adapter.getItem(last));
        // The list the service plays keeps the screen's asset folder through its expansion.
        assertTrue(String.valueOf(service.getPlaylist().folder).startsWith(name + "/"));
        // The expected title is found by reflection as the string resource named from the screen's
        // name plus "_activity_title".
        assertEquals(screen.getString(R.string.class.getField(name + "_activity_title").getInt(null)), screen.getTitle().toString());

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(service::isPaused);
        // Stop goes through the options menu here, while pause is a button click.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
        host.runUntil(service::isStopped);
    }
}
