/*
 * Shows a pie chart of item percentages with a detail text for the chosen slice, above a row of
 * previous, current and next month labels for stepping month by month. The constructor inflates
 * the layout, configures the chart from the items array and total, adds the layout as the only
 * child, and then seeds the months from today. Month clicks shift selectedYear, selectedMonth,
 * prevMonth and nextMonth together, refresh the labels and report the new year and month to a
 * DateChangedListener. onMeasure and onLayout give that single child the whole area.
 */
package com.aldelin.sgcp.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelin.sgcp.R;

import java.util.Calendar;

/**
 * 图形代码统计视图
 */
public class StatisticsView extends ViewGroup implements View.OnClickListener {

	private PieChartView pieChart;
	private TextView itemInfoView;
	private float[] items;
	private Context context;
	private int total;
	/**
	 * Slice colors in Color.parseColor form, handed to the chart unchanged.
	 */
	private String[] itemColors = new String[] { "#6A5ACD", "#20B2AA", "#FFFF00", "#00BFFF" };
	private float rotateSpeed = 7.0f;
	private View contentView;
	/**
	 * The 1-based month and year on display; onClick keeps prevMonth and nextMonth in step,
	 * wrapping between 12 and 1.
	 */
	private int selectedYear;
	private int selectedMonth;

	private int nextMonth;
	private TextView lastView;

	private TextView currentMonthView;

	private TextView nextMonthView;
	private DateChangedListener dateChangedListener;
	/**
	 * Today's year and month, fixed at construction and used as the limits for stepping back and
	 * forward.
	 */
	private int todayMonth;
	private int todayYear;
	private int prevMonth;

	/**
	 * Builds the whole view at once; items are the slice sizes for the chart, and total turns a
	 * slice percentage into a count in the detail text.
	 */
	public StatisticsView(Context context, float[] items, int total) {
		super(context);
		this.context = context;
		this.items = items;
		this.total = total;
		initViews();
	}

	/**
	 * initPieChart needs the inflated contentView, and initDate runs last because updateTexts
	 * writes to the month labels looked up here.
	 */
	private void initViews() {
		contentView = LayoutInflater.from(context).inflate(R.layout.statistics_layout, null);
		lastView = (TextView) contentView.findViewById(R.id.last);
		currentMonthView = (TextView) contentView.findViewById(R.id.curr);
		nextMonthView = (TextView) contentView.findViewById(R.id.next);

		lastView.setOnClickListener(this);
		currentMonthView.setOnClickListener(this);
		nextMonthView.setOnClickListener(this);

		initPieChart();
		addView(contentView);
		initDate();
	}

	/**
	 * This constructor skips initViews, so no child is added and the chart and month fields stay
	 * unset.
	 */
	public StatisticsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initPieChart() {
		itemInfoView = (TextView) contentView.findViewById(R.id.text_item_info);
		pieChart = (PieChartView) contentView.findViewById(R.id.parbar_view);
		pieChart.setAnimEnabled(true);
		pieChart.setItemsSizes(items);
		pieChart.setItemsColors(itemColors);
		pieChart.setRotateSpeed(rotateSpeed);
		pieChart.setTotal(total);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The radius is the screen width divided by 2.3; a 1080 px wide screen gives 469 px.
		pieChart.setRaduis((int) (dm.widthPixels / 2.3));
		pieChart.setOnItemSelectedListener(new PieItemSelectedListener() {

			@Override
			public void onItemSelected(PieChartView pieChartView, int id, String color,
					float itemValue, float start, boolean isOther, float rotateTime) {
				Log.e("Main", "onClicked item : " + id);
				itemInfoView
						.setTextColor(Color.parseColor(StatisticsView.this.pieChart.getShowItemColor()));
				// The isOther branch prints the raw slice fields line by line instead of the
				// percentage and count.
				if (isOther) {
					itemInfoView.setText("多余的部分" + id + "\r\n" + "item size: " + itemValue + "\r\n"
							+ "item color: " + color + "\r\n" + "item rate: " + start + "\r\n"
							+ "rotateTime : " + rotateTime);
				} else {
					// Shows the slice percentage and its count, total * itemValue / 100 truncated;
					// total 250 at 12.5 gives 31, followed by 条 inside the formatted resource
					// string.
					itemInfoView.setText(TextUtils.concat("所占比例 " + itemValue + "%\n",
							Html.fromHtml(String.format(context.getText(
									R.string.person_statistics_number).toString(),
									(int) (total * itemValue / 100)
											+ "条"))));

				}
				itemInfoView.setVisibility(View.VISIBLE);
				Animation showInfoAnimation = new AlphaAnimation(0.1f, 1.0f);
				// The fade-in lasts three times the rotation time; a rotateTime of 200 gives 600
				// ms.
				showInfoAnimation.setDuration((int) (rotateTime * 3));
				itemInfoView.startAnimation(showInfoAnimation);
			}
		});
		// Slice 0 is selected after the listener is in place.
		pieChart.selectItem(0, true, true);

	}

	private void initDate() {
		Calendar calendar = Calendar.getInstance();
		todayYear = selectedYear = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so the +1 stores 1 to 12, the form used by the labels and
		// the listener.
		todayMonth = selectedMonth = calendar.get(Calendar.MONTH) + 1;
		// 前后月份跨年时回绕
		prevMonth = selectedMonth == 1 ? 12 : selectedMonth - 1;
		nextMonth = selectedMonth == 12 ? 1 : selectedMonth + 1;

		updateTexts();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The single child gets the same bounds this view received from its parent.
		View childView = getChildAt(0);
		childView.layout(l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(width, height);

		// Fixed sizes and MATCH_PARENT get an EXACTLY spec and WRAP_CONTENT an AT_MOST spec
		// bounded by this view; a size of 0 leaves the spec at 0, meaning size 0 with UNSPECIFIED
		// mode.
		for (int count = 0; count < getChildCount(); count++) {
			View child = getChildAt(count);
			LayoutParams params = child.getLayoutParams();
			int childWidthSpec = 0;
			int childHeightSpec = 0;
			if (params.width > 0) {
				childWidthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
			} else if (params.width == LayoutParams.MATCH_PARENT) {
				childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			} else if (params.width == LayoutParams.WRAP_CONTENT) {
				childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			}

			if (params.height > 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
			} else if (params.height == LayoutParams.MATCH_PARENT) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			} else if (params.height == LayoutParams.WRAP_CONTENT) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
			}

			child.measure(childWidthSpec, childHeightSpec);
		}
	}

	public float[] getItems() {
		return items;
	}

	/**
	 * Stores the array only; the chart keeps the items it was given in initPieChart.
	 */
	public void setItems(float[] items) {
		this.items = items;
	}

	public int getTotal() {
		return total;
	}

	/**
	 * The detail text reads total on each selection, so a new value appears there, while the chart
	 * keeps the total from initPieChart.
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.last:
			// Stepping back stops about twelve months before today: with today in month 5, the
			// last allowed step lands on month 5 of the previous year, after which prevMonth 4 is
			// below 5 and the toast is shown.
			if (todayYear > selectedYear && prevMonth < todayMonth) {
				Toast.makeText(context, "只能查询一年内的数据哦!", Toast.LENGTH_SHORT).show();
				return;
			}
			// Each branch moves all three months back by one: prevMonth 1 wraps to 12, prevMonth
			// 12 means January crosses into December of the previous year, and prevMonth 11 means
			// nextMonth wraps from 1 to 12.
			if (prevMonth == 1) {
				prevMonth = 12;
				selectedMonth--;
				nextMonth--;
			} else if (prevMonth == 12) {
				prevMonth--;
				selectedMonth = 12;
				nextMonth--;
				selectedYear--;
			} else if (prevMonth == 11) {
				prevMonth--;
				selectedMonth--;
				nextMonth = 12;
			} else {
				prevMonth--;
				selectedMonth--;
				nextMonth--;
			}
			updateTexts();
			if (dateChangedListener != null) {
				// The listener receives the next-month label view with the new year and 1-based
				// month.
				dateChangedListener.onDateChanged(nextMonthView, selectedYear, selectedMonth);
			}
			break;
		case R.id.curr:
			// Tapping the current month label does nothing.
			break;
		case R.id.next:
			// Forward steps are refused once the selection reaches today's year and month, so this
			// button does not reach later months.
			if (todayYear == selectedYear && selectedMonth >= todayMonth) {
				Toast.makeText(context, "这个月还没到哦!", Toast.LENGTH_SHORT).show();
				return;
			}
			// Mirrors the back branches: nextMonth 12 wraps to 1, nextMonth 1 means December rolls
			// into January of the next year, and nextMonth 2 means prevMonth wraps from 12 to 1.
			if (nextMonth == 12) {
				prevMonth++;
				selectedMonth++;
				nextMonth = 1;
			} else if (nextMonth == 1) {
				prevMonth++;
				selectedMonth = 1;
				nextMonth++;
				selectedYear++;
			} else if (nextMonth == 2) {
				prevMonth = 1;
				selectedMonth++;
				nextMonth++;
			} else {
				prevMonth++;
				selectedMonth++;
				nextMonth++;
			}
			updateTexts();
			if (dateChangedListener != null) {
				dateChangedListener.onDateChanged(nextMonthView, selectedYear, selectedMonth);
			}
			break;
		}
	}

	private void updateTexts() {
		// Each number is followed by 月 or 年; prevMonth 4 shows "4月".
		lastView.setText(prevMonth + "月");
		currentMonthView.setText(selectedYear + "年" + selectedMonth + "月");
		nextMonthView.setText(nextMonth + "月");
	}

	public DateChangedListener getDateChangedListener() {
		return dateChangedListener;
	}

	/**
	 * The listener is called after each successful month step; null turns reporting off.
	 */
	public void setDateChangedListener(DateChangedListener dateChangedListener) {
		this.dateChangedListener = dateChangedListener;
	}

}
