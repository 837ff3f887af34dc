/*
 * Drives AudioService the way the screens do: send delivers an action intent with a track index
 * and then idles the main looper, while a local broadcast receiver collects every state name the
 * service reports. setUp builds the playlist from the app's track resource arrays under a fixed
 * storage key and hands it to the service. The tests check pausing and resuming, stopping, what
 * happens at a track's end under each repeat mode, and a track whose file cannot be opened.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService through the intents the screens send it; every track plays for two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Host host = new Host();
	private final List<String> states = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		service = host.service(AudioService.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.storageKey = "Audio514954/playlist_946854_647135_514954";
		playlist = builder.fromResources(host.app, R.array.Audio514954_track_files, R.array.Audio514954_track_titles,
				R.array.Audio514954_track_descriptions, R.array.Audio514954_track_types).build();
		service.setPlaylist(playlist);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.dorretec.lilyalanwalker.extra.STATE"));
			}
		}, new IntentFilter("com.dorretec.lilyalanwalker.broadcast.STATE_CHANGED"));
	}

	private void send(String action, int index) throws Exception {
		host.deliver(new Intent(action, null, host.app, AudioService.class).putExtra("com.dorretec.lilyalanwalker.extra.TRACK_INDEX", index));
		// Idling runs the main thread work the intent started, so states and getState are current
		// when send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int index) throws Exception {
		send(service.getPlayAction(), index);
	}

	@Test
	public void playingThePausedTrackResumesItAndStopLeavesNoPosition() throws Exception {
		play(1);
		send(service.getPauseAction(), 0);
		play(1);
		// resumed, not prepared again
		assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
		send(service.getStopAction(), 0);
		// -1 is the position reported once stop has left no track loaded.
		assertEquals(-1, service.getPosition());
	}

	private void playToTheEnd() {
		// 2100 ms covers a two second track with 100 ms to spare, so exactly one track end is
		// reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	@Test
	public void trackEndFollowsTheRepeatMode() throws Exception {
		play(2);
		playToTheEnd();
		// Under the default repeat mode playback stops after track 2 instead of moving on.
		assertEquals(AudioService.PlayerState.Stopped, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		playToTheEnd();
		// With ALL_TRACKS the end of track 2 wraps round to the first track, whose title is Tone
		// A.
		assertEquals("Tone A", service.getTitle());
		assertEquals(AudioService.PlayerState.Playing, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays the current track at its end, so both title and state stay as they
		// were.
		playToTheEnd();
		assertEquals("Tone A", service.getTitle());
		assertEquals(AudioService.PlayerState.Playing, service.getState());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsAnError() throws Exception {
		final List<String> errors = new ArrayList<String>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.dorretec.lilyalanwalker.extra.ERROR_MESSAGE"));
			}
		}, new IntentFilter("com.dorretec.lilyalanwalker.broadcast.ERROR"));
		// A file name that does not exist makes opening fail; the error message names the item by
		// its title.
		playlist.getItem(0).url = "missing.wav";
		play(0);
		assertEquals("[Unable to play Tone A]", errors.toString());
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
	}
}
