/*
 * Wraps ObjectAnimator and ValueAnimator for view moves, fades, horizontal scaling and height
 * changes. Every method builds an animator and hands it to start, which sets duration and delay,
 * adds the optional listener and starts it, then returns at once while the animation runs.
 */
package com.galsario.aluma.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Property animations of the app's views. Listeners may be null; a faded-out view is taken out of
 * the layout (GONE) before the listener's end runs, other visibility is left to them.
 */
public class CustomAnimationUtils {

    /**
     * Moves the view's absolute Y position from fromY to toY.
     */
    public static void translateY(View view, float fromY, float toY, int duration, AnimatorListenerAdapter listener) {
        start(ObjectAnimator.ofFloat(view, View.Y, fromY, toY), duration, 0, listener);
    }

    public static void fadeIn(View view, int duration, AnimatorListenerAdapter listener) {
        fadeIn(view, duration, 0, listener);
    }

    public static void fadeIn(View view, int duration, int delay, AnimatorListenerAdapter listener) {
        // The alpha jumps to 0 first, whatever its current value.
        start(ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f), duration, delay, listener);
    }

    public static void fadeOut(View view, int duration, AnimatorListenerAdapter listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        // Added before start adds the caller's listener; listeners run in the order added.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also follows a cancel, so a cancelled fade-out still hides the
                // view.
                view.setVisibility(View.GONE);
            }
        });
        start(animator, duration, 0, listener);
    }

    public static void scaleX(View view, float from, float to, int duration, AnimatorListenerAdapter listener) {
        // Scales around the view's pivot, its centre unless set otherwise.
        start(ObjectAnimator.ofFloat(view, View.SCALE_X, from, to), duration, 0, listener);
    }

    public static void expandDescription(View view, int fromHeight, int toHeight, int duration) {
        expandDescription(view, fromHeight, toHeight, duration, null);
    }

    /**
     * Animates the view's height; the trigger (a "tap to expand" row) is hidden once it ends.
     */
    public static void expandDescription(View view, int fromHeight, int toHeight, int duration, View trigger) {
        // Without a trigger no listener is attached.
        animateHeight(view, fromHeight, toHeight, duration, trigger == null ? null : new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                trigger.setVisibility(View.GONE);
            }
        });
    }

    public static void collapseDescription(View view, int fromHeight, int toHeight, int duration) {
        // Same height animation with no end action; from and to alone set the direction.
        animateHeight(view, fromHeight, toHeight, duration, null);
    }

    private static void animateHeight(View view, int fromHeight, int toHeight, int duration, AnimatorListenerAdapter listener) {
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.addUpdateListener(a -> {
            // Reuses the view's own layout params, so the view must already have them;
            // setLayoutParams requests a layout each frame.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Example: from 120 to 480 over 300 ms writes rising integer heights frame by frame,
            // ending at exactly 480.
            params.height = (int) a.getAnimatedValue();
            view.setLayoutParams(params);
        });
        start(animator, duration, 0, listener);
    }

    private static void start(ValueAnimator animator, int duration, int delay, AnimatorListenerAdapter listener) {
        animator.setDuration(duration);
        // Delay is 0 for every caller except the fadeIn overload that takes one.
        animator.setStartDelay(delay);
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }
}
