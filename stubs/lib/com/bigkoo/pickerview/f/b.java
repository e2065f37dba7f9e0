// Stands in for Android-PickerView's OptionsPickerView, under the decompiled name the callers use. A
// plain stand-in: a dialog with up to three linked wheels (each item shown by its toString; the
// second and third columns follow the pick of the one before) and 取消/确定; 确定 hands the three
// picked indexes to the listener.
package com.bigkoo.pickerview.f;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.d.d;

import java.util.ArrayList;
import java.util.List;

/**
 * Call a() before d(), since d() builds a new dialog and wheels from whatever columns are set at
 * that moment. Turning the first wheel refills the second through refresh2, which then refills the
 * third through refresh3. A null column hides its wheel with GONE and an empty one with INVISIBLE,
 * and both leave the wheel at the single value 0. 确定 reports 0 for any column whose list is null.
 */
public class b<T> {

    private final Context context;
    private final d listener;
    private List<T> options1;
    private List<List<T>> options2;
    private List<List<List<T>>> options3;
    private NumberPicker wheel1, wheel2, wheel3;
    private Dialog dialog;

    public b(Context context, d listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Sets the columns; options2 and options3 may be null. */
    public void a(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
    }

    /** Shows the picker. */
    public void d() {
        dialog = new Dialog(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context);
        cancel.setText("取消");
        final Button submit = new Button(context);
        submit.setText("确定");
        bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        LinearLayout wheels = new LinearLayout(context);
        wheel1 = new NumberPicker(context);
        wheel2 = new NumberPicker(context);
        wheel3 = new NumberPicker(context);
        for (NumberPicker wheel : new NumberPicker[]{wheel1, wheel2, wheel3}) {
            wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(wheels);
        fill(wheel1, options1);
        refresh2();
        wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                refresh2();
            }
        });
        wheel2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                refresh3();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.a(wheel1.getValue(), options2 == null ? 0 : wheel2.getValue(),
                            options3 == null ? 0 : wheel3.getValue(), submit);
                }
            }
        });
        dialog.setContentView(root);
        dialog.show();
    }

    private void refresh2() {
        List<T> column = options2 == null || options1 == null || options1.isEmpty() ? null : options2.get(wheel1.getValue());
        fill(wheel2, column);
        refresh3();
    }

    private void refresh3() {
        List<T> column = null;
        if (options3 != null && options2 != null && options1 != null && !options1.isEmpty()) {
            List<List<T>> byCity = options3.get(wheel1.getValue());
            if (byCity != null && wheel2.getValue() < byCity.size()) {
                column = byCity.get(wheel2.getValue());
            }
        }
        fill(wheel3, column);
    }

    private static <T> void fill(NumberPicker wheel, List<T> items) {
        if (items == null || items.isEmpty()) {
            wheel.setVisibility(items == null ? View.GONE : View.INVISIBLE);
            wheel.setDisplayedValues(null);
            wheel.setMinValue(0);
            wheel.setMaxValue(0);
            return;
        }
        List<String> names = new ArrayList<>();
        for (T item : items) {
            names.add(String.valueOf(item));
        }
        wheel.setVisibility(View.VISIBLE);
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.size() - 1);
        wheel.setDisplayedValues(names.toArray(new String[0]));
        wheel.setValue(0);
    }
}
