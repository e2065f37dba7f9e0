// Stands in for a FlycoAnimation exit animation (a BaseAnimatorSet), under the decompiled name the
// callers use. A plain stand-in: the view shrinks a little while it fades out.
package com.flyco.a.b;

import android.animation.ObjectAnimator;
import android.view.View;

public class a_2 extends com.flyco.a.a_2 {

    @Override
    protected void setAnimation(View view) {
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.8f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.8f));
    }
}
