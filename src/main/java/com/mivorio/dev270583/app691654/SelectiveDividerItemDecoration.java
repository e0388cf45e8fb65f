/*
 * Spaces RecyclerView items in a linear list and draws the theme's listDivider before each item
 * whose view holder asks for one. getItemOffsets reserves room for the divider plus a gap, and
 * adds edge spacing at the first counted item and the last item; onDraw paints the divider into
 * the space reserved before each child. A holder opts in through DividerVisibilityProvider, while
 * any other holder gets defaultDivider, which nothing here sets, so it stays false.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	private Drawable divider;

	private int dividerGap;

	private int edgeSpacing;

	private int orientation;

	private boolean skipFirst;

	private boolean defaultDivider;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet,
		int orientation) {
		// Reads listDivider from the theme; orientation is checked after this, so an invalid value
		// throws once the array has been recycled.
		TypedArray androidAttr = context.obtainStyledAttributes(attributeSet,
			new int[]{android.R.attr.listDivider});
		divider = androidAttr.getDrawable(0);
		androidAttr.recycle();
		if (orientation != LinearLayoutManager.HORIZONTAL &&
			orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		// With skipFirst, position 1 rather than 0 is the item that gets leading edge spacing.
		skipFirst = true;
		dividerGap = context.getResources().getDimensionPixelOffset(
			R.dimen.material_padding);
		edgeSpacing = dividerGap;
	}

	private boolean isDividerVisible(View view, RecyclerView parent) {
		RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
		if (vh instanceof DividerVisibilityProvider) {
			return ((DividerVisibilityProvider) vh).hasDivider();
		}
		return defaultDivider;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
		RecyclerView.State state) {
		// Example, vertical with skipFirst, a gap of 16, divider height 2 and 5 items: position 1
		// with a divider gets top 16+16+2=34; position 4 gets top 18 and bottom 16; position 0
		// gets all zeros because position > 0 fails.
		int top = 0, left = 0, right = 0, bottom = 0;
		int position = parent.getChildLayoutPosition(view);
		parent.getAdapter().getItemCount();
		// When one item is both first counted and last, only this branch applies; e.g. with
		// skipFirst and 2 items, position 1 gets top spacing but no bottom spacing.
		if (position == (skipFirst ? 1 : 0)) {
			left = top = edgeSpacing;
		} else if (position == parent.getAdapter().getItemCount() - 1) {
			bottom = right = edgeSpacing;
		}
		if (position > 0 && isDividerVisible(view, parent)) {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, top + dividerGap + divider.getIntrinsicHeight(), 0,
					bottom);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(left + dividerGap + divider.getIntrinsicWidth(), 0, right,
					0);
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, top, 0, bottom);
			} else {
				outRect.set(left, 0, right, 0);
			}
		}
	}


	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			// Draw Dividers
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			// Starts at index 1, so the first attached child never gets a divider drawn here;
			// indices are attached children in layout order, not adapter positions.
			for (int i = 1; i < childCount; ++i) {
				View child = parent.getChildAt(i);
				if (isDividerVisible(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
						.getLayoutParams();
					// Rounds translationY to the nearest pixel so the divider follows item
					// animations; it ends at the top edge of the child's top margin.
					int dividerTop = (int) (child.getTranslationY() + 0.5f);
					dividerTop += child.getTop() - params.topMargin - dividerHeight;
					int dividerBottom = dividerTop + dividerHeight;
					divider.setBounds(left, dividerTop, right, dividerBottom);
					divider.draw(c);
				}
			}
		} else {
			// Draw Dividers
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			for (int i = 1; i < childCount; ++i) {
				View child = parent.getChildAt(i);
				if (isDividerVisible(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
						.getLayoutParams();
					// Starts at the child's left edge less its left margin and, like the vertical
					// case, uses the intrinsic height for the divider's extent.
					int dividerLeft = (int) (child.getTranslationX() + 0.5f);
					dividerLeft += child.getLeft() - params.leftMargin;
					int dividerRight = dividerLeft + dividerHeight;
					divider.setBounds(dividerLeft, top, dividerRight, bottom);
					divider.draw(c);
				}
			}
		}
	}

	/**
	 * The interface that can be implemented by view holders to provide custom
	 * visibility for dividers on a per item basis.
	 */
	public interface DividerVisibilityProvider {
		/**
		 * Return true to get a divider and its spacing before this item.
		 */
		public boolean hasDivider();
	}
}
