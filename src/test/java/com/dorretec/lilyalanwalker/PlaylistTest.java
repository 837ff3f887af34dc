/*
 * Unit tests of Playlist, its loader and TimeFormatter, run without any service. `playlist()`
 * builds three tracks typed asset, stream and live, with no descriptions. Each test checks one
 * rule: cursor movement, track-type defaults, resource checks, a failed load and time formatting.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The rules of playlists and their tracks that the player and the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Playlist playlist(String id) {
		// The descriptions array is empty, and `tracksFrom` still builds three tracks from the
		// other arrays.
		return new Playlist(id, "", Playlist.tracksFrom(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" },
				new String[0], new String[] { "asset", "stream", "live" }));
	}

	@Test
	public void cursorWrapsExceptAtTheEndOfTheLastTrackWithRepeatOff() {
		Playlist playlist = playlist("folder/list");
		playlist.setCurrentIndex(2);
		// At the last index a TRACK_END advance returns false. A MANUAL advance wraps to 0, and
		// `previous` from 0 wraps to 2.
		assertFalse(playlist.advance(Playlist.TrackAdvance.TRACK_END));
		assertTrue(playlist.advance(Playlist.TrackAdvance.MANUAL));
		assertEquals(0, playlist.currentIndex());
		playlist.previous();
		assertEquals(2, playlist.currentIndex());
		playlist.setCurrentIndex(7);
		// Index 7 is out of range for three tracks, and the cursor is expected to read 2
		// afterwards.
		assertEquals(2, playlist.currentIndex());
	}

	@Test
	public void anUnknownOrMissingTrackTypeIsALocalFile() {
		// Two files and no titles. Track 0 has the type "unknown" and track 1 has no type; both
		// are expected to become FILE.
		Playlist playlist = new Playlist("list", "", Playlist.tracksFrom(new String[] { "a.wav", "b.wav" }, new String[0],
				new String[0], new String[] { "unknown" }));
		assertEquals(AudioItem.Source.FILE, playlist.getItem(0).source);
		assertEquals(AudioItem.Source.FILE, playlist.getItem(1).source);
	}

	@Test
	public void trackResourcesNeedFilesWithTypes() {
		// True only for matching type and file arrays. False for a non-track array, the other
		// screen's type array, or a type id of 0.
		assertTrue(Playlist.hasTrackResources(app, R.array.Audio514954_track_types, R.array.Audio514954_track_files));
		assertFalse(Playlist.hasTrackResources(app, R.array.Audio514954_track_types, R.array.activity_000_classes));
		assertFalse(Playlist.hasTrackResources(app, R.array.Audio514980_track_types, R.array.Audio514954_track_files));
		assertFalse(Playlist.hasTrackResources(app, 0, R.array.Audio514954_track_files));
	}

	@Test
	public void aFileThatIsNoPlaylistFailsToLoad() throws Exception {
		FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
		// Valid JSON, but "items" is a number rather than a list.
		out.write("{\"items\": 3}".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "broken.json");
		assertTrue(loader.hasFailed());
		assertNull(loader.readPlaylist(app));
	}

	@Test
	public void timesShowMinutesAndSecondsAndHoursWhenThereAreAny() {
		// -1 gives "0:00"; 65000 ms is 65 s, "1:05"; 3723000 ms is 1 h 2 min 3 s, "1:02:03".
		assertEquals(Arrays.asList("0:00", "1:05", "1:02:03"),
				Arrays.asList(TimeFormatter.format(-1), TimeFormatter.format(65000), TimeFormatter.format(3723000)));
	}
}
