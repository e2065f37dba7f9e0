// Stands in for MagicIndicator's FragmentContainerHelper, under the decompiled name the callers use.
// A plain stand-in: it tells the indicators it is attached to which page is selected.
package net.lucode.hackware.magicindicator;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private final List<MagicIndicator> mMagicIndicators = new ArrayList<>();

    /** Attaches an indicator. */
    public void a(MagicIndicator magicIndicator) {
        mMagicIndicators.add(magicIndicator);
    }

    /** Selects a page in every attached indicator. */
    public void a(int selectedIndex) {
        for (MagicIndicator magicIndicator : mMagicIndicators) {
            magicIndicator.onPageSelected(selectedIndex);
        }
    }
}
