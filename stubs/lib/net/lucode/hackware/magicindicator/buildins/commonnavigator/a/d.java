// Stands in for MagicIndicator's IPagerTitleView, under the decompiled name the callers use (a plain
// stand-in).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.a;

public interface d {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
