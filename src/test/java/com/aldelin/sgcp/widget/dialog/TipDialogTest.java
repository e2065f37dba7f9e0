/*
 * Shows the tip dialog as a fragment and checks that its buttons call the confirm and cancel
 * callbacks in turn and close the dialog.
 */
package com.aldelin.sgcp.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TipDialogTest {

    private final StringBuilder calls = new StringBuilder();

    private AlertDialog show(Activity activity) {
        TipDialog.newInstance().setTitle("确认提交？").setCallback(new TipDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                calls.append("confirm ");
            }

            @Override
            public void onCancel() {
                calls.append("cancel ");
            }
        }).show(activity.getFragmentManager(), "tip");
        // Idles the main looper so the fragment transaction runs and the dialog exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void buttonsCallBackAndClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = show(activity);
        // The title given to the builder becomes the dialog's title.
        assertEquals("确认提交？", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A second dialog is shown for cancel, since the first was closed by the positive button.
        show(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Calls appear in click order, confirm then cancel, each once.
        assertEquals("confirm cancel ", calls.toString());
    }
}
