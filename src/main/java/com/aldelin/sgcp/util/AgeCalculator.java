/*
 * Turns a yyyy-MM-dd birth date into an age label by comparing its year, month and day with
 * today's calendar. Every working value sits in static fields that each getAge call overwrites.
 * getAge parses the input once to reject bad dates, then initBirthDate parses it again to fill the
 * birth fields before the comparison runs.
 */
package com.aldelin.sgcp.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AgeCalculator {
	private static String birthDate;
	private static int age = 0;//年
	private static String ageText = null;
	private static int birthYear;
	private static int birthMonth;
	private static int birthDay;

	/**
	 * 从一个日期字符串算出一个年龄
	 * 
	 * @param date
	 * @return
	 */
	public static String getAge(String date) {
		birthDate = date;
		// 无法解析的日期不沿用上一次的出生年月日
		if (parseDate(birthDate, "yyyy-MM-dd") == null) {
			return "";
		}
		initBirthDate(birthDate, "yyyy-MM-dd");
		Calendar now = Calendar.getInstance();
		int nowYear = now.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH) + 1;
		int nowDay = now.get(Calendar.DAY_OF_MONTH);

		int yearMinus = nowYear - birthYear;
		int monthMinus = nowMonth - birthMonth;
		int dayMinus = nowDay - birthDay;

		age = yearMinus;// 先大致赋值
		// A birth year equal to or later than the current year yields "0周岁啦！", which has a
		// different suffix from the "岁" used in the other branch.
		if (yearMinus <= 0) {
			// 出生年份不早于当前年份,按0岁处理
			age = 0;
			ageText = String.valueOf(age) + "周岁啦！";
		} else {
			// Example: a year difference of 30, a birth date of month 5 day 20 and today's date of
			// month 5 day 10 give monthMinus 0 and dayMinus -10, so age drops to 29 and the text
			// is "29岁".
			if (monthMinus < 0) { // 当前月小于生日的月,【选的那个月份还没到】
				age--;// age =age-1
			} else if (monthMinus == 0) {// 月相等
				if (dayMinus < 0) {// 当前的月的日子 小于 生日的月的日子
					// 【当月，自己生日没到】
					age--;// age =age-1
				}
			}
			ageText = String.valueOf(age) + "岁";
		}
		return ageText;
	}

	/**
	 * 按给定格式解析日期字符串，失败时返回null
	 */
	private static Date parseDate(String dateString, String datePattern) {
		Date date = null;
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range value such as month 13
			// rolls into the next year instead of failing.
			DateFormat df = new SimpleDateFormat(datePattern);
			date = df.parse(dateString);
		} catch (Exception e) {
			return null;
		}
		return date;
	}

	/**
	 * 用于每次算年龄时 初始化生日用的
	 * 
	 * @param birthDate
	 */
	private static void initBirthDate(String birthDate, String datePattern) {

		try {
			Calendar cal = Calendar.getInstance();
			Date birth = parseDate(birthDate, datePattern);
			cal.setTime(birth);
			// When parsing yields null, the birth fields keep their previous values; getAge avoids
			// that case by checking first.
			if (birth != null) {
				birthYear = cal.get(Calendar.YEAR);
				birthMonth = cal.get(Calendar.MONTH) + 1;
				birthDay = cal.get(Calendar.DAY_OF_MONTH);
			}

		} catch (Exception e) {
			Log.d("Date转换错误", "Exception：" + e);
		}
	}
}
