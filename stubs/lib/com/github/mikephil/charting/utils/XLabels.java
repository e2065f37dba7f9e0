// Plain stand-in for MPAndroidChart 1.x XLabels (not served by any registry): where LineChart puts
// its x labels.
package com.github.mikephil.charting.utils;

public class XLabels {

    public enum XLabelPosition {
        BOTTOM, TOP_INSIDE
    }

    private boolean centerXLabelText = false;
    private XLabelPosition position = XLabelPosition.BOTTOM;

    /** When set, each label sits halfway between its x index and the next. */
    public void setCenterXLabelText(boolean enabled) {
        centerXLabelText = enabled;
    }

    public boolean isCenterXLabelTextEnabled() {
        return centerXLabelText;
    }

    public void setPosition(XLabelPosition position) {
        this.position = position;
    }

    public XLabelPosition getPosition() {
        return position;
    }
}
