/*
 * Measures an AspectRatioImageView built from attributes and a 600 by 400 drawable. Each case
 * checks how the fixed dimension, the padding, or an ancestor found by id together with a width
 * ratio sets the measured size, given an exact width and an at-most height.
 */
package com.bellenex.songs.zahrahits;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Builds the view from the three custom attributes given as strings. Every case gets the same
     * 600 by 400 intrinsic drawable, so the expected sizes follow its 3:2 shape.
     */
    private static AspectRatioImageView view(String fixed, String parentId, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixed, fixed)
                .addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * The width is exact but the height is only an upper bound, so the view chooses its measured
     * height.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fixedWidthScalesTheHeightBesidePadding() {
        AspectRatioImageView view = view("width", "@android:id/content", "1");
        view.setPadding(10, 10, 10, 10);
        measure(view, 320, 1000);
        assertEquals(320, view.getMeasuredWidth());
        // 220 is the 300 content width left after 10 pixels of padding on each side, scaled to 200
        // by 400/600, plus the 20 pixels of vertical padding.
        assertEquals(220, view.getMeasuredHeight());
    }

    @Test
    public void bothFixedTakesTheSmallerScale() {
        AspectRatioImageView view = view("width|height", "@android:id/content", "1");
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        // Fitting 600 by 400 into 300 by 300 gives a scale of 0.5 by width and 0.75 by height; the
        // smaller, 0.5, yields 300 by 200.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorWithTheIdAndARatioCapsTheSize() {
        AspectRatioImageView view = view("width", "@android:id/content", "0.2");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        ancestor.addView(view);
        measure(view, 600, 1000);
        // 133 equals 200 × 400 / 600 truncated, where 200 is 0.2 of the ancestor's 1000 pixels.
        assertEquals(133, view.getMeasuredHeight());
    }

    @Test
    public void anIdThatNoAncestorCarriesLeavesTheSpecSize() {
        AspectRatioImageView view = view("width", "@android:id/list", "0.2");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        measure(view, 600, 1000);
        // No ancestor carries android.R.id.list, so the 600 spec width stands and the height is
        // 600 × 400 / 600.
        assertEquals(400, view.getMeasuredHeight());
    }
}
