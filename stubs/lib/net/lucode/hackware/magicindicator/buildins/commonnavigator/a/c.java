// Stands in for MagicIndicator's IPagerIndicator, under the decompiled name the callers use (a plain
// stand-in): it is told which title view is selected.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.a;

import android.view.View;

public interface c {
    void onPageSelected(View selectedTitle);
}
