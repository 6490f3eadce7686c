package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Radio113778Test
{
    private final Host host = new Host();

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    private static View visible(AndromoActivity screen, int id)
    {
        View view = screen.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    @Test
    public void opensFromTheLauncherWithItsTracks()
    {
        Radio113778 screen = MainActivityTest.open(host, Radio113778.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Radio 113778 Lounge", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheScreenFollows()
    {
        Radio113778 screen = MainActivityTest.open(host, Radio113778.class);
        screen.onItemClick(1);
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("http://localhost:8000/radio113778-lounge", service().getCurrentItem().uri);
        visible(screen, R.id.pause);
        assertEquals("Radio 113778 Lounge", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        android.content.Intent reopen = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio113778.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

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
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aFreshStartPlaysTheFirstTrackAndPlayStartsItAgainAfterStop()
    {
        Radio113778 screen = MainActivityTest.open(host, Radio113778.class);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        visible(screen, R.id.stop).performClick();
        host.run();
        java.util.List<String> states = new java.util.ArrayList<>();
        android.support.v4.content.LocalBroadcastManager.getInstance(screen).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                states.add(intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE"));
            }
        }, new android.content.IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED"));
        visible(screen, R.id.play).performClick();
        host.run();
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Radio113778 screen = MainActivityTest.open(host, Radio113778.class);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
