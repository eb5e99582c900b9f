/*
 * Measures AspectRatioImageView holding a 200x100 drawable, with an exact width spec and an
 * at-most height spec. It checks which sides the aspectLock flags let the view keep fixed while
 * the other follows the 2:1 image. It also checks that a parent found through parentViewId, scaled
 * by widthRatio and heightRatio, caps the size only when such an ancestor exists.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view inflated with the given lock flags and attributes, showing a 200x100 image. */
    private static AspectRatioImageView view(String lock, String parentId, String ratio) {
        // aspectLock is always set; the parent id and both ratios are added only when parentId is
        // given, and one ratio value serves for both width and height.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectLock, lock);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentViewId, parentId)
                    .addAttribute(R.attr.widthRatio, ratio)
                    .addAttribute(R.attr.heightRatio, ratio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // An exact width with an at-most height lets the view pick any height up to the limit.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void measuresByItsLockedSides() {
        AspectRatioImageView widthLocked = view("width", null, null);
        widthLocked.setPadding(5, 10, 5, 10);
        measure(widthLocked, 310, 1000);
        assertEquals(310, widthLocked.getMeasuredWidth());
        // 310 wide minus 10 of horizontal padding leaves 300; the 2:1 image makes that 150 high,
        // and 20 of vertical padding gives 170.
        assertEquals(170, widthLocked.getMeasuredHeight());

        AspectRatioImageView bothLocked = view("width|height", null, null);
        measure(bothLocked, 300, 300);
        assertEquals(300, bothLocked.getMeasuredWidth());
        // With both sides locked and no padding, 300 wide gives 150 high, inside the 300 limit.
        assertEquals(150, bothLocked.getMeasuredHeight());

        AspectRatioImageView heightLocked = view("height", null, null);
        measure(heightLocked, 1000, 50);
        // The 50 height limit fixes the width at twice that, 100, even though the width spec is
        // exactly 1000.
        assertEquals(100, heightLocked.getMeasuredWidth());
    }

    @Test
    public void parentWithRatiosCapsTheSize() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // A framework id that the attribute can reference as @android:id/list.
        parent.setId(android.R.id.list);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("width|height", "@android:id/list", "0.5");
        parent.addView(view);

        measure(view, 300, 300);
        // A 400 wide parent at ratio 0.5 caps the width at 200, and the 2:1 image then gives 100
        // high.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // No ancestor up to the window's root has the id: the size stays.
        AspectRatioImageView lone = view("width|height", "@android:id/list", "0.5");
        // setContentView places the view under the window's root, which has no ancestor with that
        // id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(lone);
        measure(lone, 300, 300);
        assertEquals(300, lone.getMeasuredWidth());
    }
}
