/*
 * Animates a section's layout height over 200 ms through animate, which writes each value into the
 * layout params and requests a layout. Both directions end by setting the height back to
 * WRAP_CONTENT, so a later expand or content change is measured afresh.
 */
package com.galsario.aluma.utils.helpers;

import android.animation.AnimatorListenerAdapter;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grows a collapsible section from 0 to its content height, or shrinks it to 0 and hides it.
 */
public class ExpandOrCollapse {

    private static final int DURATION = 200;

    /**
     * Shows the hidden views inside the section, then opens the section to their measured height.
     */
    public static void expand(View section, View hidden) {
        // Shown before measuring so the measured height includes it.
        hidden.setVisibility(View.VISIBLE);
        // Needs a laid-out parent: before layout its width is 0 and the height is measured at that
        // width.
        int width = ((View) section.getParent()).getWidth();
        // Exact width, unbounded height: the height the content wants at that width.
        section.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Height 0 is set before VISIBLE so the section does not show at full size for a frame.
        section.getLayoutParams().height = 0;
        section.setVisibility(View.VISIBLE);
        animate(section, 0, section.getMeasuredHeight(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                section.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                section.requestLayout();
            }
        });
    }

    public static void collapse(View section) {
        animate(section, section.getHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                section.setVisibility(View.GONE);
                section.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
    }

    private static void animate(View section, int from, int to, AnimatorListenerAdapter listener) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(a -> {
            // Writing the params field does not trigger layout by itself, hence requestLayout each
            // frame.
            section.getLayoutParams().height = (int) a.getAnimatedValue();
            section.requestLayout();
        });
        animator.addListener(listener);
        animator.setDuration(DURATION);
        animator.start();
    }
}
