/*
 * Handles each request on the IntentService worker thread. It opens the track's audio through
 * open, builds ContentValues that flag the chosen kind, inserts a media store row, and gets an
 * output stream in a way that depends on the Android version. It then copies the audio with
 * Streams.copy and sets the new row as the default for the type. Any IOException or
 * RuntimeException, a null item included, is printed and ends in the ERROR broadcast; success
 * sends RINGTONE_SET. Both broadcasts carry the requested type, so a listener can tell which sound
 * was meant.
 */
package com.dorretec.lilyalanwalker;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, RingtoneManager's
 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track's audio (an asset under AUDIO_FOLDER,
 * a local file, or a stream's cached download) is added to the media store, marked as that kind,
 * and copied to the shared folder for that kind of sound. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_FOLDER");
		// Defaults to TYPE_RINGTONE when the extra is absent.
		int type = intent.getIntExtra("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "com.dorretec.lilyalanwalker.SetRingtoneService.ERROR";
		try {
			// Any type other than alarm or notification goes to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The AudioCacheMap file name also supplies the extension used to look up the MIME
			// type; an unknown extension gives a null MIME type.
			String name = AudioCacheMap.fileNameOf(item.url);
			// The source is opened before any row or file is created, so a missing source ends in
			// ERROR without leaving an entry behind.
			InputStream in = open(item, folder);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// Only the flag that matches type is true; any other type value leaves all three
			// false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// the media store places and writes the file in the shared folder
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				// Before Q the file is written by path, so the DATA column holds that absolute
				// path for the row to point at.
				File sound = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				sound.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
				// Here the file is created before the row is inserted. In the Q branch the row has
				// to exist first, since its uri is what gives the stream.
				out = new FileOutputStream(sound);
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
			}
			Streams.copy(in, out);
			// Without the write-settings permission this throws a SecurityException, which is a
			// RuntimeException, so the request ends in ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// result changes only after every step above has passed, so any failure leaves it at
			// ERROR.
			result = "com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_SET";
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	// The item's audio: an asset under the folder, a stream's cached download, or a local file.
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset urls are relative to the folder when one is given. Example: folder "rock" and
			// url "a.mp3" open the asset "rock/a.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		} else if (item.isStream()) {
			// A stream is read from its cache path, so an item whose cached file is missing throws
			// FileNotFoundException and ends in ERROR.
			return new FileInputStream(AudioCacheMap.EMPTY.getCachePath(item.url));
		}
		// Any other source is taken as a file path held in url.
		return new FileInputStream(item.url);
	}
}
