/*
 * Shows a plain list of screen titles and starts the screen at the tapped position. SCREENS and
 * TITLES are parallel arrays: a row's position picks its text from TITLES and its activity from
 * SCREENS. An entry added, removed or moved in one array must therefore be matched at the same
 * position in the other. Otherwise a tap opens a screen under another title, or the tap fails when
 * the arrays differ in length.
 */
package com.LorbeTix.MusicSince50;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the station screens by title and opens the one tapped. */
public class MainActivity extends AppCompatActivity
{
    /**
     * Activity classes in list order; entry i is opened by a tap on row i. Each one must be
     * declared in the manifest before it can be started.
     */
    static final Class<?>[] SCREENS = {
            Radio113778.class,
            Audio397810.class,
            Radio242011.class,
            Radio242010.class,
            Radio242009.class,
            Radio113827.class,
            Radio113826.class,
            Radio113824.class,
            Radio113823.class,
            Radio113820.class,
            Radio113811.class,
            Radio113810.class,
            Radio113809.class,
            Radio113808.class,
            Radio113804.class,
            Radio113803.class,
            Radio113802.class,
            Radio113801.class,
            Radio113799.class,
            Radio113798.class,
            Radio113797.class,
            Radio113796.class,
            Radio113794.class,
            Radio113793.class,
            Radio113792.class,
            Radio113790.class,
            Radio113789.class,
            Radio113785.class,
            Radio113783.class,
            Radio113781.class,
            Radio113780.class,
            Radio113779.class,
            Audio396550.class,
            Audio397116.class,
            Audio397604.class,
    };
    /**
     * String resources in the same order as SCREENS, where entry i is the title of SCREENS[i]. The
     * list's length comes from this array, so a screen with no title here never gets a row.
     */
    static final int[] TITLES = {
            R.string.Radio113778_activity_title,
            R.string.Audio397810_activity_title,
            R.string.Radio242011_activity_title,
            R.string.Radio242010_activity_title,
            R.string.Radio242009_activity_title,
            R.string.Radio113827_activity_title,
            R.string.Radio113826_activity_title,
            R.string.Radio113824_activity_title,
            R.string.Radio113823_activity_title,
            R.string.Radio113820_activity_title,
            R.string.Radio113811_activity_title,
            R.string.Radio113810_activity_title,
            R.string.Radio113809_activity_title,
            R.string.Radio113808_activity_title,
            R.string.Radio113804_activity_title,
            R.string.Radio113803_activity_title,
            R.string.Radio113802_activity_title,
            R.string.Radio113801_activity_title,
            R.string.Radio113799_activity_title,
            R.string.Radio113798_activity_title,
            R.string.Radio113797_activity_title,
            R.string.Radio113796_activity_title,
            R.string.Radio113794_activity_title,
            R.string.Radio113793_activity_title,
            R.string.Radio113792_activity_title,
            R.string.Radio113790_activity_title,
            R.string.Radio113789_activity_title,
            R.string.Radio113785_activity_title,
            R.string.Radio113783_activity_title,
            R.string.Radio113781_activity_title,
            R.string.Radio113780_activity_title,
            R.string.Radio113779_activity_title,
            R.string.Audio396550_activity_title,
            R.string.Audio397116_activity_title,
            R.string.Audio397604_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Titles are resolved once, when the screen is created, in the locale of that moment.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // simple_list_item_1 shows each string as a single text row.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the row index, so row 0 opens Radio113778 and row 1 opens
                // Audio397810. A TITLES entry with no matching SCREENS entry throws here.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        // The list itself is the whole content view, and no layout file is used.
        setContentView(list);
    }
}
