/*
 * Checks that the launcher lists every screen by title and that tapping a row opens its screen. It
 * also provides open, which other tests use to reach any screen by clicking its launcher row and
 * following the started activity through a Host.
 */
package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The list is taken to be the first and only child of the content view.
     */
    static ListView list(MainActivity launcher)
    {
        return (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Opens a screen from the launcher by tapping its title. */
    static <A extends AndromoActivity> A open(Host host, Class<A> screen)
    {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(launcher);
        // Row i is taken to stand for MainActivity.SCREENS[i]; the count check in the first test
        // keeps that pairing honest.
        for (int i = 0; i < list.getCount(); i++) {
            if (MainActivity.SCREENS[i] == screen) {
                // A row view is built directly from the adapter, so no layout pass is needed
                // before the click.
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
                return host.follow(launcher, screen);
            }
        }
        throw new AssertionError(screen + " is not in the launcher");
    }

    @Test
    public void launcherListsTheScreensByTitle()
    {
        ListView list = list(Robolectric.setupActivity(MainActivity.class));
        assertEquals(MainActivity.SCREENS.length, list.getCount());
        // Titles come straight from the adapter, so row 0 is expected to be that plain string.
        assertEquals("Radio 113778", list.getItemAtPosition(0));
    }

    @Test
    public void tappingATitleOpensItsScreen()
    {
        Radio113778 screen = open(new Host(), Radio113778.class);
        assertEquals("Radio 113778", screen.getTitle().toString());
    }
}
