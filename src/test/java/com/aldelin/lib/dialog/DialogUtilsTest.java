/*
 * Checks the single-option and multi-option list dialogs that DialogUtils builds. click finds a
 * row or button by its text, clicks it and idles the main looper for a second so callbacks and
 * dismissal finish. The single-option test also covers an empty option list. The multi-option test
 * covers preselected positions, confirm versus cancel, and the order in which checked options are
 * reported.
 */
package com.aldelin.lib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    /**
     * Set in a field initializer; JUnit makes a new instance for each test, so each test gets its
     * own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private String single;
    private List<Integer> checkedPositions;
    private List<String> checkedTexts;

    /**
     * Throws a NullPointerException when no TextView carries the text, so a missing row fails the
     * test at once.
     */
    private void click(Dialog dialog, String text) {
        View view = findByText(dialog.getWindow().getDecorView(), text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aSingleOptionPickClosesTheDialogAndReportsTheOption() {
        SingleOptionDialog dialog = DialogUtils.showSingleOptionDialog(activity, Arrays.asList("一天", "三天", "五天"),
                "延期时间选择", new SingleOptionDialog.SingleOptionDialogListener() {
                    @Override
                    public void onSingleOptionItemSelected(String content, int position) {
                        single = content + "@" + position;
                    }
                });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(dialog, "三天");
        // The chosen text comes back with its 0-based position: 三天 is the second option, so 1.
        assertEquals("三天@1", single);
        assertFalse(dialog.isShowing());
        // An empty option list yields null instead of a dialog, here with a null title and a null
        // listener.
        assertNull(DialogUtils.showSingleOptionDialog(activity, Arrays.<String>asList(), null, null));
    }

    @Test
    public void aMultiOptionPickReportsTheCheckedOptionsInListOrderOnConfirmOnly() {
        MultiOptionDialog.MultiOptionDialogListener listener = new MultiOptionDialog.MultiOptionDialogListener() {
            @Override
            public void onMultiOptionItemSelected(List<Integer> checkedList, List<String> checkedText) {
                checkedPositions = checkedList;
                checkedTexts = checkedText;
            }
        };
        List<String> units = Arrays.asList("民政局", "公安局", "司法局", "信访局");
        // Position 3, 信访局, is checked in advance, and clicking 公安局 then adds position 1.
        MultiOptionDialog dialog = DialogUtils.showMultiOptionDialog(activity, units, Arrays.asList(3), "协助单位",
                listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(dialog, "公安局");
        click(dialog, "确定");
        // Reported in list order, not click order: 1 comes before 3 even though 3 was checked
        // first.
        assertEquals(Arrays.asList(1, 3), checkedPositions);
        assertEquals(Arrays.asList("公安局", "信访局"), checkedTexts);
        assertFalse(dialog.isShowing());

        // Cleared so the null assertion below shows that cancelling never calls the listener.
        checkedPositions = null;
        // A null preselection list is accepted and starts with nothing checked.
        dialog = DialogUtils.showMultiOptionDialog(activity, units, null, "协助单位", listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(dialog, "司法局");
        click(dialog, "取消");
        assertNull(checkedPositions);
        assertFalse(dialog.isShowing());
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
