/*
 * Runs one scenario for each of three music screens. The screen is opened, and context group 12 on
 * row 2 is selected; the test then waits until the cache service reports that row's URI as
 * available and its file exists. Storage permission is then granted, external storage is mounted,
 * and group 2 on row 0 is selected, after which the default notification sound must become set. A
 * StationServer on port 8000 runs for the whole of each scenario.
 */
package com.LorbeTix.MusicSince50;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.Collection;

import station.StationServer;

/** The music screens beside Audio397810 download their web track for offline and set a sound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MusicScreensTest
{
    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{Audio396550.class}, {Audio397116.class}, {Audio397604.class}});
    }

    private final Class<? extends AndromoActivity> type;
    /**
     * Each parameter gets a new instance, so each screen runs with a fresh Host and a reset
     * broadcast manager.
     */
    private final Host host = new Host();
    private StationServer station;

    public MusicScreensTest(Class<? extends AndromoActivity> type)
    {
        this.type = type;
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

    /**
     * The item id is also the row index that the screen reads back.
     */
    private static RoboMenuItem contextItem(int group, int index)
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void theWebTrackDownloadsForOfflineAndASongBecomesTheNotificationSound()
    {
        AndromoActivity screen = MainActivityTest.open(host, type);
        host.run();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Row 2's URI is read first, because the wait below checks the cache for exactly that URI.
        String web = ((AudioItem) adapter.getItem(2)).uri;
        screen.onContextItemSelected(contextItem(12, 2));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waiting only on the availability flag is not enough, since the item path must also exist
        // on disk.
        host.runUntil(() -> cache.isAvailable(web) && new java.io.File(cache.getItemPath(web)).exists());

        // Permission and mounted storage are given only now, after the download, so the caching
        // step runs without them.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(contextItem(2, 0));
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }
}
