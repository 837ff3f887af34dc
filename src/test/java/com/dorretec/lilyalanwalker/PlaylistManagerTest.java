/*
 * Tests both playlist-manager services through the LOAD, EXPAND and CANCEL intents a screen sends
 * them. `Manager` holds each manager's class, string prefixes, file name and resource arrays, so
 * every test runs the same steps once for each manager. `listen` records the manager's five
 * broadcasts, and `expand` sets an empty current playlist and then delivers EXPAND. Tests read the
 * last broadcast and the status the manager stored.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.List;

/**
 * The playlist managers through the intents the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * JUnit creates the class once per test, so each test gets a new Host and freshly reset
	 * statics.
	 */
	private final Host host = new Host();
	private List<String> broadcasts;

	/** One screen's manager: its class, its strings and its arrays. */
	private static final class Manager {
		final Class<? extends Service> type;
		final String actions;
		final String extras;
		final String file;
		/**
		 * In the order files, titles, descriptions, types; `expand` passes indices 0 to 3 in that
		 * order.
		 */
		final int[] arrays;

		Manager(Class<? extends Service> type, String actions, String extras, String file, int... arrays) {
			this.type = type;
			this.actions = actions;
			this.extras = extras;
			this.file = file;
			this.arrays = arrays;
		}

		Intent intent(Context context, String action) {
			// For FIRST and "LOAD" the action is
			// "com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.LOAD". Every intent
			// carries the manager's file name.
			return new Intent(actions + "action." + action, null, context, type).putExtra(extras + "FILENAME", file);
		}

		PlaylistStatus status(ContextWrapper context) {
			// The two managers expose their stored status through differently named static
			// methods, so the call is chosen by class.
			return type == Audio514954_PlaylistManager.class ? Audio514954_PlaylistManager.getStoredStatus(context)
					: Audio514980_PlaylistManager.readStatus(context);
		}
	}

	private static final Manager FIRST = new Manager(Audio514954_PlaylistManager.class,
			"com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.", "com.dorretec.lilyalanwalker.PlaylistManager.extra.",
			"Audio514954_playlist.json", R.array.Audio514954_track_files, R.array.Audio514954_track_titles,
			R.array.Audio514954_track_descriptions, R.array.Audio514954_track_types);
	/**
	 * This manager's prefixes differ from FIRST's, and every action, extra and filter in this test
	 * is built from them.
	 */
	private static final Manager SECOND = new Manager(Audio514980_PlaylistManager.class,
			"com.example.lilyalanwalker.Audio514980.PlaylistManager.", "com.example.lilyalanwalker.PlaylistManager.extra.",
			"Audio514980_playlist.json", R.array.Audio514980_track_files, R.array.Audio514980_track_titles,
			R.array.Audio514980_track_descriptions, R.array.Audio514980_track_types);

	private void listen(Manager manager) {
		IntentFilter filter = new IntentFilter();
		// A filter matches only intents whose categories it lists all of; with `CATEGORY_DEFAULT`
		// added, broadcasts carrying that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(manager.actions + "broadcast." + name);
		}
		// Each call registers a new receiver and replaces the list. Receivers from earlier loop
		// rounds stay registered and fill their old lists.
		broadcasts = host.record(filter);
	}

	private String lastBroadcast() {
		// Idling delivers pending local broadcasts first. With nothing recorded, `get` throws
		// IndexOutOfBoundsException.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	// What the screen's expandPlaylist sends: an empty playlist in the manager, then EXPAND.
	private void expand(Manager manager) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		// "Audio514954_playlist.json" becomes "Audio514954/playlist", the same id the play intent
		// in the second test names.
		builder.storageKey = manager.file.replace("_playlist.json", "/playlist");
		// The manager is given this empty playlist as its current one, and EXPAND fills it from
		// the four arrays.
		ReflectionHelpers.callStaticMethod(manager.type, "setCurrentPlaylist", ReflectionHelpers.ClassParameter.from(Playlist.class, builder.build()));
		Intent expand = manager.intent(host.app, "EXPAND")
				.putExtra(manager.extras + "FILES_RES_ID", manager.arrays[0])
				.putExtra(manager.extras + "TITLES_RES_ID", manager.arrays[1])
				.putExtra(manager.extras + "DESCRIPTIONS_RES_ID", manager.arrays[2])
				.putExtra(manager.extras + "TRACK_TYPES_RES_ID", manager.arrays[3])
				.putExtra(manager.extras + "SAVE_AFTER_EXPANDING", true);
		host.deliver(expand);
	}

	@Test
	public void missingFileIsNotFoundABrokenOneAnErrorAndAnOldOneStale() throws Exception {
		for (Manager manager : new Manager[] { FIRST, SECOND }) {
			listen(manager);
			// Fresh Host, no file yet: NOT_FOUND.
			host.deliver(manager.intent(host.app, "LOAD"));
			assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
			assertEquals(PlaylistStatus.NOT_FOUND, manager.status(host.app));

			// Text that is not a playlist turns the next load into ERROR_LOADING.
			OutputStream broken = host.app.openFileOutput(manager.file, Context.MODE_PRIVATE);
			broken.write("no playlist".getBytes("UTF-8"));
			broken.close();
			host.deliver(manager.intent(host.app, "LOAD"));
			assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
			assertEquals(PlaylistStatus.ERROR_LOADING, manager.status(host.app));

			expand(manager);
			// The expanded playlist was saved. After 20 ms it is older than the 10 ms maximum age
			// passed to this LOAD, so it is expected to be STALE.
			Thread.sleep(20);
			host.deliver(manager.intent(host.app, "LOAD").putExtra(manager.extras + "MAX_AGE_MILLISECS", 10L));
			assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
			assertEquals(PlaylistStatus.STALE, manager.status(host.app));
		}
	}

	@Test
	public void aPlayWaitingForItsPlaylistGoesAheadOnTheExpandedOne() throws Exception {
		// Already created by the Host constructor's bind, so this is the same instance the
		// delivered intents reach.
		AudioService player = host.service(AudioService.class);
		for (Manager manager : new Manager[] { FIRST, SECOND }) {
			// a downloaded track of a screen whose playlist the player does not hold
			Intent load = manager.intent(host.app, "LOAD");
			// Asks for track 1 of the playlist with this manager's id and passes the manager's
			// LOAD as a PendingIntent.
			host.deliver(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
					.putExtra("com.dorretec.lilyalanwalker.extra.TRACK_INDEX", 1)
					.putExtra("com.dorretec.lilyalanwalker.extra.PLAYLIST_ID", manager.file.replace("_playlist.json", "/playlist"))
					.putExtra("com.dorretec.lilyalanwalker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
			// the load finds no file, and the screen has the playlist expanded
			host.settle();
			expand(manager);
			// Runs what the expansion posted to the main thread before the player is checked.
			shadowOf(Looper.getMainLooper()).idle();
			// Element 1 of the titles array, matching TRACK_INDEX 1.
			assertEquals(host.app.getResources().getStringArray(manager.arrays[1])[1], player.getTitle());
			assertEquals(AudioService.PlayerState.Playing, player.getState());
		}
	}

	@Test
	public void cancelStopsALoad() throws Exception {
		for (Manager manager : new Manager[] { FIRST, SECOND }) {
			listen(manager);
			expand(manager);
			Service service = host.service(manager.type);
			// `expand` left the manager running, because `finish` destroys an IntentService only
			// after it stops itself.
			Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
			// the load waits on the worker while CANCEL arrives
			shadowOf(worker).pause();
			service.onStartCommand(manager.intent(host.app, "LOAD"), 0, 1);
			service.onStartCommand(manager.intent(host.app, "CANCEL"), 0, 2);
			shadowOf(worker).unPause();
			// Runs LOAD, then CANCEL; the load is expected to end with an ERROR broadcast and
			// CANCELLED_LOADING.
			shadowOf(worker).idle();
			assertEquals("ERROR", lastBroadcast());
			assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status(host.app));
		}
	}
}
