// Stands in for MagicIndicator's CommonNavigatorAdapter under its own name (a plain stand-in); a_2 is
// the same adapter under its decompiled name.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.a_2;

public abstract class CommonNavigatorAdapter extends a_2 {

    @Override
    public abstract IPagerTitleView getTitleView(Context context, int index);

    @Override
    public abstract IPagerIndicator getIndicator(Context context);
}
