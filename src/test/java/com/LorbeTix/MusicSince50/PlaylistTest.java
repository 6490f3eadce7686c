/*
 * Checks Playlist navigation and identity on the three-track list that threeTracks builds, which
 * PlaylistManagerTest also reuses as the playlist it saves. A current index of -1 means no track
 * is current. next takes a reason: AUTOMATIC is a track ending and MANUAL is a skip, and
 * repeatMode and playbackOrder decide where each reason leads.
 */
package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    static Playlist threeTracks()
    {
        // The folder is set on the builder apart from the constructor, and both identity checks
        // and the saved-file test read it back.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen", "name");
        builder.folder = "Screen/playlist_0";
        // Four parallel arrays (files, titles, descriptions, types) of equal length; two bare
        // names and one http URI, all of type "file".
        return builder.addTracks(new String[] {"a.mp3", "b.mp3", "http://localhost/c.mp3"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
    }

    @Test
    public void sequentialOrderStopsAtTheEndUnlessAllTracksRepeat()
    {
        Playlist list = threeTracks();
        // On a fresh list, a manual next lands on index 0.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("a skip stays on the last track", 2, list.getCurrentIndex());
        // At the last track with repeat off, an ending track clears the current one, where a skip
        // stayed put.
        list.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals("a track that ends the list leaves none current", -1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // With ALL_TRACKS, index 2 wraps to 0, and previous from 0 wraps back to 2.
        list.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        // Repeat off: previous at index 0 stays on 0.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsItselfOnlyWhenItEnds()
    {
        Playlist list = threeTracks();
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK only keeps the track when it ends on its own; a manual next still moves from 1
        // to 2.
        list.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(1, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnce()
    {
        Playlist list = threeTracks();
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // shuffle() is called after the order is set, and the walk below depends on it.
        list.shuffle();
        Set<Integer> seen = new HashSet<>();
        // The walk stops at -1; Set.add returning false would flag a track visited twice.
        for (list.next(Playlist.AdvanceReason.AUTOMATIC); list.getCurrentIndex() != -1; list.next(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue(seen.add(list.getCurrentIndex()));
        }
        assertEquals(3, seen.size());
    }

    @Test
    public void indexMovesOutOfRangeClearTheCurrentTrack()
    {
        Playlist list = threeTracks();
        list.setCurrentIndex(1);
        assertTrue(list.isCurrentIndex(1));
        // Index 3 is one past the end of three tracks, so it clears the current track rather than
        // clamping.
        list.setCurrentIndex(3);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        // -1 never counts as a current index, even when no track is current.
        assertFalse(list.isCurrentIndex(-1));
        assertEquals(2, list.indexOfUri("http://localhost/c.mp3"));
        // An item from a separately built list is still found, at index 1.
        assertEquals(1, list.indexOf(threeTracks().getItem(1)));
    }

    @Test
    public void aCopyIsTheSamePlaylistAndEqualOnlyWithTheSameTracks()
    {
        Playlist list = threeTracks();
        Playlist copy = threeTracks();
        assertTrue(list.isSameAs(copy));
        assertTrue(list.matches(copy));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen", "name");
        builder.folder = "Screen/playlist_0";
        Playlist other = builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"file"}).build();
        // A one-track list with the same name and folder counts as the same playlist, but not as
        // matching, since its tracks differ.
        assertTrue(list.isSameAs(other));
        assertFalse(list.matches(other));
        assertFalse(list.isSameAs(null));
    }

    @Test
    public void trackTypesTellAssetsWebFilesAndStreams()
    {
        Playlist list = threeTracks();
        // A bare name of type "file" counts as an asset and cannot be downloaded; the http URI
        // counts as remote, though not as a live stream.
        assertTrue(list.getItem(0).isAsset());
        assertFalse(list.getItem(0).isDownloadable());
        assertTrue(list.getItem(2).isRemote());
        assertFalse(list.getItem(2).type.isLiveStream());
        // Two empty items are never treated as the same.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }
}
