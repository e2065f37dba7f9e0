// Stands in for a FlycoAnimation enter animation (a BaseAnimatorSet), under the decompiled name the
// callers use. A plain stand-in: the view grows from half size while it fades in.
package com.flyco.a.a;

import android.animation.ObjectAnimator;
import android.view.View;

public class a_2 extends com.flyco.a.a_2 {

    @Override
    protected void setAnimation(View view) {
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1.05f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1.05f, 1f));
    }
}
