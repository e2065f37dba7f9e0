// Stands in for Android-PickerView's OptionsPickerBuilder, under the decompiled name the callers use
// (a plain stand-in).
package com.bigkoo.pickerview.b;

import android.content.Context;

import com.bigkoo.pickerview.d.d;
import com.bigkoo.pickerview.f.b;

public class a_2 {

    private final Context context;
    private final d listener;

    public a_2(Context context, d listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Builds the picker. */
    public <T> b<T> a() {
        return new b<T>(context, listener);
    }
}
