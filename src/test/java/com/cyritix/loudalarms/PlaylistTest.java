/*
 * Robolectric tests pinning how Playlist's loader and builder report their state. A load of a name
 * that was never saved ends in FAILED, and a load of a saved playlist ends in DONE. In both cases
 * the loader is still not finished: only a loader already set to CANCELLED counts as finished, and
 * a Playlist built from it has no tracks. Saving through a loader stores a playlist under a name
 * that a later load through the same context reads back.
 */
package com.cyritix.loudalarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyACancelledLoadIsFinished() throws Exception {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        // Loading a name that was never saved is expected to throw FileNotFoundException and to
        // leave the mode at FAILED.
        assertThrows(FileNotFoundException.class, () -> missing.load(context, "missing"));
        assertEquals(Playlist.PlaylistLoader.LoaderMode.FAILED, missing.mode);
        assertFalse(missing.isFinished());

        Playlist saved = new Playlist.PlaylistBuilder("p", "f").withTracks(new String[] {"a"}, new String[] {"A"},
                new String[] {"d"}, new String[] {"t"}).build();
        // Each of the four arrays holds one entry, so the saved playlist has exactly one track,
        // which the DONE load below must reproduce.
        new Playlist.PlaylistLoader(saved).save(context, "p");
        Playlist.PlaylistLoader good = new Playlist.PlaylistLoader();
        good.load(context, "p");
        assertEquals(Playlist.PlaylistLoader.LoaderMode.DONE, good.mode);
        // A successful load still does not count as finished, so callers cannot treat isFinished
        // as "loaded".
        assertFalse(good.isFinished());
        assertEquals(1, new Playlist(good, context).tracks.size());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // The mode is set before load even though "p" exists, so the test shows that a cancelled
        // loader stays finished and yields an empty track list.
        cancelled.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        cancelled.load(context, "p");
        assertTrue(cancelled.isFinished());
        assertTrue(new Playlist(cancelled, context).tracks.isEmpty());
    }

    @Test
    public void aCancelledBuilderBuildsNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "f");
        assertEquals(Playlist.PlaylistBuilder.PlaylistBuilderMode.PENDING, builder.mode);
        builder.cancel();
        assertTrue(builder.isCancelled());
        // withTracks still chains on a cancelled builder, but build returns null, and calling it
        // does not move the builder out of cancellation.
        assertNull(builder.withTracks(new String[] {"a"}, new String[] {"A"}, new String[] {"d"}, new String[] {"t"}).build());
        assertTrue(builder.isCancelled());
    }
}
