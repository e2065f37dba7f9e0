/*
 * Shows one module's statistics as two charts: a line chart of a monthly trend and a pie chart
 * that splits one month's total by category. onAttach reads the module settings and any trend
 * arrays from the fragment arguments. onCreateView then sets up both charts and starts
 * PieDataTask, which fetches last month's pie data in the background. Clicking either time label
 * opens a year-month picker. The picker reloads through loadPieData or loadLineData, whose
 * callbacks send the parsed data to updatePieChart directly, or to buildLineData through
 * trendHandler. The arguments must be set before the fragment attaches, because onAttach reads
 * them without a null check.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.XLabels;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.StatisticsBaseInfoAddCountVo;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.dialog.YearTitleDatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class HouseStaticFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	/**
	 * Filled by PieDataTask.doInBackground in the same order as labels, so counts[i] is the size
	 * of slice labels[i]. Both stay null until a non-empty response arrives.
	 */
	String[] counts;
	String[] labels;
	private TextView pieTimeView;
	private TextView trendTimeView;
	/**
	 * selectedYear is set only by the trend picker. selectedMonth is shared by both pickers and
	 * holds 1 to 12.
	 */
	private int selectedYear;
	private int selectedMonth;
	private Menu menu;
	private LineChart lineChart;
	/**
	 * Stays null until onCreateView reads the current organization.
	 */
	private String orgId = null;
	private PieChart pieChart;
	/**
	 * Set back to null when the task finishes or is cancelled.
	 */
	private PieDataTask pieTask;
	private TextView trendTitleView;
	private TextView pieTitleView;
	private String moduleName;
	private String moduleType;
	private boolean isLeader;
	/**
	 * Parallel to trendMonths: buildLineData reads nums[i] for each month index, so this array
	 * must be at least as long as trendMonths.
	 */
	private int[] trendNums;
	private String[] trendMonths;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 * loadLineData's callback posts through it, so the line chart is redrawn on that thread.
	 */
	private Handler trendHandler = new TrendHandler();
	private class TrendHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what == 0 is handled. Its obj must be a Bundle holding "trendMonth" and
			// "trendNum", as built in loadLineData.
			switch (msg.what) {
			case 0:
				Bundle data = (Bundle) msg.obj;
				String[] stringArray = data.getStringArray("trendMonth");
				int[] intArray = data.getIntArray("trendNum");
				buildLineData(stringArray, intArray);
				break;

			default:
				break;
			}
		}

	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		isLeader = args.getBoolean("isLeader");
		moduleName = args.getString("moduleName");
		// The key must be spelled exactly "moudleType" to match what callers put in the arguments.
		moduleType = args.getString("moudleType");
		trendNums = (int[]) args.getSerializable("trendNum");
		trendMonths = (String[]) args.getSerializable("trendMonth");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root view takes no layout parameters from the
		// container.
		rootView = inflater.inflate(R.layout.fragment_dispute_static_layout,
				null);
		initViews();
		// Later requests from the month pickers use the organization the first loads used.
		orgId = CommonVariable.CURRENTORGLIST.getCurrentOrg().getId();
		setHasOptionsMenu(true);
		return rootView;
	}

	/**
	 * Order matters: views are found before charts are configured, and the line chart is set up
	 * before buildLineData draws the trend arrays from the arguments.
	 */
	private void initViews() {
		// 折线图
		lineChart = (LineChart) rootView.findViewById(R.id.lineChartView);

		// 饼状图
		pieChart = (PieChart) rootView.findViewById(R.id.chart_pie_float);

		// 趋势图标题
		trendTitleView = (TextView) rootView.findViewById(R.id.tv_trend_title);
		pieTitleView = (TextView) rootView.findViewById(R.id.tv_pie_title);
		// 饼状图代号标题
		if (moduleType != null && !moduleType.equals("")) {
			if (moduleType.equals("house")) {
				trendTitleView.setText("房屋总数趋势图");
				pieTitleView.setText("房屋总数饼状图");
			} else if (moduleType.equals("longBan")) {
				trendTitleView.setText("楼栋长总数趋势图");
				pieTitleView.setText("楼栋长总数饼状图");
			} else if (moduleType.equals("newEconomicOrganizations")) {
				trendTitleView.setText("组织总数趋势图");
				pieTitleView.setText("组织总数饼状图");
			} else if (moduleType.equals("peopleNum")) {
				trendTitleView.setText(R.string.collection_trend);
				pieTitleView.setText(R.string.collection_piechart);
			}
		}

		// 时间
		trendTimeView = (TextView) rootView.findViewById(R.id.tv_trend_select_time);
		pieTimeView = (TextView) rootView.findViewById(R.id.tv_pie_select_time);

		// 饼状图
		initPieChart();
		pieTimeView.setOnClickListener(this);
		trendTimeView.setOnClickListener(this);
		// 折线图
		initLineChart();

		// 饼状图(开启异步任务)
		pieTask = new PieDataTask(getActivity());
		// Runs the first pie request off the main thread, then draws it in onPostExecute.
		pieTask.execute((Void) null);
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Subtracting one month rolls back across the year boundary, so in January the label shows
		// December of the previous year in "yyyy-MM" form.
		cal.add(Calendar.MONTH, -1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		String lastMonth = sdf.format(cal.getTime());
		trendTimeView.setText(lastMonth);
		pieTimeView.setText(lastMonth);
		// Without trend arrays in the arguments, the line chart stays empty until a month is
		// picked.
		if (trendMonths != null) {
			buildLineData(trendMonths, trendNums);
		}
	}

	/**
	 * Instance state: only the first chart this fragment configures gets the extra zoom, even if
	 * the view is created again.
	 */
	private boolean needZoom = true;

	private void initLineChart() {
		lineChart.setDrawYValues(true);
		lineChart.setDescription("");
		lineChart.setDrawVerticalGrid(false);// 竖线
		lineChart.setDrawGridBackground(false);
		lineChart.setUnit(" ");

		XLabels xLabels = lineChart.getXLabels();
		xLabels.setCenterXLabelText(false);
		xLabels.setPosition(XLabels.XLabelPosition.TOP_INSIDE);

		lineChart.getYLabels().setLabelCount(4);

		if (needZoom) {
			// Scales the x axis by 1.5 and leaves y unchanged, so only part of the months fit on
			// screen and the rest are reached by scrolling.
			lineChart.zoom(1.5f, 1f, 1f, 1f);
			needZoom = false;
		}
		lineChart.animateX(1000);
	}

	/**
	 * 构建线性图
	 */
	public LineData buildLineData(String[] monthes, int[] nums) {
		ArrayList<String> xLabels = new ArrayList<String>();
		ArrayList<Entry> entries = new ArrayList<Entry>();
		ArrayList<Integer> value = new ArrayList<Integer>();
		for (int i = 0; i < monthes.length; i++) {
			xLabels.add(monthes[i]);
			int[] n = { 10, 15, 30, 45, 67 };
			value.add(nums[i]);
			Log.e("TAG", n[0] + n[1] + "");
			entries.add(new Entry(value.get(i), i));
		}
		LineDataSet set = new LineDataSet(entries, "人口趋势");
		set.setLineWidth(3.0f);
		set.setCircleSize(5.0f);
		set.setHighLightColor(Color.rgb(244, 117, 117));
		set.setColor(ColorTemplate.VORDIPLOM_COLORS[0]);
		set.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[0]);

		// LineData pairs the x labels with the entries by index.
		LineData data = new LineData(xLabels, set);
		lineChart.setData(data);
		lineChart.invalidate();
		return data;
	}

	private void initPieChart() {
		pieChart.setHoleColorTransparent(true);

		// The hole spans 60 percent of the radius. setUsePercentValues below labels each slice by
		// its share of the total rather than its raw count.
		pieChart.setHoleRadius(60f);

		pieChart.setDescription("");

		pieChart.setDrawYValues(true);
		pieChart.setDrawCenterText(true);

		pieChart.setDrawHoleEnabled(true);

		pieChart.setRotationAngle(0);

		pieChart.setDrawXValues(true);

		pieChart.setRotationEnabled(true);
		pieChart.setUsePercentValues(true);

		pieChart.animateXY(1500, 1500);
	}

	/**
	 * Loads the pie data for the previous month when the view is first created. Dismissing its
	 * progress dialog cancels the task.
	 */
	public class PieDataTask extends AsyncTask<Void, Void, Boolean> {

		private String result;
		private Dialog progressDialog;

		public PieDataTask(Context context) {
			progressDialog = ToastUtil.createProgressDialog(context);
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Cancelling makes AsyncTask call onCancelled instead of
							// onPostExecute.
							PieDataTask.this.cancel(true);
						}
					});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			// Reads the organization again at run time rather than using the orgId field, which is
			// not set until after this task starts.
			String currentOrgId = CommonVariable.CURRENTORGLIST.getCurrentOrg().getId();
			lists.add(new BasicNameValuePair("orgId", currentOrgId));
			lists.add(new BasicNameValuePair("type", moduleName));
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.MONTH, -1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			String lastMonth = sdf.format(cal.getTime());
			lists.add(new BasicNameValuePair("yearMonth", lastMonth));

			// doPost runs synchronously on this background thread. A null or empty result leaves
			// counts and labels untouched.
			result = new HttpSender(getActivity(), HttpClientManager
					.getInstance().getHttpClient(),
					getString(R.string.action_get_pie_static_data), lists,
					null, false, false, null, 0).doPost();
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			List<StatisticsBaseInfoAddCountVo> lastStatistics = new ArrayList<StatisticsBaseInfoAddCountVo>();
			if (result != null && !result.equals("")) {
				try {
					lastStatistics = gson.fromJson(result,
							new TypeToken<List<StatisticsBaseInfoAddCountVo>>() {
							}.getType());

				} catch (Exception e) {
					e.printStackTrace();
				}
				// If parsing throws, lastStatistics stays the empty list. A JSON null makes it
				// null. Both cases give size 0, so the arrays become empty rather than null and
				// the chart is drawn with no slices.
				int size = lastStatistics == null ? 0 : lastStatistics.size();
				counts = new String[size];
				labels = new String[size];
				for (int i = 0; i < size; i++) {
					labels[i] = lastStatistics.get(i).getStatisticsType();
					// Stored as text; updatePieChart turns it back into a number with
					// Float.valueOf.
					counts[i] = String.valueOf(lastStatistics.get(i)
							.getThisMonthCount());
				}

			}
			// Always true. handleResult decides whether to draw by whether counts and labels are
			// null, not by this value.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			pieTask = null;
			// Dismissing fires the dismiss listener, which cancels again; cancel on an already
			// cancelled task has no further effect.
			progressDialog.dismiss();
		}

		protected void handleResult(Boolean success) {
			super.onPostExecute(success);
			pieTask = null;
			progressDialog.dismiss();
			// 请求失败时没有数据
			if (counts != null && labels != null) {
				updatePieChart(counts, labels);
			}
		}
	}

	/**
	 * labels must be at least as long as counts. A count that is not numeric text makes
	 * Float.valueOf throw NumberFormatException.
	 */
	private void updatePieChart(String[] counts, String[] labels) {
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<String> countTexts = new ArrayList<String>();
		ArrayList<Entry> entries = new ArrayList<Entry>();

		for (int i = 0; i < counts.length; i++) {
			countTexts.add(counts[i]);
			xVals.add(labels[i]);
		}

		for (int j = 0; j < countTexts.size(); j++) {
			entries.add(new Entry(Float.valueOf(countTexts.get(j)), j));
		}

		ArrayList<String> labelList = new ArrayList<String>();
		labelList.addAll(xVals);

		PieDataSet dataSet = new PieDataSet(entries, "");
		dataSet.setSliceSpace(3f);
		// Five color templates plus holo blue are chained into one list, so neighboring slices get
		// different colors.
		ArrayList<Integer> colors = new ArrayList<Integer>();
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

		PieData data = new PieData(labelList, dataSet);
		pieChart.setData(data);

		// Clears any highlight left from earlier data, whose indices may not match the new slices.
		pieChart.highlightValues(null);

		pieChart.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pie_select_time:
			// The picker opens on today's year, month and day.
			final Calendar c = Calendar.getInstance();
			YearTitleDatePickerDialog dialog = new YearTitleDatePickerDialog(
					getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year,
								int monthOfYear, int dayOfMonth) {
							c.set(Calendar.YEAR, year);
							// DatePicker months count from 0, so picking March gives monthOfYear 2
							// and selectedMonth 3, shown as "YYYY-03". The zero padding keeps the
							// label in the "yyyy-MM" form that is sent as yearMonth.
							c.set(Calendar.MONTH, monthOfYear + 1);
							selectedMonth = monthOfYear + 1;
							if (selectedMonth < 10) {
								pieTimeView.setText(year + "-0" + selectedMonth);
							} else {
								pieTimeView.setText(year + "-" + selectedMonth);
							}
							// loadPieData reads the month from pieTimeView, so the label must be
							// set first.
							loadPieData();
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
			// The picker is looked up after show() so its views are in place in the dialog window.
			dialog.show();
			
			// 隐藏日选择器，只保留年月
			DatePicker mDatePicker = dialog.findDatePicker((ViewGroup) dialog.getWindow().getDecorView());
			if (mDatePicker != null) {
				// The child indexes follow the DatePicker's internal view tree. If there is no
				// third child, nothing is hidden.
				ViewGroup parent = (ViewGroup) mDatePicker.getChildAt(0);
				ViewGroup mDayPicker = (ViewGroup) parent.getChildAt(0);
				View view = mDayPicker.getChildAt(2);			
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.tv_trend_select_time:
			final Calendar calendar = Calendar.getInstance();
			YearTitleDatePickerDialog datePickerDialog = new YearTitleDatePickerDialog(
					getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year,
								int monthOfYear, int dayOfMonth) {
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, monthOfYear + 1);
							selectedYear = year;
							selectedMonth = monthOfYear + 1;
							if (selectedMonth < 10) {
								trendTimeView.setText(year + "-0" + selectedMonth);
							} else {
								trendTimeView.setText(year + "-" + selectedMonth);
							}
							// loadLineData reads the month back from trendTimeView, which was just
							// updated.
							loadLineData();
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			datePickerDialog.show();
			DatePicker mDatePickers = datePickerDialog.findDatePicker((ViewGroup) datePickerDialog.getWindow().getDecorView());
			if (mDatePickers != null) {
				ViewGroup parent = (ViewGroup) mDatePickers.getChildAt(0);
				ViewGroup mDayPicker = (ViewGroup) parent.getChildAt(0);
				View view = mDayPicker.getChildAt(2);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/**
	 * Sends orgId, module type and the selected month, with a progress indicator. The callback
	 * maps each item's statisticsType to an x label and its thisMonthCount to a point. An empty
	 * result changes nothing.
	 */
	public void loadLineData() {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("orgId", orgId);
		paramMap.put("type", moduleName);
		paramMap.put("yearMonth", trendTimeView.getText().toString());
		HttpClientManager clientManager = HttpClientManager.init(getActivity());
		HttpSender httpSender = new HttpSender(getActivity(), HttpClientManager
				.getInstance().getHttpClient(),
				getActivity().getString(R.string.action_get_line_static_data),
				ParamEncoder.encode(paramMap), null, false, true,
				new EventRecorder() {
					@Override
					public void recordEvent(String result, int... code) {
						if (result != null && !result.equals("")) {
							Gson gson = new GsonBuilder().setDateFormat(
									"yyyy-MM-dd").create();
							List<StatisticsBaseInfoAddCountVo> statistics = new ArrayList<StatisticsBaseInfoAddCountVo>();
							try {
								statistics = gson
										.fromJson(
												result,
												new TypeToken<List<StatisticsBaseInfoAddCountVo>>() {
												}.getType());
								// A null parse result throws here and lands in the catch, so the
								// chart keeps its previous data.
								int size = statistics.size();
								int[] thisMonthCounts = new int[size];
								String[] statisticsMonths = new String[size];
								for (int index = 0; index < size; index++) {
									statisticsMonths[index] = statistics.get(index).getStatisticsType();
									// Concatenating with "" turns a count of any type into text.
									// Only text of a whole number parses; anything else throws and
									// is caught.
									thisMonthCounts[index] = Integer.parseInt(statistics.get(index).getThisMonthCount()+"");
								}
								Bundle trendData = new Bundle();
								trendData.putStringArray("trendMonth", statisticsMonths);
								trendData.putIntArray("trendNum", thisMonthCounts);
								// The results go through trendHandler rather than being drawn
								// here, so buildLineData runs on the handler's thread whatever
								// thread the callback uses.
								trendHandler.obtainMessage(0, trendData).sendToTarget();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}

					@Override
					public void recordError(String message, int... code) {
						// On error only a toast is shown, and both charts keep their current data.
						ToastUtil.showToast(message, false);
					}
				}, 0);

		clientManager.sendRequestWithProgress(httpSender);
	}

	/**
	 * Unlike loadLineData, there is no check for an empty result: Gson gives null for it, size
	 * becomes 0, and the pie is redrawn with no slices.
	 */
	public void loadPieData() {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("orgId", orgId);
		paramMap.put("type", moduleName);
		paramMap.put("yearMonth", pieTimeView.getText().toString());
		HttpClientManager clientManager = HttpClientManager.init(getActivity());
		HttpSender httpSender = new HttpSender(getActivity(), HttpClientManager
				.getInstance().getHttpClient(),
				getActivity().getString(R.string.action_get_pie_static_data),
				ParamEncoder.encode(paramMap), null, false, true,
				new EventRecorder() {
					@Override
					public void recordEvent(String result, int... code) {
						Gson gson = new GsonBuilder().setDateFormat(
								"yyyy-MM-dd").create();
						List<StatisticsBaseInfoAddCountVo> statistics = new ArrayList<StatisticsBaseInfoAddCountVo>();
						try {
							statistics = gson
									.fromJson(
											result,
											new TypeToken<List<StatisticsBaseInfoAddCountVo>>() {
											}.getType());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						int size = statistics == null ? 0 : statistics.size();
						String[] thisMonthCounts = new String[size];
						String[] statisticsMonths = new String[size];
						for (int index = 0; index < size; index++) {
							statisticsMonths[index] = statistics.get(index).getStatisticsType();
							thisMonthCounts[index] = String.valueOf(statistics.get(index)
									.getThisMonthCount());
						}
						// Draws straight from the callback, without going through a handler.
						updatePieChart(thisMonthCounts, statisticsMonths);
					}

					@Override
					public void recordError(String message, int... code) {
						ToastUtil.showToast(message, false);
					}
				}, 0);

		clientManager.sendRequestWithProgress(httpSender);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dispute_static, menu);
		this.menu = menu;
		// Hides the second menu item, so the menu resource must define at least two items.
		this.menu.getItem(1).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.dispute_menu_return:
			// Finishes the host activity; the superclass is still called and its result is
			// returned.
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
