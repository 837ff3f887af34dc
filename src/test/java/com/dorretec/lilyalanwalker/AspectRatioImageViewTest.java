/*
 * Checks how AspectRatioImageView measures itself under Robolectric. view builds one from
 * attributes for the adjust mode, the width ratio and a reference view id, optionally with a 200
 * by 100 drawable, and measure hands it exact specs. The tests cover fitting the drawable's 2:1
 * ratio, a referenced ancestor limiting the space, and a view without a drawable keeping the size
 * it was given.
 */
package com.dorretec.lilyalanwalker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String adjust, String widthRatio, boolean withDrawable) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.referenceView, "@+id/refresh")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		if (withDrawable) {
			// 200 by 100 gives the 2:1 ratio that every expected size below is worked from.
			ShapeDrawable drawable = new ShapeDrawable();
			drawable.setIntrinsicWidth(200);
			drawable.setIntrinsicHeight(100);
			view.setImageDrawable(drawable);
		}
		return view;
	}

	private static void measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
	}

	@Test
	public void measuresToTheDrawablesAspectRatio() {
		// With width|height and an exact 300 by 300, the width stays and the height follows the
		// ratio: 300 / 2 = 150.
		AspectRatioImageView both = view("width|height", "1", true);
		measure(both, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		AspectRatioImageView width = view("width", "1", true);
		measure(width, 300, 300);
		assertEquals(150, width.getMeasuredHeight());

		// Given a height of 150, the 2:1 ratio gives a width of 300.
		AspectRatioImageView height = view("height", "1", true);
		measure(height, 300, 150);
		assertEquals(300, height.getMeasuredWidth());
	}

	@Test
	public void referencedAncestorCapsTheSpace() {
		AspectRatioImageView view = view("width|height", "0.5", true);
		FrameLayout ancestor = new FrameLayout(activity);
		// The ancestor carries the id the referenceView attribute names and sits two levels above
		// the view, so the lookup must climb past the direct parent.
		ancestor.setId(R.id.refresh);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		parent.addView(view);
		measure(view, 300, 300);
		// the width is capped at 400 * 0.5
		assertEquals(200, view.getMeasuredWidth());
		// The capped width of 200 and the 2:1 drawable give a height of 100.
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void withoutDrawableTheGivenSpaceIsKept() {
		AspectRatioImageView view = view("width|height", "1", false);
		// 300 by 250 is not 2:1, so an unchanged size shows that no ratio was applied without a
		// drawable.
		measure(view, 300, 250);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(250, view.getMeasuredHeight());
	}
}
