/*
 * A confirm dialog with a single text input and OK and cancel buttons. getContentViewResId names
 * its layout, and initView looks up the views and registers this object as their click handler. OK
 * passes the input text to the listener set through the chaining setter, while cancel closes the
 * dialog.
 */
package com.aldelin.sgcp.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.aldelin.lib.dialog.CustomBaseDialog;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.widget.InputView;

public class ConfirmSearchDialog extends CustomBaseDialog implements View.OnClickListener {
    private OnConfirmListener listener;
    private InputView titleView;
    private Button okButton,cancelButton;

    public ConfirmSearchDialog(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        titleView = (InputView) findViewById(R.id.title);
        setListeners();

        com.flyco.a.a.a_2 show = new com.flyco.a.a.a_2();
        com.flyco.a.b.a_2 dismiss = new com.flyco.a.b.a_2();
        show.a(500L);
        dismiss.a(500L);
        showAnim(show).dismissAnim(dismiss);
        backgroundColor(Color.parseColor("#ffffff"));
    }

    public void setListeners() {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // OK only reports the text and leaves the dialog open, and with no listener set it does
        // nothing. Any other registered view, which here is cancel, dismisses the dialog.
        if (v.getId()==R.id.btn_ok) {
            if (listener != null) {
                listener.onConfirm(titleView.getContent());
            }
        }else{
            dismiss();
        }
    }

    /**
     * Returns this so the call can be chained right after the constructor.
     */
    public ConfirmSearchDialog setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.common_search_layout;
    }

    public interface OnConfirmListener {
        void onConfirm(String key);
    }

}
