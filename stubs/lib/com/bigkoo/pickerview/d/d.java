// Stands in for Android-PickerView's OnOptionsSelectListener, under the decompiled name the callers
// use (a plain stand-in): the picked index of each of the three columns.
package com.bigkoo.pickerview.d;

import android.view.View;

public interface d {
    void a(int options1, int options2, int options3, View v);
}
