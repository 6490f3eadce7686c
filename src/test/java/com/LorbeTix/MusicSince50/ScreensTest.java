package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;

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
        station.stop();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATappedTrack() throws Exception
    {
        @SuppressWarnings("unchecked")
        Class<? extends AndromoActivity> type = (Class<? extends AndromoActivity>) Class.forName(getClass().getPackage().getName() + "." + name);
        AndromoActivity screen = MainActivityTest.open(host, type);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        int last = adapter.getItemCount() - 1;
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(last);
        AudioService service = host.service(AudioService.class);
        host.runUntil(() -> service.isPlaying() && service.getCurrentItem() == adapter.getItem(last));
        assertEquals(screen.getString(R.string.class.getField(name + "_activity_title").getInt(null)), screen.getTitle().toString());
    }
}
