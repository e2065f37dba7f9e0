// Stands in for FlycoAnimation's BaseAnimatorSet, under the decompiled name the callers use. A plain
// stand-in: it plays its property animations on the view it is given, for the duration it is given.
package com.flyco.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

public abstract class a_2 {

    protected long duration = 500;
    protected AnimatorSet animatorSet = new AnimatorSet();

    /** Sets the duration in milliseconds. */
    public a_2 a(long duration) {
        this.duration = duration;
        return this;
    }

    /** Fills animatorSet with the animations for the view. */
    protected abstract void setAnimation(View view);

    /** Plays the animations on the view, then tells the listener (may be null) that they ended. */
    public void playOn(View view, final Runnable onEnd) {
        animatorSet = new AnimatorSet();
        setAnimation(view);
        animatorSet.setDuration(duration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animatorSet.start();
    }
}
