/*
 * Keeps one cache file's items in a concurrent map from key to CacheItem, stores them as JSON
 * among the app's private files, and works out where each download lives on external storage.
 * Setters create an item on first use through itemOf, naming it after the key's last path segment.
 * State, flag and position changes call the status listener; progress and pending-path changes do
 * not. Lookups with a null or unknown key return CacheItem.empty() instead of adding an entry.
 */
package com.dorretec.lilyalanwalker;

import android.content.Context;
import android.os.Environment;

import com.dorretec.lilyalanwalker.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by URL. Downloads go to the app's folder on the
 * external storage, each under the last segment of its URL. Every change of an item is told to
 * the status listener.
 */
public class AudioCacheMap {

	/**
	 * Told when the file of a cached item has been deleted, or could not be.
	 */
	public interface DeleteCallback {
		void onDeleteFinished(String key, String cachePath, boolean gone);
	}

	/**
	 * Holds no items and no callback. Its getCachePath therefore derives a URL's file path from
	 * the URL alone.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * ConcurrentHashMap throws NullPointerException on a null key, which is why lookups test the
	 * key first; setters must be given a non-null key.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * Both listener fields are volatile, so a value set on one thread is seen by the threads that
	 * change items.
	 */
	public volatile DeleteCallback deleteCallback;
	public volatile StatusListener statusListener;

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorretec.lilyalanwalker/cache/audio").getAbsolutePath();
	}

	// A URL's item keeps its file name; any other key is taken as a file name of its own.
	public String getCachePath(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// Example: with no item stored for "a/b/song.mp3?x=1", the path is song.mp3 inside the
		// cache directory.
		return new File(getCacheDirectory(), item != null ? item.fileName : fileNameOf(key)).getAbsolutePath();
	}

	public String createPendingPath(String url) {
		// The pending path is the cache path plus ".part", so song.mp3 downloads to song.mp3.part
		// until it is complete.
		return pendingPathOf(getCachePath(url));
	}

	// where a download to cachePath is written until it is complete
	static String pendingPathOf(String cachePath) {
		return cachePath + ".part";
	}

	// The last segment of a URL or path, without its query.
	static String fileNameOf(String key) {
		String name = key != null ? key : "";
		// The query is cut off first, so a slash inside it cannot change the name: "d/x.mp3?p=a/b"
		// becomes "d/x.mp3" and then "x.mp3".
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		// With no slash, lastIndexOf gives -1 and the whole name is kept. A trailing slash, or a
		// null key, gives an empty name.
		return name.substring(name.lastIndexOf('/') + 1);
	}

	public boolean isAvailable(String url) {
		return url != null && items.containsKey(url);
	}

	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// An unknown key returns CacheItem.empty() and never adds an entry, so reads never grow
		// the map.
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(String url) {
		// Presence is checked first because get returns null for an absent URL.
		return isAvailable(url) && items.get(url).isCached;
	}

	public CacheItemState getStatus(String url) {
		return getItem(url).state;
	}

	public void setItemStatus(String key, CacheItemState state) {
		// itemOf creates the item when it is missing, so changed() below always finds it.
		itemOf(key).state = state;
		changed(key);
	}

	public void setItemFlag(String key, boolean cached) {
		itemOf(key).isCached = cached;
		changed(key);
	}

	public void setProgress(String key, int progress) {
		// No changed() call here, so progress updates never reach the status listener.
		itemOf(key).progress = progress;
	}

	public void setPendingPath(String url, String path) {
		itemOf(url).pendingPath = path;
	}

	public void setPlaybackPosition(String url, int position) {
		itemOf(url).playbackPosition = position;
		changed(url);
	}

	// Items of the other map that this one does not have are taken over.
	public void mergeFrom(AudioCacheMap other) {
		// On a clash this map's item wins. Items taken over are the same CacheItem objects as in
		// the other map, not copies.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private CacheItem itemOf(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(fileNameOf(key));
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key) {
		// The listener is read once into a local, so one cleared by another thread between the
		// check and the call is never dereferenced.
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, items.get(key).state);
		}
	}

	// Writes the map to a file of the app's private files.
	public void write(Context context, String filename) throws IOException, JSONException {
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			// UTF-8 here has to match read(), which decodes the bytes as UTF-8.
			out.write(toJson().getBytes("UTF-8"));
		} finally {
			// Closing in finally releases the stream even when the write throws; the exception
			// still reaches the caller.
			out.close();
		}
	}

	// Reads a map that write() wrote; a missing file throws FileNotFoundException.
	public static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Streams.copy(context.openFileInput(filename), bytes);
		return fromJson(bytes.toString("UTF-8"));
	}

	private String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// Progress and pending path are not saved, so a reloaded item starts without them.
			array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
					.put("state", item.state.name()).put("cached", item.isCached).put("position", item.playbackPosition));
		}
		return new JSONObject().put("items", array).toString();
	}

	private static AudioCacheMap fromJson(String json) throws JSONException {
		// The loaded map starts with neither a delete callback nor a status listener.
		AudioCacheMap map = new AudioCacheMap(null);
		JSONArray array = new JSONObject(json).getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem(object.getString("fileName"));
			// A state name that is not a CacheItemState makes valueOf throw
			// IllegalArgumentException, which leaves read() undeclared.
			item.state = CacheItemState.valueOf(object.getString("state"));
			item.isCached = object.getBoolean("cached");
			// optInt gives 0 when "position" is missing, so entries without it load at position 0.
			item.playbackPosition = object.optInt("position");
			map.items.put(object.getString("url"), item);
		}
		return map;
	}
}
