/*
 * Loads one cache file per intent as an IntentService and reports the outcome in a local broadcast
 * whose action names the result. The FILENAME extra picks the file among the app's private files.
 * A missing file gets its own answer, apart from read or parse errors. The broadcast returns
 * FILENAME and passes MERGE_AND_DELETE through unchanged, or false when it was absent.
 */
package com.dorretec.lilyalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files, registers its map under the file name
 * (AudioCacheService.putCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR, handing back the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.lilyalanwalker.extra.FILENAME");
		String result;
		try {
			// putCacheMap is reached only after read succeeds, so a failed load never registers a
			// map.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
			result = "com.example.lilyalanwalker.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			result = "com.example.lilyalanwalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "com.example.lilyalanwalker.AudioCacheLoader.broadcast.ERROR";
		} catch (JSONException e) {
			result = "com.example.lilyalanwalker.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.putExtra("com.example.lilyalanwalker.extra.FILENAME", filename);
		broadcast.putExtra("com.example.lilyalanwalker.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.lilyalanwalker.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
