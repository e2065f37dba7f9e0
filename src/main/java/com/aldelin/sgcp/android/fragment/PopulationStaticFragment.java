/*
 * Displays population statistics as a pie chart of five categories and a line chart over five
 * months, both filled from fixed sample arrays through the MPAndroidChart API. onCreateView
 * inflates the layout, and initViews styles both charts and supplies their data. The options menu
 * and a back-key listener bound in onResume both leave the screen by popping the fragment back
 * stack.
 */
package com.aldelin.sgcp.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.XLabels;
import com.aldelin.sgcp.R;

import java.util.ArrayList;

public class PopulationStaticFragment extends Fragment {
	private PieChart pieChart;
	private LineChart lineChart;
	private View rootView;
	private boolean needZoom = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu is not invoked for this fragment.
		setHasOptionsMenu(true);
		rootView = inflater.inflate(
				R.layout.fragment_population_static_layout, null);
		initViews();
		return rootView;
	}

	private void initViews() {
		lineChart = (LineChart) rootView.findViewById(R.id.lineChartView);
		pieChart = (PieChart) rootView.findViewById(R.id.chart_pie_float);
		setupPieChart();
		setupLineChart();
		// Pie data is set after the pie styling. The line chart gets its data inside
		// setupLineChart.
		setupPieData();

	}

	// 创建menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_issue_edit, menu);
		// Hides the second item of the inflated menu, leaving the others visible.
		MenuItem save = menu.getItem(1);
		save.setVisible(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.issue_menu_return) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding on every resume returns focus to the root view so it keeps receiving the back
		// key.
		bindBackKey();
	}

	private void setupLineChart() {
		lineChart.setDrawYValues(true);
		lineChart.setDescription("");
		lineChart.setDrawVerticalGrid(false);
		lineChart.setDrawGridBackground(false);
		lineChart.setUnit(" 人");

		// important x label
		XLabels xLabels = lineChart.getXLabels();
		xLabels.setCenterXLabelText(true);
		xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);

		// with y label 4
		lineChart.getYLabels().setLabelCount(4);

		if (needZoom) {
			// Zooms to 2x horizontally and 1x vertically only on the first call for this instance,
			// so later calls do not compound the zoom.
			lineChart.zoom(2, 1, 1, 1);
			needZoom = false;
		}

		// 1000ms
		lineChart.setData(createLineData());
		// Draws the line in from left to right over 1000 ms.
		lineChart.animateX(1000);
	}

	public LineData createLineData() {
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> yVals = new ArrayList<Entry>();
		ArrayList<Integer> dataLists = new ArrayList<Integer>();

		// Produces x labels "0月" through "4月", each paired with data[z]. The array is rebuilt on
		// every pass but always holds the same five values.
		for (int z = 0; z < 5; z++) {
			xVals.add(z + "月");
			int[] data = { 10, 15, 30, 45, 67 };
			dataLists.add(data[z]);
			// Logs 25, because data[0] + data[1] is integer addition done before concatenating
			// with "".
			Log.e("TAG", data[0] + data[1] + "");
		}
		for (int i = 0; i < dataLists.size(); i++) {
			// Entry takes the value first and the x index second; for example, index 2 gives
			// Entry(30, 2).
			yVals.add(new Entry(dataLists.get(i), i));
		}
		LineDataSet set1 = new LineDataSet(yVals, "人口趋势");

		// 设置折线宽度和圆点的大小
		set1.setLineWidth(3f);
		set1.setCircleSize(5f);

		// 设置点击的高亮线颜色
		set1.setHighLightColor(Color.rgb(244, 117, 117));
		set1.setColor(ColorTemplate.VORDIPLOM_COLORS[0]);
		set1.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[0]);

		return new LineData(xVals, set1);
	}

	private void setupPieChart() {
		pieChart.setHoleColorTransparent(true);
		pieChart.setHoleRadius(60f);
		pieChart.setDescription("");

		pieChart.setDrawYValues(true);
		pieChart.setDrawCenterText(true);

		pieChart.setDrawHoleEnabled(true);
		pieChart.setRotationAngle(0);

		pieChart.setDrawXValues(true);
		// enable rotation of the chart by touch
		pieChart.setRotationEnabled(true);
		pieChart.setUsePercentValues(true);

		pieChart.animateXY(1500, 1500);
	}

	private void setupPieData() {
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<String> yVals = new ArrayList<String>();
		ArrayList<Entry> entries = new ArrayList<Entry>();
		// 添加饼图数据源
		String[] values = { "20", "10", "30", "50", "60" };// 示例
		String popTypeName[] = { "常住", "流动", "境外", "特殊", "三无" };
		for (int z = 0; z < 5; z++) {
			yVals.add(values[z]);
			xVals.add(popTypeName[z]);
		}
		for (int i = 0; i < yVals.size(); i++) {
			// Each string is parsed to a float. For example, "30" at index 2 becomes Entry(30f,
			// 2), the 境外 slice.
			entries.add(new Entry(Float.valueOf(yVals.get(i)), i));
		}
		// PieData receives this separate copy of the label list.
		ArrayList<String> xVals_temp = new ArrayList<String>();
		xVals_temp.addAll(xVals);

		PieDataSet dataSet = new PieDataSet(entries, "");
		dataSet.setSliceSpace(3f);

		ArrayList<Integer> colors = new ArrayList<Integer>();
		// Colors from several templates are joined into one list, so the five slices use only the
		// first five colors.
		for (int c : ColorTemplate.VORDIPLOM_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.JOYFUL_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.COLORFUL_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.LIBERTY_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.PASTEL_COLORS)
			colors.add(c);

		colors.add(ColorTemplate.getHoloBlue());
		dataSet.setColors(colors);

		PieData data = new PieData(xVals_temp, dataSet);

		pieChart.setData(data);

		// undo all highlights
		pieChart.highlightValues(null);
		pieChart.invalidate();
	}

	/**
	 * 动态为最底层的view绑定返回键监听
	 */
	private void bindBackKey() {
		// The view must be focusable and focused, or the key listener below gets no events.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only on key release, so one back press pops once. Other keys return false
				// and keep their default handling.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					getActivity().getSupportFragmentManager().popBackStack();
					return true;
				}
				return false;
			}
		});
	}
}
