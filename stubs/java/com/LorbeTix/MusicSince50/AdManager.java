package com.LorbeTix.MusicSince50;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad and leaves the screens'
 * ad container empty.
 */
public final class AdManager
{
    public static void loadContentAd(Activity activity, LinearLayout container)
    {
    }

    public static void refresh()
    {
    }
}
