/*
 * An ImageView that tints its image through a color filter taken from a ColorStateList. The tint
 * is read from XML in the constructors or set by setImageTint. Each time it is applied, the color
 * matching the current drawable state is used, with the tint mode (SRC_IN unless changed).
 * drawableStateChanged reapplies it for stateful lists, so pressed or focused states change the
 * color.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView which can apply tint/color filters programmatically.
 */
public class TintableImageView extends ImageView {
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tint;

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    private void applyTint() {
        if (tint != null) {
            // 0 is used when no state in the list matches.
            int color = tint.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource reference is resolved through AppCompatResources so color state list
                // files load. Without one, the attribute is read directly as a color or color
                // list.
                int tintResId = a.getResourceId(0, 0);
                if (tintResId != 0) {
                    tint = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    //noinspection ResourceType
                    tint = a.getColorStateList(0);
                }
                // Recycled before applying the tint, because the array is not needed after the
                // reads.
                a.recycle();
                applyTint();
            }
            catch (Resources.NotFoundException e) {
                // Fail quietly
            }
        }
    }

    /**
     * Applies a tint to the image.
     */
    public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tint = tint;
        this.tintMode = mode;
        // Invalidate redraws the view with the new filter at once. A null tint clears the filter
        // instead.
        if (tint != null) {
            final int color = tint.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            // A null tint clears the color filter.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Reapply tinting if the state has changed (eg: pressed, touched)
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }


}
