package com.aldelin.sgcp.android.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Steps the statistics tests share: logging in, picking a month, and reading lists and charts. */
public final class StatisticsScreens {

	private StatisticsScreens() {
	}

	/** Picks a month in the dialog the label opens. */
	public static void pickMonth(AppDriver app, String labelId, int year, int month) {
		app.step("click " + labelId);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month - 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.step("wait 1000");
	}

	/** The line chart's points as label=value. */
	public static String line(AppDriver app) {
		LineChart chart = (LineChart) app.find("lineChartView");
		List<String> points = new ArrayList<>();
		for (int i = 0; i < chart.getData().getXVals().size(); i++) {
			points.add(chart.getData().getXVals().get(i) + "="
					+ (int) chart.getData().getDataSet().getYVals().get(i).getVal());
		}
		return String.join(" ", points);
	}

	/** The pie chart's slices as label=value. */
	public static String pie(AppDriver app) {
		PieChart chart = (PieChart) app.find("chart_pie_float");
		List<String> slices = new ArrayList<>();
		for (int i = 0; i < chart.getData().getXVals().size(); i++) {
			slices.add(chart.getData().getXVals().get(i) + "="
					+ (int) chart.getData().getDataSet().getYVals().get(i).getVal());
		}
		return String.join(" ", slices);
	}

	/** The texts of the given cells of each row the list shows, a row's cells joined by spaces. */
	public static String rows(AppDriver app, String listId, int... cellIds) {
		ListView list = ((PullToRefreshListView) app.find(listId)).getRefreshableView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			List<String> cells = new ArrayList<>();
			for (int cellId : cellIds) {
				if (row.findViewById(cellId) != null) {
					cells.add(((TextView) row.findViewById(cellId)).getText().toString());
				}
			}
			if (!cells.isEmpty()) {
				rows.add(String.join(" ", cells));
			}
		}
		return String.join("; ", rows);
	}
}
