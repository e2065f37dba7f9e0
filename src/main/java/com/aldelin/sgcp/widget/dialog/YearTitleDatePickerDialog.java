/*
 * A DatePickerDialog that retitles itself with the chosen year followed by 年 each time the date
 * changes. It also has a helper that searches a view tree for the first DatePicker.
 */
package com.aldelin.sgcp.widget.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

/**
 * 显示DatePickerDialog顶部年份
 */
public class YearTitleDatePickerDialog extends DatePickerDialog
{

	public YearTitleDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
	{
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day)
	{
		// The superclass handling runs first, and then the title is replaced. The title is set
		// only here, when the date changes.
		super.onDateChanged(view, year, month, day);
		setTitle(year + "年");
	}

	/**
	 * 根据继承层级查找DatePicker
	 */
	public DatePicker findDatePicker(ViewGroup group)
	{
		if (group != null)
		{
			// Searches depth-first in child order: a nested group is searched completely before
			// the next sibling. Null comes back when nothing matches.
			for (int i = 0, j = group.getChildCount(); i < j; i++)
			{
				View child = group.getChildAt(i);
				if (child instanceof DatePicker)
				{
					return (DatePicker) child;
				}
				else if (child instanceof ViewGroup)
				{
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}
}
