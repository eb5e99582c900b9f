/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio. The constructor reads
 * from XML which sides are locked, an optional ancestor view ID, and width and height ratios.
 * onMeasure first caps the available content size at those fractions of that ancestor's size.
 * Then, depending on which sides are locked, it derives the other dimension from the drawable's
 * proportions and passes exact specs to ImageView.onMeasure. With no lock, no drawable or a
 * non-positive intrinsic size, it measures like a plain ImageView.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView which keeps its aspect ratio. You can set which sides of the image
 * are locked, and to which parent view the image size should be relative.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Both locks come from the aspectLock bit flags: bit 1 locks width and bit 2 locks height, so
     * 3 locks both and 2 locks height only.
     */
    private final boolean widthLocked;
    private final boolean heightLocked;
    /**
     * ID of the ancestor whose size bounds this view, or NO_ID when the attribute is absent.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's size, defaulting to 1. When both are 1, the ancestor is never
     * searched.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int componentFlags = a.getInt(R.styleable.AspectRatioImageView_aspectLock, 0);
        widthLocked = (componentFlags & 1) == 1;
        heightLocked = (componentFlags & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray must be recycled after its values are copied into the final fields and
        // must not be read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthPadding = getPaddingLeft() + getPaddingRight();
        final int heightPadding = getPaddingTop() + getPaddingBottom();

        // if a parent view ID was set, adjust size to meet width- and height-ratio parameters
        double pWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double pHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
        if (parentViewId != NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent p = getParent();
            // Walks up the ancestors until one has a matching ID. If none matches, the loop ends
            // at the first non-View parent and the bounds stay unchanged.
            while (p instanceof View) {
                View pView = (View) p;
                if (pView.getId() != parentViewId) {
                    p = pView.getParent();
                    continue;
                }
                // found parent view
                ViewGroup.LayoutParams lp = pView.getLayoutParams();
                if (lp != null) {
                    // respect fixed and view-group measured sizes of parent view
                    int pwPadding = widthPadding;
                    // A positive lp.width is a fixed pixel size. MATCH_PARENT (-1) and
                    // WRAP_CONTENT (-2) fall back to the last measured width, which is 0 before
                    // the parent's first measure.
                    double pw = lp.width > 0 ? lp.width : pView.getMeasuredWidth();
                    // Example: a parent 1000 px wide, widthRatio 0.5 and 20 px of horizontal
                    // padding give a cap of 480.
                    double pwMaxWidth = pw * widthRatio - pwPadding;
                    double phMaxHeight;
                    int phPadding = heightPadding;
                    double ph;
                    if (lp.height > 0) {
                        ph = lp.height;
                        phMaxHeight = ph * heightRatio - phPadding;
                    } else {
                        ph = pView.getMeasuredHeight();
                        phMaxHeight = ph * heightRatio - phPadding;
                    }
                    // Caps only ever shrink the bounds, and a non-positive cap, such as from an
                    // unmeasured parent, is ignored.
                    if (pwMaxWidth > 0 && pWidth > pwMaxWidth) {
                        pWidth = pwMaxWidth;
                    }
                    if (phMaxHeight > 0 && pHeight > phMaxHeight) {
                        pHeight = phMaxHeight;
                    }
                }
                // The search stops at the first matching ancestor, even if it has no layout
                // params.
                break;
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            // With both sides locked, the drawable is fitted inside the bounds using the smaller
            // scale. Example: a 200x100 drawable in 400x300 gives scales 2 and 3, so scale 2
            // yields 400x200 plus padding, and +0.5 rounds to the nearest pixel.
            if (widthLocked && heightLocked) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    double widthScale = Math.abs(pWidth / w);
                    double heightScale = Math.abs(pHeight / h);
                    double scale = Math.min(widthScale, heightScale);
                    //noinspection SuspiciousNameCombination
                    int width = (int) (w * scale + 0.5) + widthPadding;
                    int height = (int) (h * scale + 0.5) + heightPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthLocked) {
                // Only width locked: the height follows the bounded width at the drawable's ratio,
                // and the original width spec is kept. Example: pWidth 300 and a 150x100 drawable
                // give scale 2 and height 200 plus padding.
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0) {
                    double scale = pWidth / w;
                    int height = (int) (h * scale + 0.5) + heightPadding;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightLocked) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Only height locked mirrors the width case: the width follows the bounded height,
                // and the height spec is kept.
                if (h > 0) {
                    double scale = pHeight / h;
                    //noinspection SuspiciousNameCombination
                    int width = (int) (w * scale + 0.5) + widthPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no side locked, the ancestor caps computed above have no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
