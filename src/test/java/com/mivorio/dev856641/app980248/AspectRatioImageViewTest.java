/*
 * Builds an AspectRatioImageView from an attribute set and a GradientDrawable of fixed intrinsic
 * size. Each test measures it with an exact width and an at-most height, then checks the measured
 * size against the drawable's ratio, the fit mode and an ancestor cap found by id.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView built with the app's declared attributes measures to its drawable's ratio
 * and to the cap set by an ancestor.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String fit, String widthRatio, String heightRatio, int width, int height) {
        // Defaults the ancestor id to the content frame, which the first two tests never attach
        // to.
        return view(fit, "@android:id/content", widthRatio, heightRatio, width, height);
    }

    private AspectRatioImageView view(String fit, String parentId, String widthRatio, String heightRatio, int width,
                                      int height) {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.parentId, parentId)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build());
        GradientDrawable drawable = new GradientDrawable();
        // The drawable's intrinsic size gives the ratio the view keeps.
        drawable.setSize(width, height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitWidthForcesHeightFromDrawableRatio() {
        AspectRatioImageView view = view("width", "1.0", "1.0", 600, 400);
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        // 600×400 is 3:2, so an exact width of 300 forces a height of 300 × 400 / 600 = 200.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitBothScalesBySmallerFactor() {
        AspectRatioImageView view = view("width|height", "1.0", "1.0", 200, 100);
        measure(view, 400, 300);
        assertEquals(400, view.getMeasuredWidth());
        // Width can grow by 400/200 = 2 and height by 300/100 = 3; the smaller factor, 2, gives
        // 400×200.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void ancestorWithParentIdCapsSize() {
        AspectRatioImageView view = view("width|height", "0.5", "0.4", 200, 100);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(context);
        // A different id on the direct parent shows that the lookup climbs past it to the
        // grandparent.
        parent.setId(android.R.id.content + 1);
        ancestor.addView(parent);
        parent.addView(view);
        measure(view, 800, 800);
        // The cap is 1000 × 0.5 = 500 wide by 1000 × 0.4 = 400 high; the factors are 500/200 = 2.5
        // and 400/100 = 4, and the smaller gives 500×250.
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasCapsNothing() {
        AspectRatioImageView view = view("width", "@id/recycler", "0.5", "1.0", 600, 400);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        measure(view, 300, 1000);
        // Without a matching ancestor the 0.5 ratio caps nothing, and the result equals the plain
        // fit-width case.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
