/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, deriving width, height or
 * both from the space offered. The constructor reads an adjust mask, an optional ancestor ID and
 * two ratios from XML attributes. onMeasure first shrinks the available content size to a fraction
 * of that ancestor's size, then builds exact measure specs from the drawable and passes them to
 * ImageView's own measuring.
 */
package com.dorretec.lilyalanwalker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 means no reference view; with both ratios at their default of 1, the ancestor lookup in
	 * onMeasure is skipped as well.
	 */
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: bit 1 adjusts width and bit 2 adjusts height, so 3 does both.
		// The default of 0 turns both off.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		
		// limit the available size to a fraction of the referenced ancestor's size
		if (referenceViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			// Walks up the parent chain and stops at the first ancestor whose ID matches; if none
			// matches, w and h stay as the measure specs gave them.
			View view = (View)getParent();
			while (view != null) {
				if (view.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = view.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. With width 1000, widthRatio 0.5 and 20 pixels of padding, rw is
						// 480.
						double rw = params.width > 0 ? params.width : view.getMeasuredWidth();
						rw *= widthRatio;
						rw -= paddingW;
						
						double rh;
						if (params.height > 0) {
							rh = params.height * heightRatio;
						} else {
							rh = view.getMeasuredHeight() * heightRatio;
						}
						rh -= paddingH;

						// The cap only ever shrinks the size, and it is ignored when the scaled
						// ancestor is no bigger than the padding.
						if (rw > 0 && w > rw) {
							w = rw;
						}
						if (rh > 0 && h > rh) {
							h = rh;
						}
					}
					break;
				}
				view = (View)view.getParent();
			}
		}
		
		Drawable d = getDrawable();		
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (adjustWidth && adjustHeight) {
			double dw = d.getIntrinsicWidth();
			double dh = d.getIntrinsicHeight();
			if (dw > 0 && dh > 0) {
				// The smaller scale fits the drawable inside both limits: 400 by 300 available and
				// a 200 by 100 drawable give r = min(2, 3) = 2, so the content is 400 by 200.
				double r = Math.min(Math.abs(w/dw), Math.abs(h/dh));
				
				int width = (int)(r * dw + 0.5) + paddingW;
				int height = (int)(r * dh + 0.5) + paddingH;
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
			}
		} else if (adjustWidth) {
			double dw = d.getIntrinsicWidth();
			if (dw > 0) {
				double dh = d.getIntrinsicHeight();
				// Height follows width at the drawable's ratio, rounded to the nearest pixel: w =
				// 300 with a 200 by 100 drawable gives 150.
				int height = (int)(w * dh / dw + 0.5) + paddingH;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
			}
		} else if (adjustHeight) {
			double dh = d.getIntrinsicHeight();
			if (dh > 0) {
				double dw = d.getIntrinsicWidth();
				int width = (int)(h * dw / dh + 0.5) + paddingW;
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
		}
	}
}
