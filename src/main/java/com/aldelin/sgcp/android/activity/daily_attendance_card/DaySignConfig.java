package com.aldelin.sgcp.android.activity.daily_attendance_card;

/**
 * A day's sign configuration: when work starts and when it ends.
 */
public class DaySignConfig {

    private String workStart;
    private String workEnd2;

    public String getWorkStart() {
        return workStart;
    }

    public String getWorkEnd2() {
        return workEnd2;
    }
}
