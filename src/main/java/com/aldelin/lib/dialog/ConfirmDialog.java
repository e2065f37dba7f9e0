/*
 * Adds showAnim and dismissAnim overloads that take a duration, plus a helper that turns the
 * dialog into a single-button confirm.
 */
package com.aldelin.lib.dialog;

import android.content.Context;
import android.view.View;

import com.flyco.a.a_2;
import com.flyco.dialog.d.b_2;

public class ConfirmDialog extends b_2 {

    public ConfirmDialog(Context context) {
        super(context);
    }

    /**
     * The duration goes to a only for a non-null animation.
     */
    public b_2 showAnim(a_2 showAnim, long duration) {
        if (showAnim != null) {
            showAnim.a(duration);
        }
        return showAnim(showAnim);
    }

    public b_2 dismissAnim(a_2 dismissAnim, long duration) {
        if (dismissAnim != null) {
            dismissAnim.a(duration);
        }
        return dismissAnim(dismissAnim);
    }

    /**
     * Sets one button, calls setUiBeforShow directly, and installs a handler that clears the
     * dismiss animation with null, dismisses, and then calls listener with a null View, so the
     * listener must not use its argument.
     */
    public void setShowOneBtn(final View.OnClickListener listener) {
        btnNum(1);
        setUiBeforShow();
        setOnBtnClickL(new com.flyco.dialog.b.a_2() {
            @Override
            public void onBtnClick() {
                dismissAnim(null);
                dismiss();
                if (listener != null) {
                    listener.onClick(null);
                }
            }
        });
    }
}
