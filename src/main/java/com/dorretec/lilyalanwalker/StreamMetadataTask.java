/*
 * Runs a status lookup as a background task. doInBackground builds the /7.html address from the
 * stream URL's protocol, host and port, fetches and parses the page, and keeps url and error in
 * fields for onPostExecute. There a null result becomes onError with the saved code, followed by
 * onInfoReceived(ShoutcastInfo.empty()), so every finished lookup ends with an info call.
 * onCancelled reports ERROR_CANCELLED for the same url.
 */
package com.dorretec.lilyalanwalker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's Shoutcast server: the page /7.html on the stream's host and
 * port. A lookup that fails reports why with onError, then hands on ShoutcastInfo.empty().
 */
public class StreamMetadataTask extends MetadataTask<String, ShoutcastInfo> {

	/**
	 * Gets the server's status. onError codes: -1 the server did not answer, -2 the lookup was
	 * cancelled, -3 the server answered something other than a status page.
	 */
	public interface ItemCallback {
		void onInfoReceived(ShoutcastInfo info);

		void onError(String url, int code);
	}

	public static final int ERROR_NO_ANSWER = -1;
	public static final int ERROR_CANCELLED = -2;
	public static final int ERROR_NO_STATUS = -3;
	private static final int TIMEOUT_MILLIS = 10000;

	private final ItemCallback callback;
	private String url;
	/**
	 * Set by doInBackground only when it returns null, and read by onPostExecute.
	 */
	private int error;

	public StreamMetadataTask(ItemCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// When the stream URL names no port, getPort() is -1 and the URL constructor then uses
			// the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers give the status page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				ShoutcastInfo info = null;
				// A non-200 answer and a body that parse rejects both end as ERROR_NO_STATUS, not
				// as an IOException.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					info = ShoutcastInfo.parse(readAll(connection.getInputStream()));
				}
				if (info == null) {
					error = ERROR_NO_STATUS;
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_NO_ANSWER;
			return null;
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Streams.copy(in, bytes);
		// ISO-8859-1 maps each byte to one char, so any body decodes without error and the digits
		// and commas come through unchanged.
		return bytes.toString("ISO-8859-1");
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			callback.onError(url, error);
			info = ShoutcastInfo.empty();
		}
		callback.onInfoReceived(info);
	}

	@Override
	protected void onCancelled() {
		callback.onError(url, ERROR_CANCELLED);
	}
}
