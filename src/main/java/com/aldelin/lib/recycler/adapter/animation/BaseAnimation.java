/*
 * Builds the animators that play on a view, choosing the effect from the integer a subclass
 * returns from getAnimationType: fade, scale, slide up, or slide in from the left or right edge.
 * Every animator ends at the view's resting value: alpha 1, scale 1 or translation 0.
 */
package com.aldelin.lib.recycler.adapter.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Base Animation
 */
public abstract class BaseAnimation {

    private float alphaFrom;
    private float scaleFrom;

    public Animator[] getAnimators(View view) {
        // Types 1 to 5 pick the effect, and any other value falls back to the same fade as type 1.
        switch (getAnimationType()) {
            case 1:
                return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", alphaFrom, 1f)};
            case 2:
                return new ObjectAnimator[]{ObjectAnimator.ofFloat(view, "scaleX", scaleFrom, 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", scaleFrom, 1f)
                };
            case 3:
                // Starts shifted down by the view's own measured height, so it rises into place; a
                // view not yet measured has height 0 and does not move.
                return new Animator[]{ObjectAnimator.ofFloat(view, "translationY",
                        view.getMeasuredHeight(), 0)};
            case 4:
                // Starts one full root-view width to the left, so on a 1080 px wide root
                // translationX runs from -1080 to 0.
                return new Animator[]{ObjectAnimator.ofFloat(view, "translationX",
                        -view.getRootView().getWidth(), 0)};
            case 5:
                return new Animator[]{ObjectAnimator.ofFloat(view, "translationX",
                        view.getRootView().getWidth(), 0)};
            default:
                return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", alphaFrom, 1f)};
        }
    }

    public abstract int getAnimationType();
}
