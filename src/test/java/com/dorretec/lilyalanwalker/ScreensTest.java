/*
 * Runs each job once on each of the two player screens, as a user does it through ScreenHost. It
 * checks views, player state, stored preferences, manager broadcasts, toasts and the activities a
 * screen starts. `firstTitle` and `secondTitle` give rows 0 and 1 of each screen's own list.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of each player screen, done as a user does them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * "{0}" names each run after its screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreenHost.SCREENS;
	}

	private final ScreenHost on;

	/**
	 * A new ScreenHost per test and per screen, so each run starts from a fresh Host.
	 */
	public ScreensTest(String screenName) {
		on = new ScreenHost(screenName);
	}

	private String firstTitle() {
		return on.name("Tone A", "Chime D");
	}

	private String secondTitle() {
		return on.name("Tone B", "Chime E");
	}

	@Test
	public void opensWithItsPlaylistWhichIsExpandedSavedAndLaterLoaded() throws Exception {
		on.open();
		assertEquals(on.name("Playlist One", "Playlist Two"), on.screen.getSupportActionBar().getTitle().toString());
		assertEquals("No track", on.text(R.id.track_title));
		assertTrue(on.shown(R.id.play) && !on.shown(R.id.pause));
		assertEquals(firstTitle(), on.text(R.id.row_title));
		// The first screen lists three rows and the second two.
		assertEquals(on.first ? 3 : 2, ((android.support.v7.widget.RecyclerView) on.screen.findViewById(R.id.recycler)).getChildCount());
		// No file on the first open, so the list is expanded from resources and saved to
		// "Audio514954_playlist.json" or "Audio514980_playlist.json".
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), on.managerBroadcasts);
		assertTrue(on.host.app.getFileStreamPath(on.type.getSimpleName() + "_playlist.json").exists());

		on.managerBroadcasts.clear();
		on.close();
		// onStop saves the list
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), on.managerBroadcasts);
		on.managerBroadcasts.clear();
		// This open finds the saved file, so the load succeeds before anything else.
		on.open();
		assertEquals("PLAYLIST_LOADED", on.managerBroadcasts.get(0));
		assertEquals(secondTitle(), on.playlist().getItem(1).title);

		on.managerBroadcasts.clear();
		// Refresh expands and saves again.
		on.menu(R.id.refresh);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), on.managerBroadcasts);
	}

	@Test
	public void tappedRowPlaysAndTheControlsActOnThePlayer() throws Exception {
		on.open();
		// the player is on another list: next only moves this list's cursor
		on.player().setPlaylist(new Playlist("other/list", "", new ArrayList<AudioItem>()));
		on.click(R.id.next);
		assertEquals(0, on.playlist().currentIndex());
		assertEquals(AudioService.PlayerState.Stopped, on.player().getState());

		on.tap(1);
		assertEquals(secondTitle(), on.text(R.id.track_title));
		// The 2000 ms duration Host gives every source.
		assertEquals("0:02", on.text(R.id.time_total));
		assertTrue(on.shown(R.id.pause) && !on.shown(R.id.play));

		on.click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, on.player().getState());
		assertTrue(on.shown(R.id.play));
		on.click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, on.player().getState());

		SeekBar seekBar = (SeekBar) on.screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true. 1500 ms shows as "0:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		on.host.settle();
		assertEquals(1500, on.player().getPosition());
		assertEquals("0:01", on.text(R.id.time_current));

		on.click(R.id.prev);
		assertEquals(firstTitle(), on.text(R.id.track_title));
		on.click(R.id.next);
		assertEquals(secondTitle(), on.text(R.id.track_title));
		on.menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, on.player().getState());
		// After stop the title is empty, unlike the "No track" shown at first open.
		assertEquals("", on.text(R.id.track_title));
		assertTrue(on.shown(R.id.play));
	}

	private SharedPreferences preferences() {
		// Mode 0 is Context.MODE_PRIVATE.
		return on.host.app.getSharedPreferences("com.dorretec.lilyalanwalker.AudioActivity", 0);
	}

	private int repeatIcon() {
		// The resource id the indicator's drawable was created from.
		return shadowOf(((ImageView) on.screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleAndRepeatFollowTheButtonsAndTheMenu() throws Exception {
		on.open();
		on.click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", preferences().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, on.playlist().shuffleMode);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		on.menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", preferences().getString("PLAYLIST_MODE", null));

		// Each tap moves the repeat mode on: OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The
		// menu then sets ALL_TRACKS directly.
		on.click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", preferences().getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, on.player().getRepeatMode());
		on.click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", preferences().getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		on.click(R.id.indicator_repeat);
		assertEquals("OFF", preferences().getString("REPEAT_MODE", null));
		on.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, on.player().getRepeatMode());
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	// The titles of a round from the first row, by the next button.
	private List<String> roundFromTheFirstRow() throws Exception {
		on.tap(0);
		List<String> round = new ArrayList<String>();
		// Five titles for five tracks: a round in list order covers each once.
		for (int i = 0; i < 5; i++) {
			round.add(on.text(R.id.track_title));
			on.click(R.id.next);
		}
		return round;
	}

	@Test
	public void nextFollowsTheShuffleModeOnALoadedListToo() throws Exception {
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 0; i < 5; i++) {
			tracks.add(new AudioItem("Track " + i, "", "/music/track" + i + ".wav", AudioItem.Source.FILE));
		}
		// For "Audio514954", `substring(5)` gives "14954", so the id is
		// "Audio514954/playlist_946854_647135_14954".
		String id = on.type.getSimpleName() + "/playlist_946854_647135_" + on.type.getSimpleName().substring(5);
		// Saved before open, so the screen loads these five tracks instead of expanding its
		// resources.
		new Playlist.PlaylistLoader(new Playlist(id, "", tracks)).save(on.host.app, on.type.getSimpleName() + "_playlist.json");
		// a seeded random source: the shuffled order is certain
		org.robolectric.util.ReflectionHelpers.setStaticField(Playlist.class, "random", new java.util.Random(7));
		List<String> listOrder = Arrays.asList("Track 0", "Track 1", "Track 2", "Track 3", "Track 4");
		on.open();
		on.click(R.id.indicator_shuffle);
		List<String> shuffled = roundFromTheFirstRow();
		// A shuffled round differs from list order but still holds five distinct titles.
		assertTrue(!shuffled.equals(listOrder) && new java.util.HashSet<String>(shuffled).size() == 5);
		on.click(R.id.indicator_shuffle);
		// The second tap turns shuffle off, and the round follows list order again.
		assertEquals(listOrder, roundFromTheFirstRow());

		// Shuffle is on again before close, so after reopening the loaded list is expected to
		// shuffle.
		on.click(R.id.indicator_shuffle);
		on.close();
		on.open();
		shuffled = roundFromTheFirstRow();
		assertTrue(!shuffled.equals(listOrder) && new java.util.HashSet<String>(shuffled).size() == 5);
	}

	private String sharedText() {
		// Each call takes the next started activity from the shadow's queue.
		Intent send = shadowOf(on.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsWhatPlaysOrTheChosenRow() throws Exception {
		on.open();
		on.menu(R.id.share);
		// Nothing has played yet, so the text names no track.
		assertEquals("Listening to Lily Alan Walker", sharedText());
		on.tap(0);
		on.menu(R.id.share);
		assertEquals("Listening to " + firstTitle(), sharedText());
		// Group 4 on row 1 shares that row's title rather than the playing one.
		on.choose(1, 4);
		assertEquals("Listening to " + secondTitle(), sharedText());
	}

	@Test
	public void rowMenuOffersPlaybackByThePlayersState() throws Exception {
		on.open();
		// With the player stopped, row 0 offers group 14 and not 11. Choosing 14 plays, 16 pauses,
		// 18 moves to position 0 and 17 stops, after which 17 is no longer offered.
		assertTrue(on.hasEntry(on.rowMenu(0), 14) && !on.hasEntry(on.rowMenu(0), 11));
		on.choose(0, 14);
		assertEquals(AudioService.PlayerState.Playing, on.player().getState());
		on.choose(0, 16);
		assertEquals(AudioService.PlayerState.Paused, on.player().getState());
		assertTrue(on.hasEntry(on.rowMenu(0), 15));
		on.choose(0, 18);
		assertEquals(0, on.player().getPosition());
		on.choose(0, 17);
		assertEquals(AudioService.PlayerState.Stopped, on.player().getState());
		assertFalse(on.hasEntry(on.rowMenu(0), 17));
	}

	// what the system's write-settings screen decides
	private void writeSettings(int mode) {
		android.app.AppOpsManager appOps = (android.app.AppOpsManager) on.host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the write-settings app op for this app's uid and package, as the system screen
		// would.
		shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), on.host.app.getPackageName(), mode);
	}

	@Test
	public void theRowMenuReachesTheServiceOnceBothPermissionsAreGiven() throws Exception {
		List<String> answers = on.host.record(new IntentFilter("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_SET"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		on.open();
		// write-settings first: the user confirms and grants it on the system screen
		writeSettings(android.app.AppOpsManager.MODE_ERRORED);
		on.choose(1, 3);
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		on.host.settle();
		Intent settings = shadowOf(on.screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
		// then storage, which the user grants
		shadowOf(on.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both permissions are now given, and returning from the settings screen is expected to
		// reach the service once and set the default alarm sound.
		shadowOf(on.screen).receiveResult(settings, 0, null);
		on.host.settle();
		assertEquals(1, answers.size());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(on.host.app, RingtoneManager.TYPE_ALARM) != null);
	}

	@Test
	public void withoutPhoneServiceTheRingtoneIsNotOffered() throws Exception {
		// No phone type: row 0 is expected to lack group 1 but still offer group 2.
		shadowOf((TelephonyManager) on.host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		on.open();
		assertFalse(on.hasEntry(on.rowMenu(0), 1));
		assertTrue(on.hasEntry(on.rowMenu(0), 2));
	}
}
