// Stands in for FlycoDialog's OnOperItemClickL, under the decompiled name the callers use (a plain
// stand-in).
package com.flyco.dialog.b;

import android.view.View;
import android.widget.AdapterView;

public interface b {
    void onOperItemClick(AdapterView<?> parent, View view, int position, long id);
}
