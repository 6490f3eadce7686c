/*
 * Resolves theme attributes to resource ids, colour values or wrapped themed contexts;
 * getAccentColor adds a fallback for themes that leave colorAccent unset.
 */
package com.LorbeTix.MusicSince50;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours from the app's themes, for the screens to tint their controls. */
public final class ThemeUtils
{
    /** The resource a theme attribute points at, or 0. */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false for an attribute the theme does not set, which gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A reference to a colour resource is loaded through Resources.getColor with the theme. An
        // inline colour has resourceId 0 and keeps its value in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's accent colour, or the fallback when it names none. */
    public static int getAccentColor(Context themed, int fallback)
    {
        TypedValue value = new TypedValue();
        // The check comes first because resolveColor cannot tell an unset attribute from a colour
        // of 0.
        return themed.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? resolveColor(themed, R.attr.colorAccent) : fallback;
    }
}
