/*
 * Checks the measured size of AspectRatioImageView under three sets of XML attributes, all through
 * measure(). measure() gives the view a 100x50 drawable and an exact 400x400 space, then reports
 * the result as "WxH". The expected sizes keep the drawable's 2:1 shape: scaled by 4 to 400x200
 * when the space alone limits it, and by 1 to 100x50 when a reference ancestor's width ratio does.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * JUnit makes a new instance for each test method, so each test builds its views on its own
     * created and resumed activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void scalesTheDrawableToTheSpaceAndTheReferenceAncestor() {
        // Both sides adjust: a 100x50 drawable in a 400x400 space grows by the smaller scale.
        AttributeSet both = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build();
        assertEquals("400x200", measure(new AspectRatioImageView(activity, both), null));

        // Width only: the height follows the width the parent gives.
        AttributeSet width = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        assertEquals("400x200", measure(new AspectRatioImageView(activity, width), null));

        // Half the width of a 200px-wide reference ancestor limits the size to 100px.
        AttributeSet limited = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, "@+id/toolbar").addAttribute(R.attr.widthRatio, "0.5").build();
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.toolbar);
        reference.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        // The reference is the view's direct parent and is never measured itself. The expected 100
        // therefore comes from its 200px layout width times 0.5, and 100 over the drawable's 100
        // gives scale 1.
        assertEquals("100x50", measure(new AspectRatioImageView(activity, limited), reference));
    }

    private static String measure(AspectRatioImageView view, FrameLayout parent) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        if (parent != null) {
            parent.addView(view);
        }
        // Both sides get EXACTLY 400, yet the expected results differ from 400, so the view's own
        // size is expected to replace the exact spec.
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
