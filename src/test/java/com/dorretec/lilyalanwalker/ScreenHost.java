/*
 * Drives one of the two player screens through Robolectric's activity lifecycle, settling Host
 * after every user action so that started services and broadcasts have run before a test looks.
 * The constructor registers the manager-broadcast recorder before any `open`, so the first open's
 * broadcasts are caught. Reading helpers reach the screen's views, private fields and player.
 * Tapping, clicking and menu helpers act as a user does and then settle.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * One of the two player screens, opened as the launcher opens it, with what a user sees and does
 * on it. The twin screens differ in their texts and manager strings; name(first, second) picks the
 * screen's own.
 */
final class ScreenHost {

	// the parameters of the tests that run on both screens
	static final List<Object[]> SCREENS = Arrays.asList(new Object[] { "Audio514954" }, new Object[] { "Audio514980" });

	final Host host = new Host();
	final boolean first;
	final Class<? extends AndromoActivity> type;
	// the playlist manager's broadcasts, by their last name part
	final List<String> managerBroadcasts;
	ActivityController<? extends AndromoActivity> controller;
	AndromoActivity screen;

	ScreenHost(String screenName) {
		// Only the exact name "Audio514954" picks the first screen; any other name picks the
		// second.
		first = screenName.equals("Audio514954");
		type = first ? Audio514954.class : Audio514980.class;
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(managerPrefix() + "broadcast." + name);
		}
		// The list keeps growing across opens and closes; tests clear it between steps.
		managerBroadcasts = host.record(filter);
	}

	String name(String firstName, String secondName) {
		return first ? firstName : secondName;
	}

	String managerPrefix() {
		return name("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.", "com.example.lilyalanwalker.Audio514980.PlaylistManager.");
	}

	AndromoActivity open() throws Exception {
		// `setup()` runs create, start and resume and makes the screen visible; `settle` then runs
		// the services that opening started.
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		host.settle();
		layout();
		return screen;
	}

	void close() throws Exception {
		// In lifecycle order. The settle runs what onStop started, such as the save the tests
		// expect.
		controller.pause().stop().destroy();
		host.settle();
	}

	// lets a frame pass, so the list lays out its rows
	void layout() throws Exception {
		// Advances the main looper's clock by 100 ms, so delayed posts run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		host.settle();
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) {
		return (T) ReflectionHelpers.getField(screen, name);
	}

	Playlist playlist() {
		return field("playlist");
	}

	AudioService player() {
		return host.service(AudioService.class);
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	View row(int index) {
		// A child index among the laid-out rows, not an adapter position; a row not laid out gives
		// null.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.settle();
	}

	// A user taps the row: the screen plays its track.
	void tap(int index) throws Exception {
		row(index).performClick();
		host.settle();
	}

	// The row's long-press menu, as the row builds it.
	Menu rowMenu(int index) throws Exception {
		// An internal framework menu class is built reflectively with the screen as context, and
		// the row fills it as a long press would.
		ContextMenu menu = ReflectionHelpers.callConstructor(
				(Class<ContextMenu>) Class.forName("com.android.internal.view.menu.ContextMenuBuilder"),
				ReflectionHelpers.ClassParameter.from(Context.class, screen));
		row(index).createContextMenu(menu);
		return menu;
	}

	boolean hasEntry(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return true;
			}
		}
		return false;
	}

	// The row's menu entry of the group.
	MenuItem entry(int index, int group) throws Exception {
		Menu menu = rowMenu(index);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		// `fail` throws, so the null is never returned.
		fail("row " + index + " offers no entry of group " + group);
		return null;
	}

	void choose(int index, int group) throws Exception {
		screen.onContextItemSelected(entry(index, group));
		host.settle();
	}

	// Chooses the item from the options menu the screen creates and prepares.
	void menu(int id) throws Exception {
		// A fresh menu each call, so created and prepared items match the screen's state right
		// now.
		Menu menu = new android.support.v7.view.menu.MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		if (item == null) {
			fail("the options menu offers no item " + screen.getResources().getResourceEntryName(id));
		}
		screen.onOptionsItemSelected(item);
		host.settle();
	}
}
