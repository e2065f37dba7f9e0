// Stands in for a FlycoAnimation enter animation (a BaseAnimatorSet), under the decompiled name the
// callers use. A plain stand-in: the view drops in from above while it fades in.
package com.flyco.a.a;

import android.animation.ObjectAnimator;
import android.view.View;

public class b extends com.flyco.a.a_2 {

    @Override
    protected void setAnimation(View view) {
        float from = -view.getResources().getDisplayMetrics().heightPixels / 4f;
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(view, "translationY", from, 0f));
    }
}
