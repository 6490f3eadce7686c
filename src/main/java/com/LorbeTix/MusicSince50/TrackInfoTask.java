package com.LorbeTix.MusicSince50;

import android.os.AsyncTask;

/** A lookup of a track's details, run off the main thread; the screens keep it to cancel it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
