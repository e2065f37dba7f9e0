/*
 * Shows a confirmation AlertDialog inside a DialogFragment. The chained setTitle and setCallback
 * store a title and a ConfirmCallback, and onCreateDialog reads both when the fragment builds its
 * dialog. The confirm and cancel buttons call onConfirm and onCancel when a callback is set.
 */
package com.aldelin.sgcp.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class TipDialog extends DialogFragment {

    private String title = "";

    public static TipDialog newInstance() {
        return new TipDialog();
    }

    /**
     * Optional; with no callback both buttons only close the dialog.
     */
    private ConfirmCallback callback;

    public TipDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public TipDialog setCallback(ConfirmCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Each button press calls one of these, after which the AlertDialog closes itself.
     */
    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }
}
