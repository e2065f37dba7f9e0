// Stands in for MagicIndicator's IPagerTitleView under its own name (a plain stand-in); d is the same
// interface under its decompiled name.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d;

public interface IPagerTitleView extends d {
}
