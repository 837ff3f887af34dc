/*
 * Drives one MediaPlayer over the current Playlist and reports every change in local broadcasts:
 * state, track, now-playing text, seeks and errors. A PLAY for another playlist id is parked in
 * pendingPlaylistId and pendingIndex while its PendingIntent loads that playlist. The static
 * onPlaylistLoaded later completes the request on the main thread through runningService. play()
 * releases the old player, picks an asset, a cached download or the url as source, and prepares
 * asynchronously. Completion advances the playlist or stops.
 */
package com.dorretec.lilyalanwalker;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets under the playlist's folder, local
 * files and http streams, a stream from its file once it is downloaded into the audio cache.
 * Screens bind to it and send it the play, pause, stop, previous and next actions; it tells them
 * what it does with local broadcasts.
 */
public class AudioService extends Service {

	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PLAY = "com.dorretec.lilyalanwalker.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.dorretec.lilyalanwalker.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.dorretec.lilyalanwalker.audio.action.STOP";
	private static final String ACTION_PREV = "com.dorretec.lilyalanwalker.audio.action.PREV";
	private static final String ACTION_NEXT = "com.dorretec.lilyalanwalker.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.dorretec.lilyalanwalker.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.dorretec.lilyalanwalker.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.dorretec.lilyalanwalker.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.dorretec.lilyalanwalker.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dorretec.lilyalanwalker.extra.PLAYLIST_LOAD_INTENT";

	// the running instance, which the playlist managers' static calls reach
	private static AudioService runningService;

	// track the service starts at when a playlist arrives while auto-start is on
	public int startIndex;
	private boolean autoStart;
	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private String title = "";
	// the current track plays from its download in the audio cache
	private boolean fromCache;
	// a play request that waits for its playlist to be loaded
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The newest instance becomes the target of the static callbacks. onDestroy clears it only
		// while it is still this one, so a newer instance stays set.
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		// The player is released first, so playback ends with the service.
		releasePlayer();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action, so nothing happens and the service still returns
		// START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Example: playlist "b" is current and PLAY arrives for "a" with a load intent, so the
			// request is parked and nothing plays yet. Without a load intent, or for the same id,
			// the index plays on the current playlist.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// another screen's playlist: load it first, then play (see onPlaylistLoaded)
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				// The title comes from the intent while the playlist loads, or is empty when the
				// intent has none; play() replaces it later.
				title = intent.hasExtra(EXTRA_TITLE) ? intent.getStringExtra(EXTRA_TITLE) : "";
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the request, so a later onPlaylistLoaded will
					// not start it.
					pendingPlaylistId = null;
				}
			} else if (state == PlayerState.Paused && playlist != null && playlist.isCurrentTrack(index)) {
				resume();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// Previous needs a non-empty playlist. The step itself, including what happens before
			// the first track, is left to Playlist.previous().
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				play(playlist.currentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// Next plays only when advance with MANUAL reports another track; otherwise nothing
			// changes.
			if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
				play(playlist.currentIndex());
			}
		}
		// With START_NOT_STICKY, a killed service is not restarted until a new start intent
		// arrives.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	// With auto-start on, a new playlist starts playing at startIndex.
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// autoStart is cleared before playing, so only the first playlist with a valid startIndex
		// starts playback. A playlist with an invalid index leaves it waiting.
		if (autoStart && playlist != null && playlist.isValidIndex(startIndex)) {
			autoStart = false;
			play(startIndex);
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public Playlist getCurrentPlaylist() {
		return playlist;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.currentItem() : null;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	// A track is prepared: its duration and position can be read.
	public boolean isLoaded() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// A stream playing from its cached file is not counted as streaming.
		return isLoaded() && item != null && item.isStream() && !fromCache;
	}

	public int getDuration() {
		return isLoaded() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return isLoaded() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (isLoaded()) {
			// Only a prepared track is seeked and announced; otherwise the call does nothing and
			// sends no broadcast.
			player.seekTo(millis);
			Intent intent = new Intent("com.dorretec.lilyalanwalker.broadcast.POSITION_CHANGED");
			intent.putExtra("com.dorretec.lilyalanwalker.extra.SEEK_POSITION", millis);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Without a playlist the mode is dropped, and getRepeatMode reports OFF.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// A playlist manager loaded a playlist: a play request waiting for it goes ahead.
	static void onPlaylistLoaded(final Playlist loaded) {
		// The instance is read into a local so the posted Runnable keeps it even if runningService
		// changes meanwhile.
		final AudioService service = runningService;
		if (service != null && loaded != null) {
			// The work is posted to the main looper, where onStartCommand also runs, so the
			// pending fields and the player are only touched from one thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Only the playlist matching the parked id is taken; any other is ignored.
					// When nothing is parked the pending id is null, which equals no real id.
					if (loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.playlist = loaded;
						service.play(service.pendingIndex);
					}
				}
			});
		}
	}

	// A playlist manager built a playlist from its resources: a play request waiting for it goes
	// ahead, as after a load.
	static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	// An invalid index plays the first track.
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Example: index 7 on a 5-track playlist plays track 0.
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		final AudioItem item = playlist.currentItem();
		releasePlayer();
		// An empty or null title falls back to the url for the now-playing text and the error
		// message.
		title = item.title != null && item.title.length() > 0 ? item.title : item.url;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts as soon as preparation ends, and only then does the state become
				// Playing.
				mp.start();
				setState(PlayerState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// advance with TRACK_END decides whether another track follows; if none does, the
				// service stops.
				if (playlist.advance(Playlist.TrackAdvance.TRACK_END)) {
					play(playlist.currentIndex());
				} else {
					stop();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				fail();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		// EMPTY holds no items, so this is the cache directory plus the url's last segment. Any
		// download saved under that name is found here.
		String cachePath = AudioCacheMap.EMPTY.getCachePath(item.url);
		// Only STREAM items look in the cache; LIVE, ASSET and FILE items never set fromCache.
		fromCache = item.isCacheable() && new File(cachePath).exists();
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset urls are relative to the playlist folder: folder "music" with url "a.mp3"
				// opens "music/a.mp3", and an empty folder opens the url as is.
				AssetFileDescriptor descriptor = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.url : item.url);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// Closing right after setDataSource is allowed, because MediaPlayer no longer
				// needs the caller's descriptor once the call returns.
				descriptor.close();
			} else {
				player.setDataSource(fromCache ? cachePath : item.url);
			}
			// TRACK_CHANGED, the Preparing state and the now-playing text all go out before
			// prepareAsync, so receivers hear of the new track before it can start.
			broadcast("com.dorretec.lilyalanwalker.broadcast.TRACK_CHANGED");
			setState(PlayerState.Preparing);
			Intent intent = new Intent("com.dorretec.lilyalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intent.putExtra("com.dorretec.lilyalanwalker.extra.NOW_PLAYING_TEXT", title);
			broadcastManager.sendBroadcast(intent);
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		} catch (RuntimeException e) {
			// openFd, setDataSource and prepareAsync can also throw IllegalStateException or
			// IllegalArgumentException, which are runtime exceptions; every failure ends in
			// fail().
			fail();
		}
	}

	private void resume() {
		if (state == PlayerState.Paused) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// No broadcast when already stopped, so repeated STOP actions do not resend STATE_CHANGED.
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
	}

	private void fail() {
		releasePlayer();
		// Unlike stop(), fail() always broadcasts Stopped, then ERROR with the track title.
		setState(PlayerState.Stopped);
		Intent intent = new Intent("com.dorretec.lilyalanwalker.broadcast.ERROR");
		intent.putExtra("com.dorretec.lilyalanwalker.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Set to null after release, so a second releasePlayer() skips it.
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The state is mirrored into the playlist, so the playlist object carries the player's
			// current state as well.
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.dorretec.lilyalanwalker.broadcast.STATE_CHANGED");
		intent.putExtra("com.dorretec.lilyalanwalker.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcast(String action) {
		broadcastManager.sendBroadcast(new Intent(action));
	}
}
