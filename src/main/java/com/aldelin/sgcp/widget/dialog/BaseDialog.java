/*
 * Extends the platform Dialog so that each show applies the stored size, background, gravity and
 * dimming to the window, and records the dialog in the static list held by
 * DialogHelper.DialogBuilder. show adds the dialog after super.show, and an internal dismiss
 * listener removes it again. Width, height and background are only read in show, so setters called
 * while a dialog is visible take effect on its next show.
 */
package com.aldelin.sgcp.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;

public class BaseDialog extends Dialog {

    /**
     * 背景id
     */
    private int backgroundResId = R.color.Transparent;
    /**
     * 显示位置
     */
    private int gravity = Gravity.CENTER;

    /**
     * 宽、高
     */
    private int width = (int) (0.9 * ToastUtil.getScreenSize()[0]) ;
    /**
     * Width defaults to 90% of the first value from ToastUtil.getScreenSize(), truncated to int,
     * e.g. 1080 gives 972; height defaults to WRAP_CONTENT.
     */
    private int height = WindowManager.LayoutParams.WRAP_CONTENT;
    private OnDismissListener dismissListener = null;

    public BaseDialog(Context context) {
        super(context, R.style.FullHeightDialog);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The internal listener goes through super because the overridden setOnDismissListener
        // only stores the caller's listener, which the internal one calls after updating the shown
        // list.
        setupDismissListener();
    }


    private void setupDismissListener() {
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DialogHelper.DialogBuilder.removeShownDialog(BaseDialog.this);

                ErrorLogger.log("size on show----->" + DialogHelper.DialogBuilder.getShownDialogs().size());
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
            }
        });
    }

    /**
     * 设置层背景，透明为主
     *
     * @param resId
     */
    public void setBackgroundRes(int resId) {
        this.backgroundResId = resId;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {

        applyLayoutParams();
        // applyLayoutParams sets dimAmount to 0, so applyDimming must run after it for the final
        // 0.7 to take hold.
        applyDimming();

        super.show();

        DialogHelper.DialogBuilder.addShownDialog(this);

        ErrorLogger.log("size on show----->" + DialogHelper.DialogBuilder.getShownDialogs().size());
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    private void applyDimming() {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        this.getWindow().setAttributes(lp);
    }

    private void applyLayoutParams() {
        this.getWindow().setWindowAnimations(R.style.Dialog_Animation);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // This resource replaces the ColorDrawable set just above, so backgroundResId decides the
        // final window background.
        this.getWindow().setBackgroundDrawableResource(backgroundResId);
        lp.width = width;
        lp.height = height;
        lp.dimAmount = 0f;
        lp.gravity = gravity;
        this.getWindow().setAttributes(lp);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        // Storing instead of forwarding keeps the internal listener installed, so the shown list
        // stays current.
        this.dismissListener = listener;
    }

}
