/*
 * Checks how RemoteInfoTask.parse turns a SHOUTcast-style status page into StreamMetadata, and
 * which errorCode it leaves when the page holds no usable status line.
 */
package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest
{
    private final RemoteInfoTask task = new RemoteInfoTask(null);

    @Test
    public void aFullStatusLineGivesEveryField()
    {
        // The title itself holds commas, so parse must take everything after the sixth comma as
        // the song: "Only You, and You Alone", not "Only You".
        StreamMetadata m = task.parse("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,7,32,5,128,Only You, and You Alone</body></html>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(7, m.peakListeners);
        assertEquals(32, m.maxListeners);
        assertEquals(5, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Only You, and You Alone", m.getSongTitle());
    }

    @Test
    public void aShortLineAndAPageWithoutOneAreBadPages()
    {
        assertNull(task.parse("<body>3,1,7,32</body>"));
        assertEquals(-3, task.errorCode);
        // A fresh task, so the error code checked next can only come from this parse and not from
        // the short line above.
        RemoteInfoTask page = new RemoteInfoTask(null);
        assertNull(page.parse("<html><body><h1>Welcome to our station</h1></body></html>"));
        assertEquals(-1, page.errorCode);
    }
}
