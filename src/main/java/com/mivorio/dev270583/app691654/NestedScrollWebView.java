/*
 * A WebView that acts as a support-library nested scrolling child, so a scrolling parent can move
 * along with it on vertical drags. Its touch handler turns each vertical move into a delta. It
 * offers that delta to the parent before and after the WebView's own scroll, and shifts a copy of
 * the event by however far the parent moved the view on screen. All nested-scroll calls go through
 * one NestedScrollingChildHelper, which both constructors create. lastMotionY and nestedYOffset
 * carry state from one event of a gesture to the next.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Y of the previous touch, corrected for any movement the parent caused, so each move's delta
     * reflects only the finger's own travel.
     */
    private int lastMotionY;
    /**
     * Total on-screen shift the parent applied during the current gesture. It is reset on each
     * down and added to the copied event, so the WebView sees coordinates that don't jump when the
     * view moves.
     */
    private int nestedYOffset;

    private NestedScrollingChildHelper childHelper;
    /**
     * Output array reused on every move; index 1 receives how far the view moved in the window.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Output array for the pre-scroll call; index 1 receives how much of dy the parent took.
     */
    private final int[] consumed = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // The helper must exist before setNestedScrollingEnabled runs, because that method
        // delegates to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 queries the touch-driven nested scroll, the same type that startNestedScroll and
        // stopNestedScroll below use.
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean result = false;

        // Works on a copy so the offset shifts don't change the caller's event; the down and up
        // branches pass the original instead.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) nestedYOffset = 0;

        final int eventY = (int) ev.getY();
        event.offsetLocation(0, nestedYOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive means the finger moved up and the content should scroll down, e.g. last
                // 500, now 480 gives deltaY 20.
                int deltaY = lastMotionY - eventY;

                // The parent gets first claim: if it consumes 15 of 20, only 5 is left for the
                // WebView.
                if (dispatchNestedPreScroll(0, deltaY, consumed, scrollOffset)) {
                    deltaY -= consumed[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Subtracts the window shift so the next delta isn't inflated by the view sliding
                // under the finger.
                lastMotionY = eventY - scrollOffset[1];
                // Clamped only at the top. For example, with scrollY 3 and deltaY -10, newScrollY
                // is 0, dyConsumed is -3, and dyUnconsumed -7 goes to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }

                result = super.onTouchEvent(event);
                event.recycle();

                break;

            // A second finger going down or up also ends the nested scroll, the same as lifting or
            // cancelling.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
        }

        return result;
    }

    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }

}
