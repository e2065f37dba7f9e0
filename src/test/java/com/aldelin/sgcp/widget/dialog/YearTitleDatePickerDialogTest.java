/*
 * Checks that the date dialog titles itself with the picked year and reports the date that was
 * set.
 */
package com.aldelin.sgcp.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YearTitleDatePickerDialogTest {

    private String picked;

    @Test
    public void changingTheDateShowsTheYearAndSettingItCallsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Months are zero-based, so 2024, 2, 5 opens on 5 March 2024.
        YearTitleDatePickerDialog dialog = new YearTitleDatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        picked = year + "-" + (month + 1) + "-" + day;
                    }
                }, 2024, 2, 5);
        dialog.show();
        DatePicker picker = dialog.findDatePicker((ViewGroup) dialog.getWindow().getDecorView());
        // Searching the window's views finds the same picker the dialog exposes.
        assertSame(dialog.getDatePicker(), picker);

        picker.updateDate(2023, 10, 20);
        // Changing the date sets the title to just the year with the 年 suffix.
        assertEquals("2023年", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Month 10 is November, so the +1 above gives 2023-11-20.
        assertEquals("2023-11-20", picked);
    }
}
