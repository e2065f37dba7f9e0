/*
 * Three NumberPickerView wheels (year, month, day) edit one shared LunarCalendar, which holds the
 * picked Gregorian date and also reports lunar fields through ICU's ChineseCalendar. Every wheel
 * change reaches onValueChange. There, pickGregorian or pickLunar turns the three wheel indices
 * into a Gregorian date and writes it into calendar, and refresh then rebuilds every wheel's texts
 * and picked index from that date. Switching modes only flips lunarMode and refreshes, so the date
 * itself stays put. initWithCalendar or initDefault must run first, because refresh does nothing
 * while calendar is null. lunarMonths is filled by refresh and read by pickLunar.
 */
package com.aldelin.lib.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 公历/农历日期选择：年、月、日三个滚轮，可在公历与农历显示之间切换，选中的日期不变。
 * 年份范围 1901 ~ 2099（农历同为年份数）。农历换算由 ICU 的中国历完成。
 */
public class CalendarPickerView extends LinearLayout implements NumberPickerView.OnValueChangedListener {

    /**
     * Year index 0 on the year wheel is YEAR_START in both modes, so each mode lists the same 199
     * entries (1901..2099 inclusive).
     */
    private static final int YEAR_START = 1901;
    private static final int YEAR_END = 2099;
    /** ICU 中国历的扩展年与公历年份数之差 */
    private static final int ICU_YEAR_OFFSET = 2637;

    private NumberPickerView yearPicker, monthPicker, dayPicker;
    /**
     * Decides both which texts refresh builds and whether wheel indices are read as Gregorian or
     * lunar positions.
     */
    private boolean lunarMode;
    /**
     * Null until initWithCalendar; it is the single source of the picked date that all wheels are
     * rebuilt from.
     */
    private LunarCalendar calendar;
    /** 当前农历年的各月：{月, 是否闰月(0/1), 天数} */
    private List<int[]> lunarMonths = new ArrayList<>();

    public CalendarPickerView(Context context) {
        super(context);
        initView(context);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Each wheel gets width 0 with weight 1, so the three share the width evenly. Wrapping is off,
     * so the year and day wheels stop at their ends.
     */
    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        yearPicker = new NumberPickerView(context);
        monthPicker = new NumberPickerView(context);
        dayPicker = new NumberPickerView(context);
        for (NumberPickerView picker : new NumberPickerView[]{yearPicker, monthPicker, dayPicker}) {
            picker.setWrapSelectorWheel(false);
            picker.setOnValueChangedListener(this);
            addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * The constructor copies only the time zone and instant into a new LunarCalendar, so later
     * picks never change the caller's object.
     */
    public void initWithCalendar(Calendar calendar) {
        this.calendar = new LunarCalendar(calendar);
        refresh();
    }

    public void initDefault() {
        initWithCalendar(Calendar.getInstance());
    }

    public void showGregorian() {
        lunarMode = false;
        refresh();
    }

    public void showLunar() {
        lunarMode = true;
        refresh();
    }

    /**
     * The wrapper holds the picker's live calendar rather than a snapshot, so later picks show
     * through an earlier returned CalendarData.
     */
    public CalendarData getCalendarData() {
        return new CalendarData(calendar);
    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        // Only a year-wheel change makes pickLunar search the new year's months by number, because
        // month positions shift between years with and without a leap month.
        if (lunarMode) {
            pickLunar(picker == yearPicker);
        } else {
            pickGregorian();
        }
        // Runs after every pick so that month and day lists match the new date, e.g. the day wheel
        // shrinks to 28 entries after moving to February 1901.
        refresh();
    }

    /**
     * The month index is already 0-based like Calendar.MONTH. The day is capped at the month's
     * length, e.g. day index 30 (the 31st) in February 1901 gives min(31, 28) = 28.
     */
    private void pickGregorian() {
        int year = YEAR_START + yearPicker.getValue();
        int month = monthPicker.getValue();
        GregorianCalendar first = new GregorianCalendar(year, month, 1);
        int day = Math.min(dayPicker.getValue() + 1, first.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(year, month, day);
    }

    /**
     * oldMonth comes from lunarMonths, the list of the year still on screen, and is read before
     * the new year's list is built.
     */
    private void pickLunar(boolean yearChanged) {
        int year = YEAR_START + yearPicker.getValue();
        int[] oldMonth = lunarMonths.get(monthPicker.getValue());
        List<int[]> months = lunarMonthsOf(year);
        // When only the month or day wheel moved, the year is unchanged and the index is kept,
        // capped to the list's last entry.
        int index = Math.min(monthPicker.getValue(), months.size() - 1);
        // On a year change, an exact match on month number and leap flag wins at once. Otherwise
        // the last entry with the same number is used, or 0 if none matches. E.g. leap month 4
        // moved to a year without one lands on the ordinary 4th month.
        if (yearChanged) {
            index = 0;
            for (int i = 0; i < months.size(); i++) {
                if (months.get(i)[0] == oldMonth[0] && months.get(i)[1] == oldMonth[1]) {
                    index = i;
                    break;
                }
                if (months.get(i)[0] == oldMonth[0]) {
                    index = i;
                }
            }
        }
        int[] month = months.get(index);
        // Lunar months have 29 or 30 days, so day 30 picked in a 29-day month becomes 29.
        int day = Math.min(dayPicker.getValue() + 1, month[2]);
        // Uses the calendar's own time zone so the lunar date maps to the same civil day.
        android.icu.util.ChineseCalendar icu = icuCalendar(calendar.getTimeZone());
        // Clearing first removes leftover fields, such as time of day, from the ICU calendar
        // before the lunar date is set.
        icu.clear();
        icu.set(android.icu.util.Calendar.EXTENDED_YEAR, year + ICU_YEAR_OFFSET);
        icu.set(android.icu.util.Calendar.MONTH, month[0] - 1);
        icu.set(android.icu.util.ChineseCalendar.IS_LEAP_MONTH, month[1]);
        icu.set(android.icu.util.Calendar.DAY_OF_MONTH, day);
        // Going through milliseconds in the same zone yields the Gregorian year, month and day.
        // Only those three are written, so calendar keeps its time of day.
        GregorianCalendar picked = new GregorianCalendar(calendar.getTimeZone());
        picked.setTimeInMillis(icu.getTimeInMillis());
        calendar.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Wheel indices outside a list's range are clamped by setDisplayedValuesAndPickedIndex, which
     * lands them on the nearest end. Passing false only redraws the wheels and does not re-measure
     * them.
     */
    private void refresh() {
        if (calendar == null) {
            return;
        }
        List<String> years = new ArrayList<>();
        List<String> months = new ArrayList<>();
        List<String> days = new ArrayList<>();
        int yearIndex, monthIndex, dayIndex;
        if (lunarMode) {
            int lunarYear = calendar.get(LunarCalendar.LUNAR_YEAR);
            int lunarMonth = calendar.get(LunarCalendar.LUNAR_MONTH);
            int lunarDay = calendar.get(LunarCalendar.LUNAR_DAY);
            for (int y = YEAR_START; y <= YEAR_END; y++) {
                years.add(LunarTextFormat.formatYear(y));
            }
            // Stored in the field because pickLunar later reads the entry under the month wheel
            // from this list.
            lunarMonths = lunarMonthsOf(lunarYear);
            monthIndex = 0;
            for (int i = 0; i < lunarMonths.size(); i++) {
                int[] month = lunarMonths.get(i);
                months.add((month[1] == 1 ? "闰" : "") + LunarTextFormat.formatMonth(month[0]) + "月");
                // LUNAR_MONTH is negative for a leap month, so e.g. -4 matches only the entry {4,
                // 1, …} and 4 matches only {4, 0, …}.
                if (month[0] == Math.abs(lunarMonth) && (month[1] == 1) == (lunarMonth < 0)) {
                    monthIndex = i;
                }
            }
            for (int d = 1; d <= lunarMonths.get(monthIndex)[2]; d++) {
                days.add(LunarTextFormat.formatDay(d));
            }
            // Lunar years share the 1901-based index with Gregorian years, e.g. lunar year 2024
            // sits at index 123.
            yearIndex = lunarYear - YEAR_START;
            dayIndex = lunarDay - 1;
        } else {
            for (int y = YEAR_START; y <= YEAR_END; y++) {
                years.add(y + "年");
            }
            for (int m = 1; m <= 12; m++) {
                months.add(m + "月");
            }
            for (int d = 1; d <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
                days.add(d + "日");
            }
            yearIndex = calendar.get(Calendar.YEAR) - YEAR_START;
            monthIndex = calendar.get(Calendar.MONTH);
            dayIndex = calendar.get(Calendar.DAY_OF_MONTH) - 1;
        }
        yearPicker.setDisplayedValuesAndPickedIndex(years.toArray(new String[0]), yearIndex, false);
        monthPicker.setDisplayedValuesAndPickedIndex(months.toArray(new String[0]), monthIndex, false);
        dayPicker.setDisplayedValuesAndPickedIndex(days.toArray(new String[0]), dayIndex, false);
    }

    /**
     * Starts at the first day of the first ordinary month of the ICU extended year and steps one
     * month at a time until the extended year changes. Each entry records the 1-based month, the
     * leap flag from ICU and that month's length, so a leap month gets its own entry in ICU's
     * order.
     */
    private List<int[]> lunarMonthsOf(int lunarYear) {
        List<int[]> months = new ArrayList<>();
        android.icu.util.ChineseCalendar icu = icuCalendar(calendar.getTimeZone());
        icu.clear();
        icu.set(android.icu.util.Calendar.EXTENDED_YEAR, lunarYear + ICU_YEAR_OFFSET);
        icu.set(android.icu.util.Calendar.MONTH, 0);
        icu.set(android.icu.util.ChineseCalendar.IS_LEAP_MONTH, 0);
        icu.set(android.icu.util.Calendar.DAY_OF_MONTH, 1);
        while (icu.get(android.icu.util.Calendar.EXTENDED_YEAR) == lunarYear + ICU_YEAR_OFFSET) {
            months.add(new int[]{icu.get(android.icu.util.Calendar.MONTH) + 1,
                    icu.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH),
                    icu.getActualMaximum(android.icu.util.Calendar.DAY_OF_MONTH)});
            icu.add(android.icu.util.Calendar.MONTH, 1);
        }
        return months;
    }

    /**
     * Builds a new ICU calendar on each call from the java.util zone's ID, so no ICU state is
     * shared between calls.
     */
    private static android.icu.util.ChineseCalendar icuCalendar(TimeZone timeZone) {
        return new android.icu.util.ChineseCalendar(android.icu.util.TimeZone.getTimeZone(timeZone.getID()), Locale.CHINA);
    }

    /**
     * 选中的日期
     */
    public static class CalendarData {
        /**
         * The picker's own LunarCalendar, shared rather than copied.
         */
        private final LunarCalendar calendar;

        CalendarData(LunarCalendar calendar) {
            this.calendar = calendar;
        }

        /** 公历日期；get(801)、get(802)、get(803) 给出农历年、月（闰月为负）、日 */
        public Calendar getCalendar() {
            return calendar;
        }
    }

    /**
     * 公历日历，另有农历年、月（闰月为负）、日三个字段
     */
    static class LunarCalendar extends GregorianCalendar {
        /**
         * The three codes form a contiguous range checked by get(), which keeps them apart from
         * the standard Calendar field constants.
         */
        static final int LUNAR_YEAR = 801;
        static final int LUNAR_MONTH = 802;
        static final int LUNAR_DAY = 803;

        /**
         * Only the zone and the instant are taken over; other settings keep GregorianCalendar
         * defaults.
         */
        LunarCalendar(Calendar calendar) {
            super(calendar.getTimeZone());
            setTimeInMillis(calendar.getTimeInMillis());
        }

        /**
         * Lunar fields are computed fresh on each call from the current instant. The year is ICU's
         * extended year minus the offset, the month is ICU's 0-based month plus one, and a leap
         * month is negated, e.g. leap 4th month → -4.
         */
        @Override
        public int get(int field) {
            if (field < LUNAR_YEAR || field > LUNAR_DAY) {
                return super.get(field);
            }
            android.icu.util.ChineseCalendar icu = icuCalendar(getTimeZone());
            icu.setTimeInMillis(getTimeInMillis());
            if (field == LUNAR_YEAR) {
                return icu.get(android.icu.util.Calendar.EXTENDED_YEAR) - ICU_YEAR_OFFSET;
            }
            if (field == LUNAR_MONTH) {
                int month = icu.get(android.icu.util.Calendar.MONTH) + 1;
                return icu.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1 ? -month : month;
            }
            return icu.get(android.icu.util.Calendar.DAY_OF_MONTH);
        }
    }
}
