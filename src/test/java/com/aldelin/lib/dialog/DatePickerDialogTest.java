/*
 * Drives the date and time picker dialog through real touch events on its wheels. show builds a
 * dialog of one pick type, starts it at a fixed date and records the listener's three strings into
 * result. drag pulls a wheel up by whole rows as a finger would, and confirm taps 确定. The tests
 * cover a Gregorian date, the lunar tab, an hour-and-minute time, and the rule against dates after
 * today, which reports through a toast instead of the listener.
 */
package com.aldelin.lib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldelin.lib.widget.picker.NumberPickerView;
import com.aldelin.sgcp.R;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogTest {

    private Activity activity;
    /**
     * Holds the date, lunar date and time strings from the last callback. It stays null when the
     * listener never runs, which the refusal test checks.
     */
    private String[] result;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DatePickerDialog show(int type, Date date) {
        DatePickerDialog dialog = new DatePickerDialog(activity);
        dialog.setOnDatePickerListener(new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDatePickResult(String date, String dateLunar, String time, Date calendarDate) {
                result = new String[]{date, dateLunar, time};
            }
        });
        dialog.setPickType(type);
        dialog.show();
        dialog.initData(date);
        idle(400);
        return dialog;
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        // The month argument is 1-based and is turned into Calendar's 0-based month, so date(2024,
        // 3, 5, 0, 0) is 5 March 2024 at midnight.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Drags a wheel up by the given number of rows, as a finger would, and lets it settle. */
    private static void drag(NumberPickerView wheel, int rows) {
        // Assumes three visible rows. On a 300-pixel wheel with rows = 2, the finger moves from y
        // 150 to y -50. The upward pull advances the wheel to later values.
        float row = wheel.getHeight() / 3f;
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - rows * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - rows * row, 0));
        // Lets the wheel come to rest on a row before its value is read.
        idle(400);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    private static void confirm(DatePickerDialog dialog) {
        withText(dialog.getWindow().getDecorView(), "确定").performClick();
        idle(400);
    }

    @Test
    public void draggingTheDayWheelPicksTheNextDay() {
        DatePickerDialog dialog = show(DatePickerDialog.PickerType.TYPE_DATE_GREGORIAN, date(2024, 3, 5, 0, 0));
        ViewGroup calendar = dialog.findViewById(R.id.calendar_view);
        // Child 2 of calendar_view is the day wheel and child 1 the month wheel, as the lunar test
        // also reads them.
        NumberPickerView dayWheel = (NumberPickerView) calendar.getChildAt(2);
        assertEquals("5日", dayWheel.getContentByCurrValue());

        drag(dayWheel, 1);
        confirm(dialog);

        assertEquals("2024-03-06", result[0]);
        // The Gregorian-only type leaves the lunar string null.
        assertNull(result[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lunarTabShowsAndReturnsTheLunarDate() {
        DatePickerDialog dialog = show(DatePickerDialog.PickerType.TYPE_DATE_ALL, date(2024, 2, 10, 0, 0));
        // On the lunar tab, 10 February 2024 reads as 正月 初一, as asserted below.
        withText(dialog.getWindow().getDecorView(), "农历").performClick();
        ViewGroup calendar = dialog.findViewById(R.id.calendar_view);
        assertEquals("正月", ((NumberPickerView) calendar.getChildAt(1)).getContentByCurrValue());
        assertEquals("初一", ((NumberPickerView) calendar.getChildAt(2)).getContentByCurrValue());

        // Two rows move the lunar day from 初一 to 初三. The result gives that day back as the
        // Gregorian 2024-02-12 together with the full lunar text.
        drag((NumberPickerView) calendar.getChildAt(2), 2);
        confirm(dialog);

        assertEquals("2024-02-12", result[0]);
        assertEquals("二〇二四年正月初三", result[1]);
    }

    @Test
    public void hourMinuteTypeReturnsTheTime() {
        DatePickerDialog dialog = show(DatePickerDialog.PickerType.TYPE_TIME_HM, date(2024, 1, 1, 9, 30));
        NumberPickerView minuteWheel = dialog.findViewById(R.id.picker_minute);

        // Two rows move the minute from 30 to 32. The time comes back zero-padded as 09:32, and
        // the date string is null for this type.
        drag(minuteWheel, 2);
        confirm(dialog);

        assertNull(result[0]);
        assertEquals("09:32", result[2]);
    }

    @Test
    public void aDayAfterTodayIsRefusedWhenNotAllowed() {
        // Built from the real current date, so the picked day is always after today whenever the
        // test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog dialog = new DatePickerDialog(activity);
        dialog.setNotAllowAfterToday(true);
        dialog.setOnDatePickerListener(new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDatePickResult(String date, String dateLunar, String time, Date calendarDate) {
                result = new String[]{date};
            }
        });
        dialog.setPickType(DatePickerDialog.PickerType.TYPE_DATE_GREGORIAN);
        dialog.show();
        dialog.initData(tomorrow.getTime());

        confirm(dialog);

        // A refused date never reaches the listener, so result stays null and only the toast
        // reports the rule.
        assertNull(result);
        assertEquals("所选日期不能在今天之后", ShadowToast.getTextOfLatestToast());
    }
}
