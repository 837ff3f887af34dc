/*
 * Runs download requests one at a time on the IntentService worker thread. onStartCommand runs on
 * the main thread as each intent arrives, and it records a CANCEL in cancelledUrls at once. A
 * running copy therefore sees the mark and stops between buffers. The CANCEL intent then waits in
 * the queue like any request and clears the mark when its turn comes. onHandleIntent streams the
 * body into the pending file through copy, replaces the target, and reports each stage as a local
 * broadcast through answer.
 */
package com.dorretec.lilyalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into a pending file beside TO_PATH, then moves it to TO_PATH. Tells
 * AudioCacheService how it goes with DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or
 * ERROR, each carrying the extras of the request. An answer whose type is one of
 * UNACCEPTABLE_MIME_TYPES is an error.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.example.lilyalanwalker.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.example.lilyalanwalker.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.example.lilyalanwalker.extra.TO_PATH";
	// bytes between two progress broadcasts
	private static final int PROGRESS_STEP = 64 * 1024;

	// URLs whose download is to stop; a CANCEL is handled at once, not in the queue
	private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent joins the worker's queue, which is what lets a download that
		// is already running see the cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUrls.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// The cancel is queued as well. Without that the URL would stay marked, and every later
		// download of it would stop at once.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// every download queued before this CANCEL has run by now
			cancelledUrls.remove(url);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// The pending path comes from AudioCacheMap. The target is replaced only after copy
		// returns true, so a broken or cancelled download never overwrites it.
		File pending = new File(AudioCacheMap.pendingPathOf(toPath));
		// DOWNLOADING goes out before connecting, so listeners hear of the request even when the
		// connection then fails with ERROR.
		answer("DOWNLOADING", intent, new Intent());
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				String accept = intent.getStringExtra("com.example.lilyalanwalker.extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				// Any status other than 200, such as 204 or 206, becomes an ERROR broadcast
				// through the IOException catch below.
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " " + url);
				}
				String type = connection.getContentType();
				// Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
				// A missing type becomes empty and matches only an empty entry in the list.
				type = type != null ? type.split(";")[0].trim() : "";
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.lilyalanwalker.extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(type)) {
					throw new IOException("Unacceptable type " + type + " " + url);
				}
				// getContentLength gives -1 when the server sends no length, and that is passed on
				// unchanged as TOTAL_BYTES. A cancelled copy deletes the partial file and answers
				// CANCELLED rather than ERROR.
				if (!copy(connection.getInputStream(), pending, connection.getContentLength(), intent)) {
					pending.delete();
					answer("CANCELLED", intent, new Intent());
					return;
				}
			} finally {
				// Runs on every way out of the block, including the cancel return and thrown
				// exceptions.
				connection.disconnect();
			}
			File target = new File(toPath);
			// An existing target is deleted first because File.renameTo is not guaranteed to
			// replace a file. If either step fails, the pending file is left for the catch to
			// delete.
			if ((target.exists() && !target.delete()) || !pending.renameTo(target)) {
				throw new IOException("Cannot move " + pending + " to " + toPath);
			}
			answer("DOWNLOADED", intent, new Intent());
		} catch (IOException e) {
			// Any IOException from connecting, reading, writing or moving removes the partial file
			// and sends the exception message under ERROR_MESSAGE.
			pending.delete();
			answer("ERROR", intent, new Intent().putExtra("com.example.lilyalanwalker.extra.ERROR_MESSAGE", e.getMessage()));
		}
	}

	// False when the download was cancelled before it was complete.
	private boolean copy(InputStream in, File pending, long total, Intent request) throws IOException {
		String url = request.getStringExtra(EXTRA_FROM_URI);
		// If mkdirs fails, the FileOutputStream below throws FileNotFoundException, which is an
		// IOException and so ends in ERROR.
		pending.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(pending);
		try {
			byte[] buffer = new byte[8192];
			long done = 0;
			long reported = 0;
			int count;
			// The cancel mark is checked before each read, so a cancel takes effect after at most
			// one more 8192-byte buffer. A read of -1 at the end of the stream ends the loop.
			while (!cancelledUrls.contains(url) && (count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				done += count;
				// Example: with full 8192-byte reads, broadcasts go out at 65536, 131072 and so
				// on, one per 64 KiB rather than one per buffer.
				if (done - reported >= PROGRESS_STEP) {
					reported = done;
					Intent progress = new Intent();
					progress.putExtra("com.example.lilyalanwalker.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.example.lilyalanwalker.extra.TOTAL_BYTES", total);
					answer("PROGRESS", request, progress);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		// Checked again after the loop, so a cancel that lands after the last read still counts as
		// cancelled, and the complete file is thrown away.
		return !cancelledUrls.contains(url);
	}

	// The broadcast carries the request's extras besides its own.
	private void answer(String what, Intent request, Intent broadcast) {
		broadcast.setAction("com.example.lilyalanwalker.FileDownloader.broadcast." + what);
		// Copying the request's extras lets receivers tell which URL and target path the broadcast
		// is about.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
