/*
 * Tests the ringtone service as the screens use it: an intent carrying an AudioItem, the asset
 * folder and a RingtoneManager type goes through Host. The service's answers are recorded as
 * "RINGTONE_SET" or "ERROR". The tests then check the default URI, its media-store IS_RINGTONE
 * column and that its bytes equal the asset's.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * New per test, so no default ringtone is left over from another test.
	 */
	private final Host host = new Host();
	private List<String> answers;

	private void listen() {
		IntentFilter filter = new IntentFilter("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dorretec.lilyalanwalker.SetRingtoneService.ERROR");
		answers = host.record(filter);
	}

	// What the screens send.
	private void set(AudioItem item, int type) throws Exception {
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_FOLDER", "Audio514954");
		intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_TYPE", type);
		// `deliver` runs the service's own work, and `settle` then runs what it started or posted,
		// so the answer is recorded before the asserts.
		host.deliver(intent);
		host.settle();
	}

	private byte[] asset(String name) throws Exception {
		// Read from "Audio514954/tone_a.wav", the folder passed in `set` plus the item's file.
		return read(host.app.getAssets().open(name));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Reads until `read` returns 0 or -1, then closes the stream.
		while ((count = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toByteArray();
	}

	@Test
	public void anAssetBecomesTheDefaultRingtone() throws Exception {
		listen();
		set(new AudioItem("Tone A", "", "tone_a.wav", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
		// Reads IS_RINGTONE of the media entry the default URI points to; 1 means set.
		Cursor entry = host.app.getContentResolver().query(uri, new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null);
		assertTrue(entry.moveToFirst());
		assertEquals(1, entry.getInt(0));
		entry.close();
		assertArrayEquals(asset("Audio514954/tone_a.wav"), read(host.app.getContentResolver().openInputStream(uri)));
		// Exactly one answer, and no ERROR.
		assertEquals("[RINGTONE_SET]", answers.toString());
	}

	@Test
	public void anItemThatCannotBeReadIsAnErrorAndChangesNoDefault() throws Exception {
		listen();
		set(new AudioItem("Gone", "", "gone.wav", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals("[ERROR]", answers.toString());
		// The default stays null as it was in the fresh environment, so the failure set nothing.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}
}
