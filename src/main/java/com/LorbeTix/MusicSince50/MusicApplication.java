/*
 * Stores itself as a static context when created. The field stays null until onCreate runs, so the
 * helpers that read it must not run earlier.
 */
package com.LorbeTix.MusicSince50;

import android.app.Application;
import android.content.Context;

/** Keeps the application context for the helpers that are called without one. */
public class MusicApplication extends Application
{
    static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
    }
}
