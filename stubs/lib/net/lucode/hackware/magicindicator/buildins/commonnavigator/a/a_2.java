// Stands in for MagicIndicator's CommonNavigatorAdapter, under the decompiled name the callers use
// (a plain stand-in).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.a;

import android.content.Context;

public abstract class a_2 {

    public abstract int getCount();

    public abstract d getTitleView(Context context, int index);

    public abstract c getIndicator(Context context);
}
