/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio while measuring. The constructor
 * reads four styled attributes once into final fields: the adjust flags, an ancestor id and two
 * ratios. onMeasure first narrows the space taken from the measure specs to a fraction of that
 * ancestor's size, when an id is set and either ratio differs from 1. It then builds an EXACTLY
 * spec for the derived dimension or dimensions and hands it to ImageView.onMeasure. With no
 * drawable, no adjust flag, or non-positive intrinsic sizes, the incoming specs pass through
 * unchanged.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to keep its drawable's aspect ratio,
 * optionally bounded by the size of a given ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * When set alone, the width spec is kept and the height is computed from the available width.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1, the getResourceId default, means no ancestor bound is looked up.
     */
    private final int parentViewId;
    /**
     * Fraction of the ancestor's size to allow; with both ratios at 1.0 the ancestor is never
     * consulted, even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0: fill flags, 1: ancestor id, 2: width ratio, 3: height ratio.
        adjustWidth = (styledAttributes.getInt(
                0, 0) & 0x1) == 1;
        // The flags are a bit mask: a value of 3 sets both flags, while 2 gives 2&1=0 and 2&2=2,
        // so only adjustHeight.
        adjustHeight = (styledAttributes.getInt(
                0, 0) & 0x2) == 2;
        parentViewId = styledAttributes.getResourceId(
                1, -1);
        widthRatio = styledAttributes.getFloat(
                2, 1.0f);
        heightRatio = styledAttributes.getFloat(
                3, 1.0f);
        // Every value has already been copied into fields, so the array can be released here.
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Walks up from the direct parent until the id matches; reaching a non-View parent ends
        // the walk with no bound applied.
        if(parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View ancestor = (View) getParent();
            while (ancestor != null) {
                if (ancestor.getId() == parentViewId) {
                    final ViewGroup.LayoutParams ancestorLayoutParams = ancestor.getLayoutParams();
                    if (ancestorLayoutParams != null) {
                        final double ancestorAvailableWidth;
                        final double ancestorAvailableHeight;
                        // A positive explicit layout width wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative and fall back to the measured width. Example: width 400, ratio
                        // 0.5, padding 20 gives 180.
                        if (ancestorLayoutParams.width > 0)
                            ancestorAvailableWidth = ancestorLayoutParams.width * widthRatio - horizontalPadding;
                        else
                            ancestorAvailableWidth = ancestor.getMeasuredWidth() * widthRatio - horizontalPadding;
                        if (ancestorLayoutParams.height > 0)
                            ancestorAvailableHeight = ancestorLayoutParams.height * heightRatio - verticalPadding;
                        else
                            ancestorAvailableHeight = ancestor.getMeasuredHeight() * heightRatio - verticalPadding;
                        // The bound can only tighten, and a non-positive ancestor result is
                        // ignored. Example: available 300 against ancestor 180 gives 180.
                        if(ancestorAvailableHeight > 0) availableHeight = (availableHeight > ancestorAvailableHeight) ? ancestorAvailableHeight : availableHeight;
                        if(ancestorAvailableWidth > 0) availableWidth = (availableWidth > ancestorAvailableWidth) ? ancestorAvailableWidth : availableWidth;
                    }
                    // Only the first matching ancestor is used, even when its LayoutParams are
                    // null.
                    break;
                }
                final ViewParent next = ancestor.getParent();
                ancestor = next instanceof View ? (View) next : null;
            }
        }

        final Drawable drawable = getDrawable();
        if(drawable != null) {
            if (adjustWidth && adjustHeight) {
                final double imageWidth = drawable.getIntrinsicWidth();
                final double imageHeight = drawable.getIntrinsicHeight();
                if (imageWidth > 0.0 && imageHeight > 0.0) {
                    // An unspecified dimension puts no bound on the scale.
                    final double widthRatio = widthMode == MeasureSpec.UNSPECIFIED
                            ? Double.POSITIVE_INFINITY : Math.abs(availableWidth / imageWidth);
                    final double heightRatio = heightMode == MeasureSpec.UNSPECIFIED
                            ? Double.POSITIVE_INFINITY : Math.abs(availableHeight / imageHeight);
                    // The smaller scale keeps the image inside both bounds. Example: available
                    // 300x400 and image 100x200 give 3.0 and 2.0, so 2.0 and a size of 200x400.
                    final double minRatio = Math.min(widthRatio, heightRatio);
                    // With neither dimension bounded, the image keeps its intrinsic size.
                    final double ratio = Double.isInfinite(minRatio) ? 1.0 : minRatio;
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // is added back because the available sizes excluded it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imageWidth * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (imageHeight * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                final double imageWidth = drawable.getIntrinsicWidth();
                if (imageWidth > 0.0) {
                    final double imageHeight = drawable.getIntrinsicHeight();
                    // Example: available width 300 and image 200x100 give a height of 150 plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (availableWidth * imageHeight / imageWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                final double imageHeight = drawable.getIntrinsicHeight();
                if (imageHeight > 0.0) {
                    final double imageWidth = drawable.getIntrinsicWidth();
                    // Mirrors the width-adjust branch: available height 150 and image 200x100 give
                    // a width of 300 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imageWidth * availableHeight / imageHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
