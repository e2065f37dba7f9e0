// Stands in for FlycoDialog's CornerUtils, under the decompiled name the callers use. A plain
// stand-in: it builds rounded-corner backgrounds and the pressed-state background of a button.
package com.flyco.dialog.c;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class a_2 {

    /** A solid background with the same radius at every corner. */
    public static Drawable a(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** A solid background with one radius pair per corner: top-left, top-right, bottom-right, bottom-left. */
    public static Drawable a(int color, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadii(radii);
        return drawable;
    }

    /**
     * A button background that shows pressColor while pressed. position tells which bottom corners
     * are round: 0 left, 1 right, -1 both, anything else none.
     */
    public static StateListDrawable a(float radius, int normalColor, int pressColor, int position) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, bottom(pressColor, radius, position));
        drawable.addState(new int[]{}, bottom(normalColor, radius, position));
        return drawable;
    }

    private static Drawable bottom(int color, float radius, int position) {
        float left = position == 0 || position == -1 ? radius : 0;
        float right = position == 1 || position == -1 ? radius : 0;
        return a(color, new float[]{0, 0, 0, 0, right, right, left, left});
    }
}
