/*
 * Checks the track-info dialog once for every screen name in ScreenHost.SCREENS, with a fresh
 * ScreenHost per run. Each test picks menu entry 6 on a playlist row, polls the screen's private
 * showingTrackInfo field until it turns true, and then reads the views of the latest dialog. Live
 * items point at a local HttpServer whose /7.html handler counts its hits, so a test can tell
 * which lookups reached the network. tearDown stops that server. Between two lookups the dialog
 * must be closed through closeInfo, so that the next one is built fresh.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from a row's menu (group 6) on each screen: tags of assets and files, the status of
 * a live stream's Shoutcast server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each array's first element is both the run's {0} name and the constructor's screenName.
		return ScreenHost.SCREENS;
	}

	private final ScreenHost on;
	private HttpServer server;
	// requests that reached the status server
	private final AtomicInteger requests = new AtomicInteger();

	public TrackInfoTest(String screenName) {
		on = new ScreenHost(screenName);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	// A Shoutcast server whose /7.html answers the given body after the given delay.
	private String server(final String body, final long delayMillis) throws IOException {
		// Port 0 lets the system pick a free port, and the server listens on the loopback address
		// only.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The hit is counted before the delay, so a request whose answer is no longer
				// awaited still counts.
				requests.incrementAndGet();
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
					// The interrupt flag is restored, but the response is still sent without the
					// full delay.
					Thread.currentThread().interrupt();
				}
				// ISO-8859-1 gives one byte per character, so the length sent in the header
				// matches the body for this ASCII text.
				byte[] page = body.getBytes("ISO-8859-1");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		server.start();
		// The returned URL ends in /stream while only /7.html is answered, so the counts depend on
		// the screen asking /7.html on the same host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private AudioItem live(int index, String url) {
		// The row's item is changed in place before the menu entry is chosen, so the lookup sees
		// the live source and URL.
		AudioItem item = on.playlist().getItem(index);
		item.source = AudioItem.Source.LIVE;
		item.url = url;
		return item;
	}

	// Chooses track info on the row and waits for dialog 2.
	private void showInfo(int index) throws Exception {
		on.choose(index, 6);
		waitForInfo();
	}

	// Waits for dialog 2.
	private void waitForInfo() throws Exception {
		on.host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (Boolean) on.field("showingTrackInfo");
			}
		});
	}

	private String shown(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden views come back as "(hidden)", so an absent tag can be checked with assertEquals
		// like any text.
		return view.getVisibility() == TextView.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	// The user closes dialog 2. Robolectric prepares a dialog only when it creates it, so the
	// closed one is removed for the next showDialog(2) to prepare a new one, as Android would.
	private void closeInfo() {
		ShadowDialog.getLatestDialog().cancel();
		on.screen.removeDialog(2);
	}

	@Test
	public void assetsAndFilesShowTheirTags() throws Exception {
		on.open();
		// the host's part: the media the retriever reads, an asset found by its offset
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor descriptor, long offset) {
				return "asset at " + offset;
			}
		});
		AssetFileDescriptor asset = on.host.app.getAssets().openFd(on.playlist().folder + "/" + on.playlist().getItem(0).url);
		DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lily");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Walks");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		asset.close();
		showInfo(0);
		assertEquals(on.playlist().getItem(0).title, shown(R.id.title_text));
		assertEquals("Lily", shown(R.id.artist_text));
		assertEquals("Walks", shown(R.id.album_text));
		assertEquals("2020", shown(R.id.year_text));
		assertEquals(on.playlist().getItem(0).description, shown(R.id.description_text));
		assertEquals("(hidden)", shown(R.id.shoutcast_text));

		closeInfo();
		File file = File.createTempFile("track", ".wav");
		AudioItem item = on.playlist().getItem(1);
		item.source = AudioItem.Source.FILE;
		item.url = file.getAbsolutePath();
		// A file source is keyed by its path. Only the year is added, so the artist, with no tag,
		// must be hidden.
		ShadowMediaMetadataRetriever.addMetadata(item.url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		showInfo(1);
		assertEquals("1999", shown(R.id.year_text));
		assertEquals("(hidden)", shown(R.id.artist_text));
	}

	@Test
	public void aLiveStreamShowsItsServersStatus() throws Exception {
		on.open();
		// The fields after the body tag are 5 listeners, 1 (shown as online), a peak of 10, a
		// maximum of 100, 4 unique and 128 kbps. Everything after the sixth comma stays one title,
		// so "Song X, with comma" keeps its comma.
		AudioItem item = live(0, server("<html><body>5,1,10,100,4,128,Song X, with comma</body></html>", 0));
		showInfo(0);
		String separator = System.getProperty("line.separator");
		assertEquals(item.title + separator + separator + "Song X, with comma", shown(R.id.title_text));
		assertEquals("Server online" + separator + "Listeners: 5 (4 unique)" + separator + "Peak listeners: 10" + separator
				+ "Max listeners: 100" + separator + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
	}

	@Test
	public void aStreamWithoutStatusShowsTitleAndDescriptionAndIsRememberedBad() throws Exception {
		on.open();
		// Binding and then closing a socket gives a local port with nothing listening, so that
		// lookup fails without reaching the handler.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String silent = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
		closed.close();
		String other = server("<html><body>Not here</body></html>", 0);
		// Two failures are checked: a refused connection, and a page without status fields. Both
		// must fall back to the title and description and become lastBadUrl.
		for (String url : new String[] { silent, other }) {
			AudioItem item = live(0, url);
			showInfo(0);
			assertEquals(item.title, shown(R.id.title_text));
			assertEquals(item.description, shown(R.id.description_text));
			assertEquals("(hidden)", shown(R.id.shoutcast_text));
			assertEquals(url, on.field("lastBadUrl"));
			closeInfo();
		}
		// a URL remembered as bad is not asked again
		showInfo(0);
		assertEquals(1, requests.get());
	}

	@Test
	public void theWaitForAnAssetOutlivesATurnBeforeThePlaylistIsBack() throws Exception {
		on.open();
		AudioItem item = on.playlist().getItem(0);
		// The entry is chosen without waiting, so the lookup is still pending when the screen is
		// recreated.
		on.screen.onContextItemSelected(on.entry(0, 6));
		// the screen turns while it waits; the new one asks its manager for the playlist again, and
		// Android prepares the wait dialog anew (Robolectric leaves that to its caller)
		on.controller.recreate();
		on.screen = on.controller.get();
		on.screen.showDialog(3);
		waitForInfo();
		assertEquals(item.title, shown(R.id.title_text));
	}

	@Test
	public void cancellingTheWaitCancelsTheLookup() throws Exception {
		on.open();
		// The 500 ms delay keeps the lookup running while the wait dialog is cancelled.
		live(0, server("5,1,10,100,4,128,Late", 500));
		on.choose(0, 6);
		AsyncTask<?, ?, ?> task = on.field("metadataTask");
		Dialog waiting = ShadowDialog.getLatestDialog();
		waiting.cancel();
		on.host.settle();
		assertTrue(task.isCancelled());
		assertNull(on.field("metadataTask"));
		assertNull(on.field("pendingTrackItem"));
		// 700 ms is longer than the 500 ms delay, so the late answer has arrived by now and must
		// not open the info dialog.
		Thread.sleep(700);
		on.host.settle();
		assertFalse((Boolean) on.field("showingTrackInfo"));
	}
}
