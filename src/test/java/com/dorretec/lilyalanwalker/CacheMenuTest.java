/*
 * Runs the same row menu cache tests once for each screen in ScreenHost.SCREENS, each against a
 * loopback HttpServer that answers any path with 64 KiB of zero bytes as audio/wav. setUp opens
 * the screen and turns its first playlist row into a stream pointing at that server, so menu
 * choices on row 0 travel through the screen to AudioCacheService. Waits use cached, which needs
 * the cache file on disk and the service's cached flag both to match the expected value.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The row menu's audio cache entries (groups 11 to 13, 18 and 19) on each screen, for a track
 * served by a small HTTP server on this machine.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheMenuTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreenHost.SCREENS;
	}

	private final ScreenHost on;
	private HttpServer server;
	private AudioItem stream;
	private AudioCacheService cache;

	public CacheMenuTest(String screenName) {
		on = new ScreenHost(screenName);
	}

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				// The declared length matches the 64 writes of 1024 bytes that follow.
				exchange.sendResponseHeaders(200, 64 * 1024);
				OutputStream body = exchange.getResponseBody();
				for (int i = 0; i < 64; i++) {
					body.write(new byte[1024]);
				}
				exchange.close();
			}
		});
		server.start();
		on.open();
		stream = on.playlist().getItem(0);
		stream.source = AudioItem.Source.STREAM;
		stream.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav";
		cache = on.host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void until(final Callable<Boolean> condition) throws Exception {
		on.host.until(condition);
	}

	private Callable<Boolean> cached(final boolean cached) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both checks must agree, so a file on disk that the service does not yet count as
				// cached does not pass.
				return new File(cache.getCachePath(stream.url)).exists() == cached && cache.isCached(stream.url) == cached;
			}
		};
	}

	// Taps the row and tells the data source the player was given.
	private DataSource play(int index) throws Exception {
		on.tap(index);
		// Reads the private player field of the screen's player by reflection to learn which data
		// source it was given.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(on.player(), "player")).getDataSource();
	}

	@Test
	public void downloadRewindAndDeleteReachTheCache() throws Exception {
		// Entry 12 downloads the row; entry 18 then must put the saved playback position of 900
		// back to 0.
		on.choose(0, 12);
		until(cached(true));
		cache.setPlaybackPosition(stream.url, 900);
		on.choose(0, 18);
		assertEquals(0, cache.getItem(stream.url).playbackPosition);
		// the download plays from its file, with the server gone; a row not downloaded streams
		server.stop(0);
		// With the server stopped, playing row 0 can only work from the cache file path.
		assertEquals(DataSource.toDataSource(cache.getCachePath(stream.url)), play(0));
		assertFalse(on.player().isStreaming());
		AudioItem other = on.playlist().getItem(1);
		other.source = AudioItem.Source.STREAM;
		other.url = stream.url.replace("/track.wav", "/other.wav");
		// Row 1 was never downloaded, so its URL goes to the player unchanged and the player
		// streams it.
		assertEquals(DataSource.toDataSource(other.url), play(1));
		assertTrue(on.player().isStreaming());
		// Entry 19 deletes the download; the wait needs both the file and the cached flag gone.
		on.choose(0, 19);
		until(cached(false));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackOnceItIsCached() throws Exception {
		// Entry 11 must first finish the download and then start playback, with the row's title
		// shown.
		on.choose(0, 11);
		until(cached(true));
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return on.player().isPlaying();
			}
		});
		assertEquals(stream.title, on.text(R.id.track_title));
	}

	@Test
	public void cancelStopsTheRowsDownload() throws Exception {
		// the cancel comes while the download is queued
		on.screen.onContextItemSelected(on.entry(0, 12));
		// Both entries are handled with no settle between them, so the cancel arrives before any
		// download job has run.
		on.screen.onContextItemSelected(on.entry(0, 13));
		on.host.settle();
		assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(stream.url).state);
		// A download cancelled while queued leaves no cache file behind.
		assertFalse(new File(cache.getCachePath(stream.url)).exists());
	}
}
