package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void eachScreenOpensWithItsPlaylist() throws Exception {
		Host host = new Host();
		ActivityController<Audio514954> controller = Robolectric.buildActivity(Audio514954.class).setup();
		host.settle();
		Audio514954 screen = controller.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("Playlist One", screen.getSupportActionBar().getTitle().toString());
	}
}
