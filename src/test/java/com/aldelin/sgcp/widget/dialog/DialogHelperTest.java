/*
 * Tests the dialog builder's list, button and close-icon behaviour on a bare activity, plus the
 * logout prompt of the settings screen through AppDriver. Each list test finds the ListView as the
 * first child of the content layout, clicks a row with pick and records the reported position in
 * choice. Dialogs are looked up as ShadowDialog's latest dialog.
 */
package com.aldelin.sgcp.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.LoginActivity;
import com.aldelin.sgcp.android.activity.SettingActivity;
import com.aldelin.sgcp.util.ToastUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private Activity activity;
    private String choice;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Gives the toast helper the test display's size before any dialog is built.
        ToastUtil.setScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    private DialogHelper.DialogBuilder.ItemClickListener recordChoice() {
        return new DialogHelper.DialogBuilder.ItemClickListener() {
            @Override
            public boolean onChoice(AdapterView<?> parent, View view, int position, boolean isAll) {
                // Encodes the report as the position, plus " all" when isAll is set; e.g. position
                // -1 with isAll gives "-1 all".
                choice = position + (isAll ? " all" : "");
                return false;
            }
        };
    }

    private static ListView list(BaseDialog dialog) {
        return (ListView) ((ViewGroup) dialog.findViewById(R.id.dialog_content_layout)).getChildAt(0);
    }

    private static void pick(ListView list, int position) {
        // Uses the position as the item id too, then idles the main looper so a dismissal posted
        // by the click runs.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(ListView list, int position) {
        // A row's text is taken from the first child of the row view.
        return ((TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(0)).getText().toString();
    }

    @Test
    public void logoutAsksFirstAndConfirmingReturnsToLogin() {
        AppDriver app = new AppDriver(System.out).logIn("admin", "admin123");
        app.activity().startActivity(new Intent(app.activity(), SettingActivity.class));
        app.settle();

        app.step("click setting_logout");
        String screen = app.screen();
        // The driver's screen dump lists the dialog's title, message and both buttons separated by
        // bars.
        assertTrue(screen, screen.contains("dialog: 提示 | 确定退出当前账号吗？ | 确定 | 取消"));
        app.step("click 取消");
        // Cancel closes the prompt and leaves the settings screen in place.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.activity() instanceof SettingActivity);

        app.step("click setting_logout");
        app.step("click 确定");
        // Confirming leaves the settings screen for the login screen.
        assertTrue(app.activity() instanceof LoginActivity);
    }

    @Test
    public void aListReportsThePickedRowAndCloses() {
        new DialogHelper.DialogBuilder(activity).setTitle("请选择")
                .setItems(new String[]{"拍照", "相册"}, recordChoice()).show();
        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();

        pick(list(dialog), 1);

        // Row 1 is reported as position 1, and the dialog closes.
        assertEquals("1", choice);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void multiChoiceListStartsWithAClearRow() {
        DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(activity)
                .setChoiceItems(new String[]{"A", "B"}, true, recordChoice());
        builder.show();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list((BaseDialog) ShadowDialog.getLatestDialog());
        // In the multi-choice list the clear row comes first, so each item sits one row below its
        // index.
        assertEquals("清除选择", rowText(list, 0));

        pick(list, 2);
        // Row 2 holds B, which is reported as its item index 1.
        assertEquals("1", choice);

        builder.show();
        shadowOf(Looper.getMainLooper()).idle();
        pick(list, 0);
        // The clear row reports -1 with isAll set.
        assertEquals("-1 all", choice);
    }

    @Test
    public void anEmptyListShowsNothing() {
        new DialogHelper.DialogBuilder(activity).setItems(new String[0], recordChoice()).show();

        // An empty item array shows no dialog, so there is no latest dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aButtonReturningTrueKeepsTheDialogOpen() {
        final boolean[] keep = {true};
        new DialogHelper.DialogBuilder(activity).setMessage("保存？")
                .setPositiveButton(new DialogHelper.DialogBuilder.ButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View view) {
                        return keep[0];
                    }
                }).setNegativeButton(null).show();
        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        ViewGroup buttons = dialog.findViewById(R.id.dialog_buttons_layout);
        // A null negative listener still adds the button, labelled 取消, after the positive one.
        assertEquals("取消", ((TextView) buttons.getChildAt(1)).getText().toString());

        buttons.getChildAt(0).performClick();
        // A listener returning true keeps the dialog open; once it returns false, the same click
        // closes it.
        assertTrue(dialog.isShowing());
        keep[0] = false;
        buttons.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theCloseIconClosesOnlyTheTopDialog() {
        DialogHelper.DialogBuilder lower = new DialogHelper.DialogBuilder(activity).setMessage("下层");
        lower.show();
        new DialogHelper.DialogBuilder(activity).setMessage("上层").showCloseIcon().show();
        BaseDialog upper = (BaseDialog) ShadowDialog.getLatestDialog();

        // The close icon of the upper dialog must not dismiss the one shown beneath it.
        upper.findViewById(R.id.dialog_title_close_icon).performClick();

        assertFalse(upper.isShowing());
        assertTrue(lower.isShowing());
    }
}
