/*
 * Marks one key as downloaded in a cache file and writes that file, as a foreground IntentService.
 * It uses the map AudioCacheService has registered under AUDIO_CACHE_FILENAME, otherwise the map
 * read from that file. The reply broadcast copies every extra of the request, with SAVED or ERROR
 * as its action.
 */
package com.dorretec.lilyalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, downloaded to PATH) in the map of another cache file than the
 * current one, and writes that file. Answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.lilyalanwalker.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.lilyalanwalker.extra.KEY");
		String result = "com.example.lilyalanwalker.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the key goes into a new, empty map, and
					// write() then creates the file.
					map = new AudioCacheMap(null);
				}
			}
			// The flag is set before the status, and each setter calls the map's listener, so the
			// DOWNLOADED change is the last one reported.
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.CacheItemState.DOWNLOADED);
			// A registered map is written as well, so its file matches its in-memory state.
			map.write(this, filename);
			result = "com.example.lilyalanwalker.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		// putExtras copies all of the request's extras, so the receiver gets KEY, the file name
		// and any others unchanged.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
