/*
 * Holds a copied track list, a cursor that starts at -1, and a separate play order of indexes.
 * advance and previous walk the play order rather than the list, and first bring it in line with
 * shuffleMode. Tracks come from parallel string-array resources through tracksFrom, either via
 * PlaylistBuilder, which may shuffle at once, or via PlaylistExpander, which can be cancelled.
 * PlaylistLoader writes a playlist to a JSON file in private storage and reads it back. Three
 * comparisons exist: matches compares by id, isEqualTo by id and tracks in place, and
 * isSamePlaylist by identity.
 */
package com.dorretec.lilyalanwalker;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index), a play order for shuffling and
 * the repeat mode that decides what follows a track's end. The id names the playlist; its part
 * before the first '/' is the asset folder of its tracks.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistOrigin {
		AUTOMATIC
	}

	/**
	 * Why the cursor moves: a user's next, or the end of a track, which follows the repeat mode.
	 */
	public enum TrackAdvance {
		MANUAL,
		TRACK_END
	}

	/**
	 * Created lazily by prepare() and shared by all playlists, so every shuffle draws from one
	 * sequence.
	 */
	private static Random random;

	/**
	 * Never null; a null given to the constructor becomes an empty string.
	 */
	public final String id;
	public String title;
	public final String folder;
	public String description;
	public String artwork;
	public String author;
	public String category;
	public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * PlaylistAdapter reads this to choose which playback entries a row's menu offers. Nothing in
	 * this class changes it.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * A copy of the constructor's list, so later changes to the caller's list do not reach it.
	 * Nothing here adds or removes tracks, which keeps the indexes in order valid.
	 */
	private final List<AudioItem> items;
	// item indexes in play order
	private final List<Integer> order = new ArrayList<Integer>();
	// whether order is shuffled; it is brought in line with shuffleMode whenever the cursor moves
	private boolean shuffled;
	/**
	 * -1 means no track yet. advance from -1 goes to the first entry of the play order.
	 */
	private int currentIndex = -1;

	public Playlist(String id, String title, List<AudioItem> items) {
		this.id = id != null ? id : "";
		this.title = title != null ? title : "";
		// Example: id "rock/mix" gives folder "rock". "rock" with no slash, or "/rock" with its
		// slash at 0, gives an empty folder.
		int slash = this.id.indexOf('/');
		this.folder = slash > 0 ? this.id.substring(0, slash) : "";
		this.items = new ArrayList<AudioItem>(items);
		// order starts as 0, 1, ..., n-1, the list order that SEQUENTIAL needs.
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
	}

	// Makes the random source the shuffles draw from.
	public static synchronized void prepare() {
		// The check sits inside a synchronized method, so two first calls at the same time still
		// create only one Random.
		if (random == null) {
			random = new Random();
		}
	}

	// True when both arrays exist and give every file a type.
	public static boolean hasTrackResources(Context context, int trackTypesResId, int filesResId) {
		// Titles and descriptions are not checked, since tracksFrom fills their gaps. A missing
		// array throws NotFoundException, which becomes false.
		try {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			// An empty file array also gives false, even when the type array is empty too.
			return files.length > 0 && resources.getStringArray(trackTypesResId).length == files.length;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	// A missing title or description is empty; a missing type makes a local file.
	static List<AudioItem> tracksFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		// The file array decides the count, and entries past its end in the other arrays are
		// ignored. Example: 3 files and 2 titles give the third track an empty title.
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
					files[i], AudioItem.Source.fromTypeName(i < types.length ? types[i] : null)));
		}
		return tracks;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		// The first track isSameItem accepts wins, so of duplicate tracks only the earliest is
		// found; -1 when none matches.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A null url finds nothing and gives -1; it does not match a track whose url is null.
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	public int currentIndex() {
		return currentIndex;
	}

	public AudioItem currentItem() {
		return getItem(currentIndex);
	}

	// An invalid index leaves the cursor where it is.
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentTrack(int index) {
		// -1 never counts as current, even while the cursor is -1.
		return index >= 0 && index == currentIndex;
	}

	// List order while SEQUENTIAL; a shuffled order, made once, while SHUFFLE, also when the mode
	// was set through the field.
	private void followShuffleMode() {
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
			shuffle();
		} else if (shuffleMode == ShuffleMode.SEQUENTIAL && shuffled) {
			// Sorting brings back 0..n-1 because order always holds each index exactly once.
			Collections.sort(order);
			shuffled = false;
		}
	}

	/**
	 * Moves the cursor to the next track in play order and tells whether there is one. At a
	 * track's end ONE_TRACK stays on the track and OFF stops after the last one; otherwise the
	 * list wraps around.
	 */
	public boolean advance(TrackAdvance how) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only at a track's end and only while a track is current; a MANUAL next
		// still moves on.
		if (how == TrackAdvance.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// The mode is synced before the position is read, so a shuffleMode set through the field
		// since the last move takes effect now.
		followShuffleMode();
		// Example: order [2, 0, 1] with cursor 0 gives position 1, so next is 2 and the new track
		// is 1. A cursor of -1 is not found, so next is 0 and play starts at the first entry of
		// the order.
		int next = order.indexOf(currentIndex) + 1;
		if (next >= order.size()) {
			// With OFF the cursor stays on the last track and false is returned. A MANUAL next
			// wraps to the start even with OFF.
			if (how == TrackAdvance.TRACK_END && repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		currentIndex = order.get(next);
		return true;
	}

	// Moves the cursor to the previous track in play order, wrapping to the last.
	public void previous() {
		if (!items.isEmpty()) {
			followShuffleMode();
			// Example: a cursor at the first entry of the order gives -1, which wraps to the last
			// entry. A cursor of -1 gives -2 and wraps the same way.
			int previous = order.indexOf(currentIndex) - 1;
			currentIndex = order.get(previous < 0 ? order.size() - 1 : previous);
		}
	}

	// A new random play order; the current track keeps playing and comes first.
	public void shuffle() {
		// Makes sure random exists even when nobody called prepare() first.
		prepare();
		Collections.shuffle(order, random);
		// With the current track at the front, advance goes on to the second entry, so the rest of
		// the order plays before that track comes round again.
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		// Marking the order as shuffled stops followShuffleMode from shuffling again at the next
		// move. A shuffle made while the mode is SEQUENTIAL is undone at the next advance or
		// previous.
		shuffled = true;
	}

	// Same playlist id: the list the service plays is this screen's list.
	public boolean matches(Playlist other) {
		return other != null && id.equals(other.id);
	}

	// The same list with the same tracks in the same places.
	public boolean isEqualTo(Playlist other) {
		if (other == this) {
			return true;
		}
		// Sizes are compared before the loop, so other.items.get(i) cannot go out of range.
		if (!matches(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameItem(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	// The very same object, so a shuffle of one is a shuffle of the other.
	public boolean isSamePlaylist(Playlist other) {
		return other == this;
	}

	/**
	 * Collects tracks and modes, then builds the playlist; storageKey becomes its id.
	 */
	public static class PlaylistBuilder {
		public String storageKey;
		public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		// class name of the screen that owns the playlist
		public String ownerClass;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		/**
		 * Adds to the tracks already collected, so a second call appends a second set. Shorter
		 * title, description or type arrays are padded by tracksFrom. Unlike hasTrackResources,
		 * this passes a missing array's NotFoundException to the caller.
		 */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			tracks.addAll(tracksFrom(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)));
			return this;
		}

		public Playlist build() {
			// The title is always empty. storageKey decides the id and with it the folder; a null
			// storageKey gives the id "".
			Playlist playlist = new Playlist(storageKey, "", tracks);
			playlist.origin = origin;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Shuffled here while the cursor is still -1, so the whole order is random. Without
			// this call, SHUFFLE would still take effect later, at the first advance or previous.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Turns the resource arrays into the tracks of a new playlist with the given id and title.
	 * cancel() may come from another thread; a cancelled expander builds nothing.
	 */
	public static class PlaylistExpander {
		private enum State { IDLE, EXPANDING, BUILDING, DONE, CANCELLED }

		private final String id;
		private final String title;
		public String description;
		public String artwork;
		public String author;
		public String category;
		/**
		 * volatile, so a cancel() from another thread is seen by the next check in expand or
		 * build.
		 */
		private volatile State state = State.IDLE;
		private List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel that comes before expand skips the work and keeps the empty track list.
			if (state != State.CANCELLED) {
				state = State.EXPANDING;
				tracks = tracksFrom(files, titles, descriptions, trackTypes);
			}
			return this;
		}

		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			// The second check below stops a cancel that arrives during building from being
			// overwritten with DONE, although the playlist is still returned.
			state = State.BUILDING;
			Playlist playlist = new Playlist(id, title, tracks);
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.category = category;
			if (state != State.CANCELLED) {
				state = State.DONE;
			}
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			// Stays true after expand until build runs, since expand sets no later state itself.
			return state == State.EXPANDING;
		}

		public boolean isPending() {
			return state == State.BUILDING;
		}
	}

	/**
	 * Reads and writes a playlist file (JSON) in the app's private files. The file keeps the time
	 * it was written, so its age can be checked after loading. Setting loadState to CANCELLED from
	 * another thread stops a load between tracks.
	 */
	public static class PlaylistLoader {
		public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoadState loadState = LoadState.IDLE;
		/**
		 * Milliseconds since the epoch. save takes it from System.currentTimeMillis, and load
		 * reads it back from the file.
		 */
		public long timestamp;
		/**
		 * Given by the constructor for save; load replaces it only after the whole file has
		 * parsed.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that is no playlist leaves the loader
		 * failed.
		 */
		public void load(Context context, String fileName) throws IOException {
			loadState = LoadState.LOADING;
			StringBuilder text = new StringBuilder();
			// The whole file is read into memory first. Lines are joined again with '\n', which
			// JSON parsing skips between tokens.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				JSONArray jsonItems = json.getJSONArray("items");
				for (int i = 0; i < jsonItems.length(); i++) {
					// A cancel here returns with playlist and timestamp unchanged and the state
					// left CANCELLED.
					if (loadState == LoadState.CANCELLED) {
						return;
					}
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					// title and description default to "" when absent, but url and source are
					// required. An unknown source name makes valueOf throw
					// IllegalArgumentException, which fails the load just as bad JSON does.
					AudioItem item = new AudioItem(jsonItem.optString("title"), jsonItem.optString("description"),
							jsonItem.getString("url"), AudioItem.Source.valueOf(jsonItem.getString("source")));
					item.album = jsonItem.optString("album");
					item.artist = jsonItem.optString("artist");
					item.year = jsonItem.optString("year");
					tracks.add(item);
				}
				Playlist loaded = new Playlist(json.getString("id"), json.optString("title"), tracks);
				// optString with a null default keeps a missing field null rather than "". This
				// matches save, where putOpt leaves null fields out.
				loaded.description = json.optString("description", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.author = json.optString("author", null);
				loaded.category = json.optString("category", null);
				// A missing timestamp throws JSONException before the playlist is kept, so the
				// load fails and the old playlist stays.
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				// A cancel that arrives after the last track keeps the loaded playlist but leaves
				// the state CANCELLED.
				if (loadState != LoadState.CANCELLED) {
					loadState = LoadState.DONE;
				}
			} catch (JSONException e) {
				loadState = LoadState.FAILED;
			} catch (IllegalArgumentException e) {
				loadState = LoadState.FAILED;
			}
		}

		public Playlist readPlaylist(Context context) {
			// The playlist from the constructor or from the last load that finished parsing; null
			// when there is neither.
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			loadState = LoadState.SAVING;
			try {
				JSONObject json = new JSONObject();
				// The time is taken at saving, so the file's age counts from the last save, not
				// from the last change to the playlist.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.putOpt("description", playlist.description);
				json.putOpt("artwork", playlist.artwork);
				json.putOpt("author", playlist.author);
				json.putOpt("category", playlist.category);
				JSONArray jsonItems = new JSONArray();
				// Reads items directly, which works because PlaylistLoader is nested in Playlist.
				// Item fields are put even when null; JSONObject.put with null removes the key, so
				// on loading optString gives "" for them.
				for (AudioItem item : playlist.items) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("title", item.title);
					jsonItem.put("description", item.description);
					jsonItem.put("url", item.url);
					jsonItem.put("album", item.album);
					jsonItem.put("artist", item.artist);
					jsonItem.put("year", item.year);
					// Sources are stored by constant name, so renaming a Source constant makes
					// files saved earlier fail to load.
					jsonItem.put("source", item.source.name());
					jsonItems.put(jsonItem);
				}
				json.put("items", jsonItems);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				loadState = LoadState.DONE;
			} catch (JSONException e) {
				loadState = LoadState.FAILED;
				// JSON errors are rethrown as IOException, so callers deal with one exception type
				// for every save failure.
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return loadState == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return loadState == LoadState.FAILED;
		}

		public boolean isRunning() {
			return loadState == LoadState.LOADING;
		}

		public boolean isPending() {
			return loadState == LoadState.SAVING;
		}
	}
}
