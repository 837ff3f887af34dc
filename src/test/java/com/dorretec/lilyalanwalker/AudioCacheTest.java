/*
 * Exercises the audio cache service and its jobs under Robolectric against an HttpServer on a free
 * loopback port. setUp fills a 200 KiB test song and serves it as audio, serves a 404 and an html
 * page for the error cases and a throttled copy for cancelling, then selects the service's map
 * file and records the cache broadcasts by short name. Each test drives the service through
 * intents or direct calls, waits with host.settle or host.until for the background work, and
 * checks files on disk, item states and the broadcasts seen.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with its jobs, downloading from a small HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * 200 KiB is a whole number of the 1024 byte chunks the handler writes, so the write loop
	 * never reads past the end of the array.
	 */
	private static final byte[] SONG = new byte[200 * 1024];

	private final Host host = new Host();
	private List<String> broadcasts;
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < SONG.length; i++) {
			// The pattern i mod 256 makes any shifted, shortened or repeated copy fail
			// assertArrayEquals.
			SONG[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/missing.mp3")) {
					// Length -1 sends no body, so the download meets a bare 404.
					exchange.sendResponseHeaders(404, -1);
				} else if (path.equals("/page.mp3")) {
					// A 200 answer whose body is html; the test below expects it to end as ERROR
					// all the same, just like the 404.
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					byte[] page = "<html></html>".getBytes("UTF-8");
					exchange.sendResponseHeaders(200, page.length);
					exchange.getResponseBody().write(page);
				} else {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					exchange.sendResponseHeaders(200, SONG.length);
					OutputStream body = exchange.getResponseBody();
					// Each chunk is flushed and followed by 20 ms of sleep, which stretches the
					// transfer to about 4 s over 200 chunks; the latch opens on the first chunk so
					// the cancel test knows bytes are flowing.
					boolean slow = path.equals("/slow.mp3");
					for (int offset = 0; offset < SONG.length; offset += 1024) {
						body.write(SONG, offset, 1024);
						if (slow) {
							body.flush();
							slowStarted.countDown();
							sleep(20);
						}
					}
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Done before switchTo, which selects the map under the same file name.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		service = host.service(AudioCacheService.class);
		service.switchTo("audio_cache.dat");
		host.settle();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only these actions and autoplay are recorded; the asserts then look for the plain names
		// such as DOWNLOADED.
		for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) {
			filter.addAction("com.example.lilyalanwalker.AudioCache.broadcast." + name);
		}
		filter.addAction("autoplay");
		broadcasts = host.record(filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so a handler thread being stopped still sees it.
			Thread.currentThread().interrupt();
		}
	}

	// What a screen sends when the cache service is not bound.
	private void download(String url, PendingIntent autoplay) throws Exception {
		Intent intent = new Intent("com.example.lilyalanwalker.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
		intent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", url);
		// The flag and the PendingIntent go as separate extras; passing null sends AUTOPLAY false.
		intent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY", autoplay != null);
		intent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY_INTENT", autoplay);
		host.deliver(intent);
		// Settling here lets the callers assert on the download's outcome right away.
		host.settle();
	}

	@Test
	public void downloadWritesTheCacheFileAndSendsTheAutoplayIntent() throws Exception {
		// the autoplay intent is a local broadcast here, so that the test sees it sent
		final List<String> sent = new ArrayList<String>();
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent.getAction());
			}
		}, new IntentFilter("autoplay"));
		String url = base + "song.mp3";
		// The pending intent's action is autoplay, which is what the receiver above listens for.
		download(url, PendingIntent.getBroadcast(host.app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
		host.settle();
		// The cache file must hold the song byte for byte, and the pending file checked below must
		// be gone once the download is done.
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
		assertTrue(service.getItem(url).isCached);
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(url).state);
		assertTrue(broadcasts.contains("DOWNLOADED"));
		assertEquals("[autoplay]", sent.toString());
		assertFalse(new File(AudioCacheMap.pendingPathOf(service.getCachePath(url))).exists());

		// a second download of a cached file is answered at once
		assertTrue(service.startDownload(url));
		// No new job was started and the service has left the foreground, so the answer came
		// without a second download.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		Intent delete = new Intent("com.example.lilyalanwalker.AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
		host.deliver(delete.putExtra("com.example.lilyalanwalker.extra.FROM_URI", url));
		final File file = new File(service.getCachePath(url));
		// Deletion runs in the background, so the test waits for its DELETED broadcast before
		// looking at the file.
		host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return broadcasts.contains("DELETED");
			}
		});
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void anHtmlPageOrAMissingFileIsAnErrorAndNothingIsCached() throws Exception {
		for (String name : new String[] { "page.mp3", "missing.mp3" }) {
			String url = base + name;
			download(url, null);
			assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(url).state);
			assertFalse(service.isCached(url));
			assertFalse(new File(service.getCachePath(url)).exists());
		}
		// Exactly one ERROR broadcast per failing URL, for the html page and the 404 alike.
		assertEquals(2, java.util.Collections.frequency(broadcasts, "ERROR"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String url = base + "slow.mp3";
		service.startDownload(url);
		// startDownload only records a job intent; the test runs FileDownloader.onStartCommand on
		// it itself, since Robolectric does not start services.
		Intent job = shadowOf(host.app).getNextStartedService();
		host.service(FileDownloader.class).onStartCommand(job, 0, 1);
		// Waits until the server has sent its first chunk, so the cancel meets a transfer already
		// under way.
		assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
		host.settle();
		assertEquals(CacheItem.CacheItemState.DOWNLOADING, service.getItem(url).state);
		service.cancelDownload(url);
		host.settle();
		assertEquals(CacheItem.CacheItemState.CANCELLED, service.getItem(url).state);
		// Neither the cache file nor its pending file may survive the cancel.
		assertFalse(new File(service.getCachePath(url)).exists());
		assertFalse(new File(AudioCacheMap.pendingPathOf(service.getCachePath(url))).exists());
	}

	@Test
	public void aChangeWhileTheMapIsSavedIsSavedAfterIt() throws Exception {
		Intent save = new Intent("com.example.lilyalanwalker.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
		host.deliver(save);
		// The 5 ms pause lets the save begin before the status change, so the change lands while
		// the map is being written.
		Thread.sleep(5);
		service.setItemStatus(base + "song.mp3", CacheItem.CacheItemState.QUEUED);
		host.settle();
		assertTrue(broadcasts.contains("SAVED"));
		// A save asked for only if changed must still start AudioCacheSaver, which shows the
		// change made during the first save was not taken as saved.
		host.deliver(save.putExtra("com.example.lilyalanwalker.extra.ONLY_IF_CHANGED", true));
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theMapIsSavedLoadedAndAScreensCacheFileMergedOnce() throws Exception {
		// A screen's own cache file with one cached item, written under the name mergeCache reads
		// below.
		AudioCacheMap screenMap = new AudioCacheMap(null);
		screenMap.setItemFlag(base + "old.mp3", true);
		screenMap.write(host.app, "Audio514954_cache.dat");
		// Set on the service's own map, to be found again after the save and reload.
		service.setPlaybackPosition(base + "new.mp3", 1200);

		service.mergeCache("Audio514954_cache.dat");
		host.settle();
		assertTrue(service.isCached(base + "old.mp3"));
		// The merged file is deleted afterwards, and the second mergeCache then starts no job, so
		// a screen's file is merged only once.
		host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !host.app.getFileStreamPath("Audio514954_cache.dat").exists();
			}
		});
		service.mergeCache("Audio514954_cache.dat");
		assertNull(shadowOf(host.app).peekNextStartedService());

		host.deliver(new Intent("com.example.lilyalanwalker.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		host.settle();
		assertTrue(broadcasts.contains("SAVED"));
		// Replaces the map in memory with an empty one, so after LOADED both items can only come
		// from the saved file.
		AudioCacheService.putCacheMap("audio_cache.dat", new AudioCacheMap(null));
		host.deliver(new Intent("com.example.lilyalanwalker.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
		host.settle();
		assertTrue(broadcasts.contains("LOADED"));
		AudioCacheMap loaded = AudioCacheService.findCacheMap("audio_cache.dat");
		assertTrue(loaded.isCached(base + "old.mp3"));
		assertEquals(1200, loaded.getItem(base + "new.mp3").playbackPosition);
	}
}
