package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private final ScreenHost on = new ScreenHost("Audio514954");
	private final List<String> answers = new ArrayList<String>();

	private void listen() {
		IntentFilter filter = new IntentFilter("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dorretec.lilyalanwalker.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(on.host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				answers.add(action.substring(action.lastIndexOf('.') + 1));
			}
		}, filter);
	}

	// What the screens send.
	private void set(AudioItem item, int type) throws Exception {
		Intent intent = new Intent(on.host.app, SetRingtoneService.class);
		intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_FOLDER", "Audio514954");
		intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_TYPE", type);
		on.host.deliver(intent);
		on.host.settle();
	}

	private byte[] asset(String name) throws Exception {
		return read(on.host.app.getAssets().open(name));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toByteArray();
	}

	@Test
	public void anAssetBecomesTheDefaultSoundOfEachType() throws Exception {
		listen();
		AudioItem item = new AudioItem("Tone A", "", "tone_a.wav", AudioItem.Source.ASSET);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			set(item, types[i]);
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(on.host.app, types[i]);
			Cursor entry = on.host.app.getContentResolver().query(uri, new String[] { flags[i] }, null, null, null);
			assertTrue(entry.moveToFirst());
			assertEquals(1, entry.getInt(0));
			entry.close();
			assertArrayEquals(asset("Audio514954/tone_a.wav"), read(on.host.app.getContentResolver().openInputStream(uri)));
		}
		assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", answers.toString());
	}

	@Test
	public void anItemThatCannotBeReadIsAnErrorAndChangesNoDefault() throws Exception {
		listen();
		set(new AudioItem("Gone", "", "gone.wav", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals("[ERROR]", answers.toString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(on.host.app, RingtoneManager.TYPE_RINGTONE));
	}

	// what the system's write-settings screen decides
	private void writeSettings(int mode) {
		android.app.AppOpsManager appOps = (android.app.AppOpsManager) on.host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), on.host.app.getPackageName(), mode);
	}

	@Test
	public void theRowMenuReachesTheServiceOnceBothPermissionsAreGiven() throws Exception {
		listen();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		on.open();
		// write-settings first: the user confirms and grants it on the system screen
		writeSettings(android.app.AppOpsManager.MODE_ERRORED);
		on.choose(1, 3);
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		on.host.settle();
		Intent settings = shadowOf(on.screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
		// then storage, which the user grants
		shadowOf(on.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(on.screen).receiveResult(settings, 0, null);
		on.host.settle();
		assertEquals("[RINGTONE_SET]", answers.toString());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(on.host.app, RingtoneManager.TYPE_ALARM) != null);
	}

	@Test
	public void withoutPhoneServiceTheRingtoneIsNotOffered() throws Exception {
		shadowOf((TelephonyManager) on.host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		on.open();
		assertFalse(on.hasEntry(on.rowMenu(0), 1));
		assertTrue(on.hasEntry(on.rowMenu(0), 2));
	}
}
