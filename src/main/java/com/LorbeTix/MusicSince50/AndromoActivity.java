/*
 * A subclass answers the abstract questions, and this class calls them in a fixed order. onCreate
 * builds the views and then configures the action bar. onPostCreate reports that no toolbar
 * colours are known, then queues the ad load behind the main thread's pending work. Up navigation
 * and ParentChecker both take the first entry of getParentClassNamesArray as the parent screen, so
 * a screen that reports its parent reachable must return at least one class name.
 */
package com.LorbeTix.MusicSince50;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the station screens: sets the screen's content, its toolbar and Up to its parent,
 * then hands the toolbar colours and the delayed ad load to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract void setContentView();
    protected abstract boolean isDetailActivity();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isParentReachable();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();

    /** Called once the toolbar's colours are known; -1 stands for none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int swatchBackground);

    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The subclass's views are in place before the action bar is read, so a bar it sets up
        // with its layout is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up arrow is shown exactly when onOptionsItemSelected will handle it, since both
            // test isParentReachable.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no palette swatch here, so the screen takes its theme's colours.
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view runs the load after work already queued on the main thread,
        // and the isFinishing check skips it for a screen closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showThisMenu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent();
            // A null or empty array fails here, so isParentReachable must be false for screens
            // without a parent.
            up.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent in this task and closes the
            // screens above it; finish then closes this one even when no parent instance was open.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent, the first of its parent class names, is one of this app's activities. */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String theme)
        {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            Intent intent = new Intent().setClassName(activity, parents[0]);
            // setClassName with the activity uses its package, so this resolves only when the
            // first name is an activity declared by this app; otherwise the parent is reported
            // unreachable.
            return intent.resolveActivityInfo(activity.getPackageManager(), 0) != null;
        }
    }
}
