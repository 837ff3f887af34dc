package com.dorretec.lilyalanwalker;

/**
 * Attribute sets of the app's custom views, as aapt generates them from res/values/attrs.xml.
 */
public final class ViewAttributes {

	private ViewAttributes() {
	}

	public static final class Styleables {

		// indices: 0 adjust, 1 heightRatio, 2 referenceView, 3 widthRatio
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleables() {
		}
	}
}
