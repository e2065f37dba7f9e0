/*
 * Date helpers and converters for the sign-in screen. They build the list of recent months with
 * yyyy-MM keys, map server records to SignItem rows, and make the placeholder row for today with
 * Chinese date and weekday text. Month and weekday numbers go through ChineseNumberUtils.
 */
package com.aldelin.sgcp.android.activity.daily_attendance_card;

import com.aldelin.lib.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SignUtils {
    public static String todayChineseDate() {
        Calendar calendar = Calendar.getInstance();
        // month 从0开始，所以加1
        return "" + (calendar.get(Calendar.MONTH) + 1) + "月"
                + calendar.get(Calendar.DAY_OF_MONTH) + "日";
    }

    public static String todayWeekDayChinese() {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting 1 makes Monday 1 (星期一),
        // and Sunday's 0 is turned into 7.
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        weekday = weekday == 0 ? 7 : weekday;
        return "星期" + ChineseNumberUtils.toChinese(String.valueOf(weekday));
    }

    // 从开始到现在month个月份，
    public static List<MonthBean> buildMonths(int month, boolean useChinese, boolean reverse) {
        List<MonthBean> months = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // 当前年份和月份
        int year = calendar.get(Calendar.YEAR);
        int curMonth = calendar.get(Calendar.MONTH) + 1;

        // Runs i from curMonth - month + 1 up to curMonth. Values below 1 belong to the previous
        // year and are shifted by 12. With curMonth 3 and month 12, i starts at -8, which gives
        // month 4 of last year. Only one shift is applied, so month must be at most 12.
        for (int i = curMonth - month + 1; i < curMonth + 1; i++) {
            MonthBean monthBean = new MonthBean();
            String numMonth = String.valueOf((i) < 1 ? i + 12 : i);
            if (useChinese) {
                monthBean.setMonthChinese(ChineseNumberUtils.toChinese(numMonth) + "月");
            } else {
                monthBean.setMonthNum(numMonth + "月");
            }
            // 设置日期
            monthBean.setDate((i < 1 ? (year - 1) : year) + "-" + (numMonth.length() < 2 ? ("0" + numMonth) : numMonth));
            months.add(monthBean);
        }
        if (reverse) {
            Collections.reverse(months);
        }

        return months;
    }

    /**
     * Returns an empty list for null or empty input. When curMonth and first are both true and the
     * first record's first clock time is today, only item 0 is marked as today.
     */
    public static List<SignItem> toSignItems(List<MobileUserSign> signs, boolean curMonth, boolean first) {
        List<SignItem> items = new ArrayList<>();
        if ((signs != null) && (signs.size() > 0)) {
            SignItem item;
            for (MobileUserSign sign : signs) {
                item = new SignItem();
                item.setDate(sign.getDayseq());
                item.setWeekDay(sign.getWeekDay());
                item.setWorkStartTime(sign.getWorkStart());
                item.setWorkEndTime(sign.getWorkEnd());
                item.setClockInTime(sign.getFirstTimeString());
                item.setClockOutTime(sign.getLastTimeString());
                item.setClockInLocation(sign.getFirstAddress());
                item.setClockOutLocation(sign.getLastAddress());
                item.setWorkHoursCount(sign.getWorkHours());
                items.add(item);
            }

            // 当前月
            if (curMonth && first && isToday(signs.get(0).getFirstTime())) {
                items.get(0).setCurrentDay(true);
            }
        }
        return items;
    }

    // 构造未签到的当天item
    public static SignItem todaySignItem() {
        SignItem item = new SignItem();
        item.setCurrentDay(true);
        // 设置当前日期，"12月22日"，"星期一"等
        item.setDate(todayChineseDate());
        item.setWeekDay(todayWeekDayChinese());
        return item;
    }

    private static boolean isToday(Date date) {
        if (date != null) {
            // Both dates go through the same DateUtils.formatDate, so equal strings mean the same
            // day. A null date is never today.
            String day = DateUtils.formatDate(date);
            String today = DateUtils.formatDate(new Date());
            return (day.equals(today));
        } else {
            return false;
        }
    }

    // 判断month是否是当前月
    public static boolean isCurrentMonth(String month) {
        // Accepts the yyyy-MM key from buildMonths. The year is not compared, but the twelve
        // months from buildMonths have no repeated month number, so only the current one matches.
        Date date = DateUtils.parseDate(month + "-01",
                "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        int curMonth = calendar.get(Calendar.MONTH);
        calendar.setTime(date);
        int parsedMonth = calendar.get(Calendar.MONTH);
        return (parsedMonth == curMonth);
    }
}
