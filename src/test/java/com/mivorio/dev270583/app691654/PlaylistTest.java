/*
 * Checks Playlist navigation, lookups, equality and AudioItem parceling under Robolectric. Each
 * test builds a fresh playlist from the Radio193332 string-array resources. The navigation test
 * runs as one chain of calls, so each assertion depends on the index and modes left by the calls
 * before it.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a new, unshared playlist on every call, so the two copies in lookupsAndComparisons
     * can be compared as equal but separate objects. The id is set before addTracks and build, and
     * the folder and matches checks depend on it.
     */
    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Radio193332/radio_playlist_691654_270583_193332";
        return builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Radio193332_track_files,
                R.array.Radio193332_track_titles, R.array.Radio193332_track_descriptions,
                R.array.Radio193332_track_types).build();
    }

    @Test
    public void nextFollowsOrderAndRepeatMode() {
        Playlist playlist = playlist();
        // A new playlist starts before its first track, at -1, so the first manual next lands on
        // index 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last of the three tracks with repeat off, a completed track does not advance:
        // next returns false and the index stays at 2. A manual next from the same place wraps
        // round to 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous from index 0 wraps back to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK keeps index 0 when a track completes, yet a manual next still moves on to
        // index 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        // With SHUFFLE, the test expects each of twenty manual steps to land on a different valid
        // index than the one before, even with only three tracks.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void lookupsAndComparisons() {
        Playlist playlist = playlist();
        Playlist again = playlist();
        // The folder is the part of the builder's id before the slash.
        assertEquals("Radio193332", playlist.folder);
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUri(-1));
        // indexOf and indexOfUri find items taken from the separately built copy, so lookups
        // compare content rather than object identity.
        assertEquals(1, playlist.indexOf(again.getItem(1)));
        assertEquals(2, playlist.indexOfUri(again.getUri(2)));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertTrue(playlist.matches((Object) again));
        assertTrue(playlist.isSameAs(again));
        assertFalse(playlist.isSameAs(null));
        // Changing only the id is enough to make matches return false for an otherwise identical
        // playlist.
        again.id = "other";
        assertFalse(playlist.matches((Object) again));
        assertFalse(AudioItem.areSame(null, playlist.getItem(0)));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Radio193332_track_types, R.array.Radio193332_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // Index 2 is the track loaded from a URL, which the test expects to stay downloadable
        // after the parcel round trip.
        AudioItem item = playlist().getItem(2);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel to its start, so the read begins at the item just written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
        assertEquals(item.description, copy.description);
        assertTrue(copy.isDownloadable());
        parcel.recycle();
    }
}
