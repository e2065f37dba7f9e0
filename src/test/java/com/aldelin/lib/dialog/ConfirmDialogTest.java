/*
 * Exercises the confirm dialog in its two-button and one-button modes. record builds listeners
 * that append a name to one shared buffer, so the buffer shows which listeners ran and in what
 * order, across every dialog in a test. Buttons are found by their visible text and clicked, and
 * the main looper is idled so the dismissal completes before isShowing is checked.
 */
package com.aldelin.lib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    private Activity activity;
    /**
     * Shared by both dialogs in the first test, which is why the second check there expects the
     * joined text leftright.
     */
    private final StringBuilder clicks = new StringBuilder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private View.OnClickListener record(final String name) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.append(name);
            }
        };
    }

    /**
     * Same search as in the other dialog tests, but a view must also be shown to match. That keeps
     * a hidden 取消 button from being found in one-button mode, which gives the null assertion its
     * meaning.
     */
    private static View withText(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void eachButtonClosesTheDialogAndCallsItsListener() {
        // The first listener belongs to the 取消 button and the second to the 确定 button, as the
        // clicks below show.
        ConfirmDialog dialog = DialogUtils.showConfirmDialog(activity, "确认删除？", "删除", record("left"), record("right"));
        idle();
        View decor = dialog.getWindow().getDecorView();
        assertEquals("确认删除？", ((TextView) withText(decor, "确认删除？")).getText().toString());

        withText(decor, "取消").performClick();
        idle();
        assertEquals("left", clicks.toString());
        assertFalse(dialog.isShowing());

        dialog = DialogUtils.showConfirmDialog(activity, "确认删除？", "删除", record("left"), record("right"));
        idle();
        withText(dialog.getWindow().getDecorView(), "确定").performClick();
        idle();
        assertEquals("leftright", clicks.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneButtonModeShowsOneButtonThatCallsBack() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.content("已保存");
        // In one-button mode the only button found is labelled 继续, and the given listener runs
        // when it is clicked.
        dialog.setShowOneBtn(record("ok"));
        dialog.show();
        idle();
        View decor = dialog.getWindow().getDecorView();
        // A null result means no shown TextView reads 取消, so the cancel button is absent or
        // hidden.
        assertEquals(null, withText(decor, "取消"));

        withText(decor, "继续").performClick();
        idle();

        assertEquals("ok", clicks.toString());
        assertFalse(dialog.isShowing());
    }
}
