/*
 * Checks that the confirm-search dialog passes the typed text to its listener on OK while staying
 * open, and that cancel closes it.
 */
package com.aldelin.sgcp.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.widget.InputView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmSearchDialogTest {

    private String key;

    @Test
    public void okHandsOverTheTypedTextAndCancelCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfirmSearchDialog dialog = new ConfirmSearchDialog(activity);
        dialog.setOnConfirmListener(new ConfirmSearchDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String typed) {
                key = typed;
            }
        }).show();
        // Advances the main looper 600 ms so work the dialog posts with a delay on show has run
        // before its views are used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        ((InputView) dialog.findViewById(R.id.title)).getEditText().setText("东湖");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("东湖", key);
        // OK does not close the dialog.
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_cancel).performClick();
        // The close only takes effect once the delayed work posted by cancel has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(dialog.isShowing());
    }
}
