/*
 * Builds each custom view directly, with attributes from Robolectric's attribute-set builder. Each
 * test checks one result: a measured size, drawn pixels, a color filter, a visibility or recorded
 * canvas limits. NATIVE graphics mode makes drawing into a Bitmap produce real pixels, which the
 * scrim test reads back. JUnit makes a new test instance per test, so each test gets its own
 * launcher activity for context and resources.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The widgets and helpers that the app's layouts can use.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();

    /**
     * EXACTLY specs force the given size, whatever the view would ask for, before layout at the
     * origin.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableInsideItsBoundingAncestor() {
        // The ancestor gets the id list so the image's bounds attribute "@id/list" can find it.
        // Its layout params give it 400 x 300.
        FrameLayout bounds = new FrameLayout(activity);
        bounds.setId(R.id.list);
        bounds.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3").addAttribute(R.attr.bounds, "@id/list")
                .addAttribute(R.attr.ratioX, "0.5").addAttribute(R.attr.ratioY, "1.0").build());
        bounds.addView(image);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        image.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Half the ancestor's 400 px width bounds it: 200 x 100 keeps the drawable's 2:1 ratio.
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsFrameLayoutDrawsItsScrimOverTheInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build());
        // With a top inset of 50 on a 100 x 200 layout, a pixel at y 25 lies in the inset and is
        // painted red. A pixel at y 100 lies below it and stays fully transparent.
        layout.fitSystemWindows(new Rect(0, 50, 0, 0));
        layout(layout, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 25));
        assertEquals(0, bitmap.getPixel(50, 100));
    }

    @Test
    public void tintableImageViewTintsByState() {
        TintableImageView image = new TintableImageView(activity, null);
        // Disabled views get gray, and any other state matches the empty set and gets blue. The
        // filter follows setEnabled.
        ColorStateList tint = new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}},
                new int[] {Color.GRAY, Color.BLUE});
        image.setImageTint(tint, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutOfTheLayout() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slideDuration, "150").build());
        // Calls the animation-end listener directly, so no animation has to run; the panel ends up
        // GONE.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void slideBannerShowsItsBannerThenSlidesItAway() {
        FrameLayout parent = new FrameLayout(activity);
        // Overrides so the banner always shows, inflates actionbar_indeterminate_progress and
        // always prepares successfully.
        SlideBanner banner = new SlideBanner() {
            @Override
            protected boolean shouldShow() {
                return true;
            }

            @Override
            protected int getLayoutId() {
                return R.layout.actionbar_indeterminate_progress;
            }

            @Override
            protected boolean prepareView(Activity activity, View view) {
                return true;
            }
        };
        assertTrue(banner.show(activity, parent, AnimationCompat.Position.DOWN));
        View shown = parent.getChildAt(0);
        // The banner is still visible after 19 s but gone after 21 s, so it leaves between those
        // times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, shown.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Robolectric runs a started view animation to its end at once.
        assertEquals(View.GONE, shown.getVisibility());
    }

    /**
     * Only the row at adapter position 2 asks for a divider.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibilityProvider {
        Row(View view) {
            super(view);
        }

        @Override
        public boolean hasDivider() {
            return getAdapterPosition() == 2;
        }
    }

    @Test
    public void selectiveDividerItemDecorationLeavesRoomForADividerOnlyAboveRowsThatAskForOne() {
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView text = new TextView(activity);
                text.setText("row");
                return new Row(text);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        layout(list, 300, 1000);
        int gap = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Row 2 gets at least material_padding of top space, while row 3, which does not ask for a
        // divider, gets none.
        assertTrue(layoutManager.getTopDecorationHeight(list.getChildAt(2)) >= gap);
        assertEquals(0, layoutManager.getTopDecorationHeight(list.getChildAt(3)));
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheCanvasLimits() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // A Canvas that reports hardware acceleration and fixed maximum bitmap sizes. onDraw
        // copies them into TextureLimits' static fields and then sets the layout to not draw.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 8192;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewHandsItsScrollToANestedScrollingParent() {
        // Inside a NestedScrollView, a vertical nested scroll finds a parent that accepts it.
        // stopNestedScroll releases that parent again.
        NestedScrollView parent = new NestedScrollView(activity);
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        web.setNestedScrollingEnabled(true);
        assertTrue(web.isNestedScrollingEnabled());
        assertTrue(web.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL));
        assertTrue(web.hasNestedScrollingParent());
        web.stopNestedScroll();
        assertFalse(web.hasNestedScrollingParent());
    }
}
