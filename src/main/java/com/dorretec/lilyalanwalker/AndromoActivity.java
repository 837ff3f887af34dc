/*
 * Gives the app's screens a common start-up. onCreate calls the subclass's setContentView() and
 * then sets up the action bar: it shows an Up arrow when isParentReachable() is true, or hides the
 * bar when isToolbarEnabled() is false. After creation, onPostCreate hands the theme's primary
 * colour to the onToolbarSwatchReady hook. Pressing Up only finishes the screen, and only when a
 * parent is reachable. Subclasses override the hooks; the defaults report no parent, an enabled
 * toolbar and no detail screen.
 */
package com.dorretec.lilyalanwalker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content (setContentView()), its toolbar (the action
 * bar) and Up navigation to a parent screen, and hands the toolbar's colours to the screen once it
 * is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent screen to go up to: one of its parent class names names
	 * a class of the app.
	 */
	public static class ParentChecker {

		// flavor: the design of the parent screens; every screen here has the same one
		public boolean isReachable(Activity activity, String flavor) {
			// Only screens of this class carry parent class names, so any other activity has no
			// parent here.
			if (activity instanceof AndromoActivity) {
				for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
					try {
						// The first name that loads as a class ends the search with true. Names
						// that do not load are skipped, and an empty array gives false.
						Class.forName(className);
						return true;
					} catch (ClassNotFoundException e) {
						// not a screen of this app
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar() returns null when the theme gives the window no action bar, so
		// both branches are guarded.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// With the default isParentReachable() of false, no Up arrow is shown.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// the toolbar's background, and -1 for its text colour, which the toolbar theme gives
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is taken here only when a parent is reachable; otherwise it goes to the
		// superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// finish() closes this screen instead of starting the parent, so what appears next is
			// whatever is below it in the back stack.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// The screen's menu is inflated by the screen; the base class adds no items of its own.
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sets both the activity title and the action bar title, the latter only when an action bar
	 * exists.
	 */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	// Sets the screen's layout.
	protected abstract void setContentView();

	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		// This is the simple class name of the running subclass, so each screen reports its own
		// type.
		return getClass().getSimpleName();
	}
}
