// Stands in for MagicIndicator's FragmentContainerHelper under its own name (a plain stand-in); a_2 is
// the same helper under its decompiled name.
package net.lucode.hackware.magicindicator;

public class FragmentContainerHelper extends a_2 {

    public void attachMagicIndicator(MagicIndicator magicIndicator) {
        a(magicIndicator);
    }

    public void handlePageSelected(int selectedIndex) {
        a(selectedIndex);
    }

    /** The stand-in does not animate, so both ways select at once. */
    public void handlePageSelected(int selectedIndex, boolean smooth) {
        a(selectedIndex);
    }
}
