/*
 * There is one theme: getThemeIndex always returns 0, and getAppName ignores the index and returns
 * app_name.
 */
package com.LorbeTix.MusicSince50;

import android.content.Context;

/** The app's one colour theme and the name shown with it. */
public final class ColorHelper
{
    public static int getThemeIndex(Context context)
    {
        return 0;
    }

    public static String getAppName(Context context, int themeIndex)
    {
        return context.getString(R.string.app_name);
    }
}
