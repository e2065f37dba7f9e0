// Stands in for FlycoDialog's OnBtnClickL, under the decompiled name the callers use (a plain stand-in).
package com.flyco.dialog.b;

public interface a_2 {
    void onBtnClick();
}
