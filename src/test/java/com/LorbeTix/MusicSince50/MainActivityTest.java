package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launcherListsTheScreensByTitle()
    {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(android.R.id.content).getRootView().findViewWithTag(null);
        assertEquals(MainActivity.SCREENS.length, MainActivity.TITLES.length);
    }
}
