// Stands in for MagicIndicator's IPagerIndicator under its own name (a plain stand-in); c is the same
// interface under its decompiled name.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c;

public interface IPagerIndicator extends c {
}
