/*
 * Opens a date picker dialog, checks the picked day against optional restriction flags and bounds,
 * and writes it as "yyyy-MM-dd" into a bound view. Configuration goes through chained calls such
 * as bindView, setDate, disallowFuture, setMinDate and setMaxDate before show. The shared calendar
 * holds both the dialog's starting date and the last picked date. clearOnDismiss links the
 * date-set callback to the dismiss callback, so closing the dialog without a pick empties the
 * view. A subclass can override onDateSelected to react to each result.
 */
package com.aldelin.sgcp.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerHelper {

	/**
	 * Seeds the dialog in show, is moved by setDate, and is overwritten by each pick, so a
	 * reopened dialog starts on the last chosen day.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Context context = null;
	private String datePattern = "yyyy-MM-dd";
	private String timePattern = "HH:mm";
	private View targetView = null;// 目标显示组件（TextView/InputView）
	private boolean disallowFuture = false;
	private boolean disallowPast = false;
	/**
	 * True while the dialog is open and no date has been picked; read by the dismiss listener.
	 */
	private boolean clearOnDismiss = true;
	private boolean onlyPast = false;
	private boolean onlyFuture = false;
	private boolean onlyToday = false;
	/**
	 * Captured once at construction, so every restriction check compares against that moment
	 * rather than the time of the pick.
	 */
	private Date now = new Date(System.currentTimeMillis());
	private Date maxBound = null;
	private Date minBound = null;
	/**
	 * Parses "yyyy-MM-dd-HH:mm" strings for setMaxDate and setMinDate.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern + "-" + timePattern);

	/**
	 * These two limit the DatePicker's own selectable range in show, unlike maxBound and minBound,
	 * which are checked only after a pick.
	 */
	private Date maxDate;

	private Date minDate;

	public DatePickerHelper(Context context) {
		this.context = context;
	}

	public final DatePickerHelper bindView(View targetView) {
		this.targetView = targetView;
		return this;
	}

	public final void show() {
		// Reset on each show so that a pick in an earlier dialog cannot stop this dialog's
		// dismissal from clearing the view.
		clearOnDismiss = true;
		DatePickerDialog dialog = new DatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// Marks that a date was chosen, so the dismiss listener that fires
						// afterwards leaves the view's text as set below.
						clearOnDismiss = false;
						// Only year, month and day change; the time of day already in calendar
						// stays and takes part in the comparisons with now.
						calendar.set(year, monthOfYear, dayOfMonth);
						SimpleDateFormat ndf = new SimpleDateFormat(datePattern);
						String dataStr = ndf.format(calendar.getTime());
						// At most one restriction flag applies, tested in this order; a rejected
						// day turns dataStr into "" and a toast explains why. With disallowPast
						// set and now at noon today, a pick of yesterday satisfies now.after and
						// is cleared.
						if (disallowPast) {
							if (now.after(calendar.getTime())) {
								dataStr = "";
								ToastUtil.showToast(R.string.day_before_error, false);
							}
						} else if (disallowFuture) {
							if (now.before(calendar.getTime())) {
								dataStr = "";
								ToastUtil.showToast(R.string.day_after_error, false);
							}
						} else if (onlyPast) {
							if (!now.after(calendar.getTime())) {
								dataStr = "";
								ToastUtil.showToast(R.string.before_today, false);
							}
						} else if (onlyFuture) {
							if (!now.before(calendar.getTime())) {
								dataStr = "";
								ToastUtil.showToast(R.string.after_today, false);
							}
						} else if (onlyToday) {
							if (!now.equals(calendar.getTime())) {
								dataStr = "";
								ToastUtil.showToast(R.string.only_today, false);
							}
						}
						// Bounds are checked apart from the flags, and minBound only when maxBound
						// is null; a pick earlier than maxBound, or later than minBound, is
						// emptied, and the toast shows the bound in yyyy-MM-dd form.
						if (maxBound != null) {
							if (maxBound.after(calendar.getTime())) {
								dataStr = "";
								ToastUtil.showToast(context.getResources().getString(R.string.date_error)
										+ ndf.format(maxBound)
										+ context.getResources().getString(R.string.before_error),
										false);
							}
						} else if (minBound != null) {
							if (minBound.before(calendar.getTime())) {
								dataStr = "";
								ToastUtil.showToast(context.getResources().getString(R.string.date_error)
										+ ndf.format(minBound)
										+ context.getResources().getString(R.string.after_error),
										false);
							}
						}
						// The hook runs before the view is written, and both receive "" when the
						// pick was rejected.
						onDateSelected(dataStr, targetView);
						setViewText(targetView, dataStr);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		// Runs on every dismissal, including the one after a pick; clearOnDismiss decides whether
		// the view is emptied.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (clearOnDismiss) {
					clearView(targetView);
				}
			}
		});
		if (maxDate != null) {
			dialog.getDatePicker().setMaxDate(maxDate.getTime());
		}
		if (minDate != null) {
			dialog.getDatePicker().setMinDate(minDate.getTime());
		}

		dialog.show();
	}

	/**
	 * The picker opens on this "yyyy-MM-dd" date; an unparsable one leaves the date it had.
	 */
	public DatePickerHelper setDate(String date) {
		try {
			calendar.setTime(new SimpleDateFormat(datePattern).parse(date));
		} catch (ParseException e) {
			ErrorLogger.log(e);
		}
		return this;
	}

	/**
	 * Also clears disallowPast, because onDateSet tests disallowPast first and would otherwise
	 * shadow this flag.
	 */
	public final DatePickerHelper disallowFuture() {
		disallowFuture = true;
		disallowPast = false;
		return this;
	}

	/**
	 * Accepts "yyyy-MM-dd-HH:mm" or plain "yyyy-MM-dd"; null, empty or unparsable input leaves the
	 * previous limit in place.
	 */
	public DatePickerHelper setMaxDate(String date) {
		if (date == null || date.equals("")) {
			return this;
		}
		try {
			maxDate = dateFormat.parse(date);
			// Widens the limit by 100000 ms, that is 100 seconds past the parsed instant.
			maxDate.setTime(maxDate.getTime() + 100000);
		} catch (ParseException e) {
			try {
				// A plain yyyy-MM-dd string lacks the time part, so "-00:00" is appended and it
				// parses as midnight of that day.
				date += "-00:00";
				maxDate = dateFormat.parse(date);
				maxDate.setTime(maxDate.getTime() + 100000);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		return this;
	}

	/**
	 * Same parsing as setMaxDate, but with no added slack.
	 */
	public DatePickerHelper setMinDate(String date) {
		if (date == null || date.equals("")) {
			return this;
		}
		try {
			minDate = dateFormat.parse(date);
		} catch (ParseException e) {
			try {
				date += "-00:00";
				minDate = dateFormat.parse(date);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		return this;
	}

	/**
	 * Views other than TextView and InputView are left as they are; unlike setViewText there is no
	 * reflective fallback.
	 */
	public void clearView(View view) {
		if (view instanceof TextView) {
			((TextView) view).setText("");
		} else if (view instanceof InputView) {
			((InputView) view).setText("");
		}
	}

	private void setViewText(View view, String dataStr) {
		if (view == null) {
			return;
		}
		if (view instanceof TextView) {
			((TextView) view).setText(dataStr);
		} else if (view instanceof InputView) {
			((InputView) view).setText(dataStr);
		} else {
			// Other views are updated through a setText(String) declared on their own class, found
			// by reflection; getDeclaredMethod does not see inherited methods, and any failure is
			// logged while the view keeps its text.
			try {
				Class<? extends View> fieldClass = view.getClass();
				Method setEatText = fieldClass.getDeclaredMethod("setText", String.class);
				setEatText.invoke(view, dataStr);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

		}
	}

	/**
	 * Empty by default; override to receive each result, which is "" when a pick was rejected.
	 */
	public void onDateSelected(String dataStr, View targetView) {
	}

}
