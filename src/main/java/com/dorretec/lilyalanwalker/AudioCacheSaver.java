/*
 * Saves a registered cache map to disk as a foreground IntentService and reports the result in a
 * local broadcast. The map is found through AudioCacheService.findCacheMap by the FILENAME extra.
 * No registered map, or a failed write, sends ERROR; success sends SAVED, and both carry FILENAME.
 * The foreground notification from onCreate is removed after each intent.
 */
package com.dorretec.lilyalanwalker;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.putCacheMap) to that file
 * of the app's private files, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// A service started with startForegroundService must show its notification at once.
	static void showForeground(Service service) {
		// Builds the notification on channel "audio_cache" with the system download icon and the
		// downloading text. AudioCacheUpdater uses this helper too.
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.status_downloading)).build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate so the notification comes up at once, before any intent is handled.
		showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.lilyalanwalker.extra.FILENAME");
		String result = "com.example.lilyalanwalker.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		if (map != null) {
			try {
				map.write(this, filename);
				result = "com.example.lilyalanwalker.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.putExtra("com.example.lilyalanwalker.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// stopForeground(true) takes the service out of the foreground and removes its
		// notification once this intent is done.
		stopForeground(true);
	}
}
