/*
 * Holds one month entry with its label, date text and month number as strings, plus a selected
 * flag.
 */
package com.aldelin.sgcp.android.activity.daily_attendance_card;

public class MonthBean {
 
	private String monthChinese;
	private String date;
	private String monthNum;
	private boolean isSelected;
 
	public String getMonthChinese() {
		return monthChinese;
	}
	/**
	 * The parameter is named month, but it sets monthChinese.
	 */
	public void setMonthChinese(String month) {
		this.monthChinese = month;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getMonthNum() {
		return monthNum;
	}
	public void setMonthNum(String monthNum) {
		this.monthNum = monthNum;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
