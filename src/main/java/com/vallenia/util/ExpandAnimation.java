package com.vallenia.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands a collapsed section (not VISIBLE or height 0) and collapses an expanded one by changing
 * its real layout height, so the ListView row around it resizes too. The direction is fixed when
 * the animation is built.
 */
public class ExpandAnimation extends Animation {
    private final View mSection;
    private final boolean mExpanding;
    private final int mFromHeight;
    private final int mToHeight;

    public ExpandAnimation(View section, int durationMs) {
        mSection = section;
        setDuration(durationMs);
        ViewGroup.LayoutParams lp = section.getLayoutParams();
        mExpanding = section.getVisibility() != View.VISIBLE || lp.height == 0;
        int measured = measureHeight(section);
        if (mExpanding) {
            mFromHeight = 0;
            mToHeight = measured;
            // A GONE view is never drawn, so it is shown (at height 0) before the animation starts.
            lp.height = 0;
            section.setVisibility(View.VISIBLE);
            section.requestLayout();
        } else {
            mFromHeight = section.getHeight() > 0 ? section.getHeight() : measured;
            mToHeight = 0;
        }
    }

    /**
     * Full height of the section's content at the width its parent offers.
     */
    private static int measureHeight(View section) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (section.getParent() instanceof View) {
            View parent = (View) section.getParent();
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            if (width > 0) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            }
        }
        section.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return section.getMeasuredHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mSection.getLayoutParams().height = mFromHeight + (int) ((mToHeight - mFromHeight) * interpolatedTime);
        if (!mExpanding && interpolatedTime >= 1f) {
            mSection.setVisibility(View.GONE);
        }
        mSection.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
