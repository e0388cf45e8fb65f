/*
 * A RelativeLayout that paints a drawable over the four window-inset bands along its edges,
 * reading the drawable from the ScrimInsetsFrameLayout styleable. fitSystemWindows keeps a copy of
 * the insets, consumes them and turns drawing on only when a drawable exists; draw paints the
 * children first and the bands on top. The drawable's callback points at this view only while it
 * is attached to a window.
 */
package com.mivorio.dev270583.app691654;

import android.support.v4.view.ViewCompat;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Draws a drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(
			attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}

		// Index 0 is the first attribute of the styleable; drawing stays off until insets arrive.
		insetDrawable = a.getDrawable(0);
		a.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (null != lastInsets && null != insetDrawable) {
			int sc = canvas.save();

			// Shifting by the scroll offset pins the bands to the visible edges rather than
			// letting them scroll with the content.
			canvas.translate(getScrollX(), getScrollY());

			tempRect.set(0, 0, width, lastInsets.top);
			insetDrawable.setBounds(tempRect);
			insetDrawable.draw(canvas);

			tempRect.set(0, height - lastInsets.bottom, width, height);
			insetDrawable.setBounds(tempRect);
			insetDrawable.draw(canvas);

			// Side bands span only between the top and bottom bands, so corners are painted once.
			// Example: 1080x1920 with top 63, bottom 126 and left 0 gives a left band of
			// (0,63,0,1794), which is empty.
			tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
			insetDrawable.setBounds(tempRect);
			insetDrawable.draw(canvas);

			tempRect.set(width - lastInsets.right, lastInsets.top,
						 width, height - lastInsets.bottom);
			insetDrawable.setBounds(tempRect);
			insetDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so later changes to the passed Rect leave the stored insets alone; returning true
		// consumes them, so they are not passed on to the children.
		lastInsets = new Rect(insets);
		setWillNotDraw(insetDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (insetDrawable != null) {
			insetDrawable.setCallback(ScrimInsetsRelativeLayout.this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (insetDrawable != null) {
			insetDrawable.setCallback(null);
		}
	}

	private Drawable insetDrawable;

	private Rect lastInsets;

	private Rect tempRect = new Rect();

	private OnInsetsCallback insetsCallback;

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public static interface OnInsetsCallback {
	}
}
