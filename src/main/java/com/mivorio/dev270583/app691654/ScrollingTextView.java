/*
 * A TextView that always reports itself focused and ignores focus-loss events, so TextView
 * behaviour that depends on focus, such as marquee scrolling, keeps running after focus moves
 * away.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
		Rect previouslyFocusedRect) {
		// Only gains of focus are forwarded; a loss never reaches TextView, so its focus-dependent
		// state is not torn down.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
