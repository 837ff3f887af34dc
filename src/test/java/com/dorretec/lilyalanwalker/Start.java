/*
 * Starts every activity that the manifest registers for the launcher and prints a text summary of
 * each screen. For each activity it builds the screen and lets pending main-thread work run, first
 * through host.settle() and then by advancing the main looper 100 ms. describe then reads the
 * title, the now-playing line, the play or pause state and the playlist rows from that screen.
 */
package com.dorretec.lilyalanwalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start under Robolectric, which stands in for Android: builds each launcher activity
 * that the manifest declares, as a phone's launcher would, and prints what its screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void startEachLauncherActivity() throws Exception {
		Host host = new Host();
		// Limiting the query to the app's own package keeps launcher activities of other packages
		// known to the package manager out of the loop.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// Copying the launcher intent gives each activity the same action and category a real
			// launcher would send, with its class named explicitly.
			Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			// setup() drives the activity through create, start, postCreate, resume and visible,
			// so the views describe reads are already inflated.
			Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
			host.settle();
			// The paused main looper runs only the tasks posted with delays of up to 100 ms from
			// now.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			System.out.println(describe(screen));
		}
	}

	// What the screen shows: its title, the music controls and the playlist's rows.
	static String describe(Activity screen) {
		StringBuilder text = new StringBuilder();
		// Assumes every launcher activity is an AppCompatActivity with a support action bar; any
		// other activity fails the cast or the getTitle call.
		text.append("== ").append(((AppCompatActivity) screen).getSupportActionBar().getTitle()).append(" (").append(screen.getClass().getSimpleName()).append(")\n");
		text.append("now playing: ").append(((TextView) screen.findViewById(R.id.track_title)).getText())
				.append("  ").append(((TextView) screen.findViewById(R.id.time_current)).getText())
				.append(" / ").append(((TextView) screen.findViewById(R.id.time_total)).getText()).append('\n');
		// Only the play button is read: a visible button prints "play", otherwise "pause". The
		// other four control names are fixed text.
		text.append("controls: shuffle, previous, ")
				.append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
				.append(", next, repeat\n");
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// getChildCount counts only the rows the RecyclerView has laid out as children, so a long
		// playlist prints just those, not every adapter item.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			text.append("  ").append(((TextView) row.findViewById(R.id.row_title)).getText())
					.append(" - ").append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
		}
		return text.toString();
	}
}
