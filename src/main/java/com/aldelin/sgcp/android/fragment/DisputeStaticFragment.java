/*
 * Shows dispute statistics for the current organization as a monthly trend line chart and a pie
 * chart of one month's breakdown. The trend starts from parallel month and count arrays passed in
 * the fragment arguments. The pie is fetched in the background by PieLoadTask for the current
 * month as soon as the fragment is created. Picking a month in either header's year-month picker
 * reloads that chart through HttpClientManager, using the organization in
 * CommonVariable.CURRENTORGLIST. A copy of that organization selection is taken on attach and put
 * back on resume if the global one has changed meanwhile.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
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
import com.aldelin.sgcp.android.activity.DisputeTypeStaticActivity;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.issue.DisputeStatistic;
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

public class DisputeStaticFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private ImageView iconButton;
	private TextView issueTitle;
	private TextView staticButton, backButton;
	private IssueEditFragment issueEditFragment;
	private OrganizationList orgList;
	private Menu menu;
	private TextView trendTitle;
	private TextView pieTitle;
	private LineChart trendChart;
	private PieChart pieChart;
	private TextView pieTimeText;
	/**
	 * Written only by the date picker callbacks; selectedYear is set only by the trend picker.
	 */
	private int selectedYear, selectedMonth;
	/**
	 * Gives the year, a dash and a two-digit month; both header labels start with this text, and
	 * the loaders send the label text as the request's dateStr.
	 */
	private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	/**
	 * Set from the user's organization on attach and from the selected organization each time the
	 * drawer closes.
	 */
	private String orgId = null;
	/**
	 * Parallel to trendMonths: the count at index i belongs to the month at index i.
	 */
	private int[] trendNums;
	private String[] trendMonths;
	/**
	 * Cleared to null once the task finishes or is cancelled.
	 */
	private PieLoadTask loadTask;
	/**
	 * Filled on the background thread by PieLoadTask and drawn on the UI thread in handleResult,
	 * together with pieLabels.
	 */
	private String[] pieValues;
	private String[] pieLabels;
	private TextView trendTimeText;
	/**
	 * Lets initTrendChart apply its zoom only once per fragment instance, although initViews runs
	 * again whenever the view is recreated.
	 */
	private boolean firstLoad = true;

	public DisputeStaticFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		// Builds a separate OrganizationList from the global one's child list and current
		// organization, so onResume can later tell whether the global current organization was
		// changed elsewhere.
		appCompatActivity = (GridActivity) activity;
		orgList = new OrganizationList();
		orgList.setChildOrgList(CommonVariable.CURRENTORGLIST.getChildOrgList());
		orgList.setCurrentOrg(CommonVariable.CURRENTORGLIST.getCurrentOrg());
		// The arguments must be set, or the next lines throw NullPointerException. Missing keys
		// only leave the trend arrays null, which initViews tolerates.
		Bundle bundle = getArguments();
		trendNums = (int[]) bundle.getSerializable("trendNum");
		trendMonths = (String[]) bundle.getSerializable("trendMonth");
		// Needs CommonVariable.currentUser and its organization to be non-null at attach time.
		orgId = CommonVariable.currentUser.getOrganization().getId();
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the pie load before any view exists; the task's result is applied later on the UI
		// thread in handleResult.
		loadTask = new PieLoadTask(getActivity());
		loadTask.execute((Void) null);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dispute_static_layout,
				null);
		initViews();
		return rootView;
	}

	private void initViews() {
		trendChart = (LineChart) rootView.findViewById(R.id.lineChartView);
		pieChart = (PieChart) rootView.findViewById(R.id.chart_pie_float);
		trendTitle = (TextView) rootView.findViewById(R.id.tv_trend_title);
		pieTitle = (TextView) rootView.findViewById(R.id.tv_pie_title);
		trendTitle.setText(R.string.dispute_trend);
		pieTitle.setText(R.string.dispute_pie);
		trendTimeText = (TextView) rootView.findViewById(R.id.tv_trend_select_time);
		pieTimeText = (TextView) rootView.findViewById(R.id.tv_pie_select_time);
		// Both labels start at the current month, which is the same month PieLoadTask asks for, so
		// the first pie matches its label.
		trendTimeText.setText(monthFormat.format(new Date()));
		pieTimeText.setText(monthFormat.format(new Date()));
		// The charts are configured before any data is set on them; setTrendData below relies on
		// trendChart already being found.
		initPieChart();
		pieTimeText.setOnClickListener(this);
		trendTimeText.setOnClickListener(this);
		initTrendChart();
		
		// Only trendMonths is checked; trendNums must then be non-null and at least as long, or
		// setTrendData throws.
		if (trendMonths != null) {
			setTrendData(trendMonths, trendNums);
		}
		View actionbarView = inflateActionBarView(R.layout.activity_issue_static_layout);
		issueTitle = ((TextView) actionbarView.findViewById(R.id.issuestatic_title));
		issueTitle.setVisibility(View.VISIBLE);
		issueTitle.setText(getString(R.string.dispute_static));
		staticButton = ((TextView) actionbarView.findViewById(R.id.issuestatic_static));
		backButton = ((TextView) actionbarView.findViewById(R.id.issuestatic_back));

		staticButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);

		// The three header controls each get their own IssueStaticClickListener; the class has no
		// fields, so the separate instances behave the same.
		iconButton = ((ImageButton) actionbarView.findViewById(R.id.issuestatic_icon));
		iconButton.setImageResource(R.drawable.org_normal);
		iconButton.setOnClickListener(new IssueStaticClickListener());
		iconButton.setVisibility(View.VISIBLE);

		staticButton.setOnClickListener(new IssueStaticClickListener());
		backButton.setOnClickListener(new IssueStaticClickListener());

	}

	@Override
	public void onResume() {
		super.onResume();
		// If the global current organization changed while this fragment was away, the global list
		// is reset to this fragment's copy and the activity's organization views are cleared. From
		// then on both references point to one object.
		if(!TextUtils.equals(orgList.getCurrentOrg().getId(), CommonVariable.CURRENTORGLIST.getCurrentOrg().getId())){
			CommonVariable.CURRENTORGLIST = orgList;
			((GridActivity)getActivity()).clearOrgViews();
		}
		((GridActivity) getActivity())
				.setDrawerToggle(new ActionBarDrawerToggle(getActivity(),
						((GridActivity) getActivity()).getDrawerLayout(),
						R.drawable.org_normal, R.string.pass, R.string.cancel) {
					// Left empty on purpose; only onDrawerClosed reacts.
					public void onDrawerOpened(View view) {
					}

					// Reads the fragment's own orgList copy; the toggle installed by the header
					// icon reads the global list instead.
					public void onDrawerClosed(View view) {
						int orgLevel = orgList.getCurrentOrg().getOrgLevel()
								.getInternalId();
						orgId = orgList.getCurrentOrg().getId();
						// Only an organization whose level internal id is 0 leads to the issue
						// editor. Any other level just updates orgId and stays on this screen.
						if (orgLevel == 0) {
							issueEditFragment = new IssueEditFragment();
							FragmentManager fManager = getActivity()
									.getSupportFragmentManager();
							FragmentTransaction fTransaction = fManager
									.beginTransaction();
							fTransaction.replace(R.id.content_frame,
									issueEditFragment);

							Bundle bundle = new Bundle();
							bundle.putSerializable("action", Action.Add);
							issueEditFragment.setArguments(bundle);
							// Being on the back stack lets Back return from the editor to these
							// charts.
							fTransaction.addToBackStack(null);
							fTransaction.commit();
						}
					}
				});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dispute_static, menu);
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Same two actions as the back and statistics header buttons in IssueStaticClickListener.
		case R.id.dispute_menu_return:
			getActivity().finish();
			break;
		case R.id.dispute_menu_static:
			Intent intent = new Intent();
			intent.setClass(getActivity(), DisputeTypeStaticActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		// The result of the superclass call is returned for every item, including the two handled
		// above.
		return super.onOptionsItemSelected(item);
	}

	private void initTrendChart() {
		trendChart.setDrawYValues(true);
		trendChart.setDescription("");
		trendChart.setDrawVerticalGrid(false);
		trendChart.setDrawGridBackground(false);
		trendChart.setUnit(" 件");
		XLabels xLables = trendChart.getXLabels();
		xLables.setCenterXLabelText(false);
		xLables.setPosition(XLabels.XLabelPosition.BOTTOM);
		trendChart.getYLabels().setLabelCount(4);
		if (firstLoad) {
			// Doubles the horizontal scale and leaves the vertical scale as it is, so only part of
			// the months is visible at first and the chart can be scrolled sideways.
			trendChart.zoom(2f, 1f, 1f, 1f);
			firstLoad = false;
		}
		// Unlike the zoom, the animation replays every time the view is built.
		trendChart.animateX(1000);
	}

	/**
	 * xLabels gives the x labels and counts the counts at the same index. counts must be at least
	 * as long as xLabels; any extra entries are ignored. The returned LineData is the one now on
	 * the chart.
	 */
	public LineData setTrendData(String[] xLabels, int[] counts) {
		// Each label becomes an x value, and each count becomes an entry whose x index is its
		// array position. For example, labels {"01","02"} with counts {3,5} give the entries (3,
		// index 0) and (5, index 1).
		ArrayList<String> xValues = new ArrayList<String>();
		ArrayList<Entry> yValues = new ArrayList<Entry>();
		ArrayList<Integer> countList = new ArrayList<Integer>();
		for (int i = 0; i < xLabels.length; i++)// x轴时间
		{
			xValues.add(xLabels[i]);
			countList.add(counts[i]);
			yValues.add(new Entry(countList.get(i), i));
		}
		LineDataSet lineData = new LineDataSet(yValues, "人口趋势");
		lineData.setLineWidth(3f);
		lineData.setCircleSize(5f);
		lineData.setHighLightColor(Color.rgb(244, 117, 117));
		lineData.setColor(ColorTemplate.VORDIPLOM_COLORS[0]);
		lineData.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[0]);
		LineData data = new LineData(xValues, lineData);
		// Replaces any earlier data set, so each reload redraws the whole line rather than adding
		// to it.
		trendChart.setData(data);
		trendChart.invalidate();
		return data;

	}

	private void initPieChart() {
		pieChart.setHoleColorTransparent(true);
		pieChart.setHoleRadius(60);
		pieChart.setDescription("");
		pieChart.setDrawYValues(true);
		pieChart.setDrawCenterText(true);
		pieChart.setDrawHoleEnabled(true);
		pieChart.setRotationAngle(0);
		pieChart.setDrawXValues(true);
		pieChart.setRotationEnabled(true);
		// Slices show their share of the total rather than the raw number. For example, values 1
		// and 3 are shown as 25% and 75%.
		pieChart.setUsePercentValues(true);// 设置value是否用显示百分数
		pieChart.animateXY(1500, 1500);// 设置动画
	}

	/**
	 * values must hold numeric strings, or Float.valueOf throws NumberFormatException. labels
	 * supplies a label per value, in the same order.
	 */
	private void setPieData(String[] values, String[] labels) {
		// The values are copied into lists in array order, so labels must have at least as many
		// entries as values; entry i and label i name the same slice.
		List<String> theValue = new ArrayList<String>();
		List<String> theLabel = new ArrayList<String>();
		ArrayList<Entry> theNum = new ArrayList<Entry>();
		for (int i = 0; i < values.length; i++) {
			theValue.add(values[i]);
			theLabel.add(labels[i]);
		}
		for (int i = 0; i < theValue.size(); i++) {
			theNum.add(new Entry(Float.valueOf(theValue.get(i)), i));
		}
		ArrayList<String> theLabels = new ArrayList<String>();
		theLabels.addAll(theLabel);
		PieDataSet pieSet = new PieDataSet(theNum, "");
		pieSet.setSliceSpace(3f);
		// 设置饼状图颜色
		ArrayList<Integer> colors = new ArrayList<Integer>();
		// Several library palettes are joined into one list, and slices take their colors from it
		// in order.
		for (int i : ColorTemplate.VORDIPLOM_COLORS)
			colors.add(i);
		for (int i : ColorTemplate.JOYFUL_COLORS)
			colors.add(i);
		for (int i : ColorTemplate.COLORFUL_COLORS)
			colors.add(i);
		for (int i : ColorTemplate.LIBERTY_COLORS)
			colors.add(i);
		for (int i : ColorTemplate.PASTEL_COLORS)
			colors.add(i);
		colors.add(ColorTemplate.getHoloBlue());

		pieSet.setColors(colors);

		PieData pieData = new PieData(theLabels, pieSet); // initialize Piedata
		pieChart.setData(pieData);
		// Clears any slice left highlighted from the previous data.
		pieChart.highlightValues(null);
		pieChart.invalidate();
	}

	private class IssueStaticClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			FragmentManager fragmentManager = appCompatActivity
					.getSupportFragmentManager();
			fragmentManager.beginTransaction();
			switch (v.getId()) {
			case R.id.issuestatic_icon:
				// The organization icon toggles the left drawer. On each click it also installs a
				// fresh drawer toggle, replacing the one set in onResume.
				if (((GridActivity) getActivity()).drawerLayout
						.isDrawerOpen(Gravity.START)) {
					((GridActivity) getActivity()).drawerLayout
							.closeDrawer(Gravity.START);
				} else {
					((GridActivity) getActivity()).drawerLayout
							.openDrawer(Gravity.START);
				}
				ToastUtil.showToast("moodlog_icon", true);
				((GridActivity) getActivity())
						.setDrawerToggle(new ActionBarDrawerToggle(
								getActivity(), (
										(GridActivity) getActivity()).getDrawerLayout(),
										R.drawable.org_normal,
								R.string.pass, R.string.cancel) {
														
							@Override
							public void onDrawerClosed(View drawerView) {
								// Reads the global current organization, which the drawer's
								// organization views are expected to have updated by the time it
								// closes.
								int orgLevel = CommonVariable.CURRENTORGLIST
										.getCurrentOrg().getOrgLevel()
										.getInternalId();
								orgId = CommonVariable.CURRENTORGLIST
										.getCurrentOrg().getId();
								// Same rule as in onResume: only an organization with level
								// internal id 0 opens the issue editor in Add mode, with the
								// editor added to the back stack.
								if (orgLevel == 0) {
									issueEditFragment = new IssueEditFragment();
									FragmentManager fManager = getActivity()
											.getSupportFragmentManager();
									FragmentTransaction fTransaction = fManager
											.beginTransaction();
									fTransaction.replace(R.id.content_frame,
											issueEditFragment);
									Bundle bundle = new Bundle();
									bundle.putSerializable("action",
											Action.Add);
									issueEditFragment.setArguments(bundle);
									fTransaction.addToBackStack(null);
									fTransaction.commit();
								}
							}
							
							@Override
							public void onDrawerOpened(View view) {
							}
						});
				break;
			case R.id.issuestatic_back:
				getActivity().finish();
				break;
			case R.id.issuestatic_static:
				Intent intent = new Intent();
				intent.setClass(getActivity(), DisputeTypeStaticActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pie_select_time:
			// The dialog opens on today's year, month and day.
			final Calendar ca = Calendar.getInstance();
			YearTitleDatePickerDialog dialog = new YearTitleDatePickerDialog(
					getActivity(), new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// The picker's monthOfYear is zero-based, so the label uses
							// monthOfYear + 1. For example, March arrives as 2 and is shown as
							// year-03; December arrives as 11 and is shown as year-12.
							ca.set(Calendar.YEAR, year);
							ca.set(Calendar.MONTH, monthOfYear + 1);
							selectedMonth = monthOfYear + 1;
							if (selectedMonth < 10) {
								pieTimeText.setText(year + "-" + "0"
										+ selectedMonth);
							} else {
								pieTimeText.setText(year + "-"
										+ selectedMonth);
							}
						 // loadPieData reads pieTimeText, so the label must be updated before this
						 // call for the request to use the picked month.
						 loadPieData();
						}
					}, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca
							.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			// The dialog's view tree exists only after show(), which is why the search runs after
			// it.
			DatePicker view = dialog.findDatePicker((ViewGroup) dialog
					.getWindow().getDecorView());
			if (view != null) {
				// Goes two layout levels into the DatePicker to reach the row of spinner columns.
				ViewGroup group = (ViewGroup) view.getChildAt(0);
				group = (ViewGroup) group.getChildAt(0);
				// hide every picker column after the month column
				boolean flag = false;
				for (int i = 0; i < group.getChildCount(); i++) {
					View child = group.getChildAt(i);
					String name = child.getClass().getName();
					if (!flag) {
						if (child instanceof NumberPicker) {
							int maxValue = ((NumberPicker) child)
									.getMaxValue();
							// The month spinner is the NumberPicker whose maximum is 11, for
							// months 0 to 11. Every column after it is hidden, leaving year and
							// month; columns placed before it stay visible.
							if (maxValue == 11) {
								flag = true;
							}
						}
					} else {
						child.setVisibility(View.GONE);
					}
				}
			}
			break;
		case R.id.tv_trend_select_time:
			final Calendar calendarTrend = Calendar.getInstance();
			YearTitleDatePickerDialog trendDatePicker = new YearTitleDatePickerDialog(
					getActivity(), new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// The trend picker follows the same steps as the pie picker, and also
							// records the chosen year in selectedYear.
							calendarTrend.set(Calendar.YEAR, year);
							calendarTrend.set(Calendar.MONTH, monthOfYear + 1);
							selectedYear = year;
							selectedMonth = monthOfYear + 1;
							if (selectedMonth < 10) {
								trendTimeText.setText(year + "-" + "0"
										+ selectedMonth);
							} else {
								trendTimeText.setText(year + "-"
										+ selectedMonth);
							}
							// loadTrendData reads trendTimeText, so the label is set first.
							loadTrendData();
						}
					}, calendarTrend.get(Calendar.YEAR),
					calendarTrend.get(Calendar.MONTH),
					calendarTrend.get(Calendar.DAY_OF_MONTH));
			trendDatePicker.show();
			DatePicker datePicker = trendDatePicker.findDatePicker((ViewGroup) trendDatePicker
					.getWindow().getDecorView());
			if (datePicker != null) {
				ViewGroup group = (ViewGroup) datePicker.getChildAt(0);
				group = (ViewGroup) group.getChildAt(0);
				boolean flag = false;
				for (int i = 0; i < group.getChildCount(); i++) {
					View child = group.getChildAt(i);
					String name = child.getClass().getName();
					if (!flag) {
						if (child instanceof NumberPicker) {
							int maxValue = ((NumberPicker) child)
									.getMaxValue();
							if (maxValue == 11) {
								flag = true;
							}
						}
					} else {
						child.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	public void loadTrendData() {
		Map<String, String> paramMap = new HashMap<String, String>();
		// Uses the global current organization, not the orgId field, together with the month
		// label's text.
		paramMap.put("orgId",
				CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
		paramMap.put("dateStr", trendTimeText.getText().toString());
		HttpClientManager
				.init(getActivity())
				.sendRequestWithProgress(
						new HttpSender(getActivity(), HttpClientManager
								.getInstance().getHttpClient(), getActivity()
								.getString(R.string.action_get_dispute_static_trend),
								ParamEncoder.encode(paramMap), null,
								false, true,
								new EventRecorder() {

									@Override
									public void recordEvent(String event,
											int... what) {
										try {
											Gson gson = new GsonBuilder()
													.setDateFormat(
															"yyyy-MM-dd")
													.create();
											List<DisputeStatistic> disputeStatisticTrends = new ArrayList<DisputeStatistic>();

											// An empty body makes Gson return null, and the size()
											// call then throws. That exception and any parse error
											// are caught below, and the chart keeps its previous
											// data.
											disputeStatisticTrends = gson
													.fromJson(
															event,
															new TypeToken<List<DisputeStatistic>>() {
															}.getType());
											int length = disputeStatisticTrends
													.size();
											int[] trendNum = new int[length];
											String[] trendMonth = new String[length];
											for (int i = 0; i < length; i++) {
												trendMonth[i] = disputeStatisticTrends
														.get(i).getMonth();
												// Each count is turned into text and parsed as an
												// int, so it works for any numeric type whose text
												// is a whole number. Text such as "2.0" throws
												// NumberFormatException and is caught below.
												trendNum[i] = Integer
														.parseInt(disputeStatisticTrends
																.get(i)
																.getNum()
																+ "");
											}
											setTrendData(trendMonth, trendNum);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									@Override
									public void recordError(String event,
											int... what) {
										// Server or network errors only show the error text in a
										// toast; the chart is left unchanged.
										ToastUtil.showToast(event, false);
									}
								}, 0));
	}

	public void loadPieData() {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("orgId",
				CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
		paramMap.put("dateStr", pieTimeText.getText().toString());
		HttpClientManager
				.init(getActivity())
				.sendRequestWithProgress(
						new HttpSender(getActivity(), HttpClientManager
								.getInstance().getHttpClient(), getActivity()
								.getString(R.string.action_get_dispute_static_pie),
								ParamEncoder.encode(paramMap), null,
								false, true,
								new EventRecorder() {

									@Override
									public void recordEvent(String event,
											int... what) {
										Gson gson = new GsonBuilder()
												.setDateFormat("yyyy-MM-dd")
												.create();
										List<DisputeStatistic> disputeStatisticPies = new ArrayList<DisputeStatistic>();
										// A parse failure leaves the empty list assigned above,
										// which the following check treats like an empty response.
										try {

											disputeStatisticPies = gson
													.fromJson(
															event,
															new TypeToken<List<DisputeStatistic>>() {
															}
																	.getType());
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (disputeStatisticPies == null || disputeStatisticPies.isEmpty()) {
											return;
										}
										// Only the first record is used. Its four fields, in this
										// order, must match the order of the names in
										// R.array.dispute_pie_name, which become the slice labels.
										String[] value = new String[] {
												String.valueOf(disputeStatisticPies.get(0).getAssisthandle()),
												String.valueOf(disputeStatisticPies.get(0).getCompleted()),
												String.valueOf(disputeStatisticPies.get(0).getScore()),
												String.valueOf(disputeStatisticPies.get(0).getSupervise()) };
										String[] label = getResources().getStringArray(
												R.array.dispute_pie_name);
										setPieData(value, label);
									}

									@Override
									public void recordError(String event,
											int... what) {
										ToastUtil.showToast(event, false);
									}
								}, 0));
	}

	/**
	 * Loads the first pie in the background with a blocking POST. Its loading dialog is tied to
	 * the task: dismissing the dialog cancels the task. When handleResult or onCancelled dismisses
	 * the dialog, that cancel call finds the task already done and changes nothing.
	 */
	public class PieLoadTask extends
			AsyncTask<Void, Boolean, Boolean> {
		private String responseBody;
		private Dialog progressDialog;

		public PieLoadTask(Context context) {
			progressDialog = ToastUtil.createLoadingDialog(context);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					PieLoadTask.this.cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<BasicNameValuePair> paramMap = new ArrayList<BasicNameValuePair>();
			paramMap.add(new BasicNameValuePair("orgId", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()));
			// Builds the same year-month text that initViews puts into pieTimeText, so the first
			// request and the label agree.
			paramMap.add(new BasicNameValuePair("dateStr", new SimpleDateFormat("yyyy-MM").format(new Date())));
					// Passes no EventRecorder and no progress display; this path reads the
					// response directly from doPost instead.
					HttpSender sender = new HttpSender(getActivity(), HttpClientManager
								.getInstance().getHttpClient(), getString(R.string.action_get_dispute_static_pie),
								paramMap, null,
								false, false, null, 0);
					responseBody = sender.doPost();
				Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd")
				.create();
				List<DisputeStatistic> disputeStatisticPies = new ArrayList<DisputeStatistic>();
				try {
					disputeStatisticPies = gson.fromJson(
							responseBody,
							new TypeToken<List<DisputeStatistic>>() {
							}
								.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null or empty list returns false before pieValues is set, so handleResult
				// leaves the pie empty.
				if (disputeStatisticPies == null || disputeStatisticPies.isEmpty()) {
					return false;
				}
				pieValues = new String[] {
						String.valueOf(disputeStatisticPies.get(0).getAssisthandle()),
						String.valueOf(disputeStatisticPies.get(0).getCompleted()),
						String.valueOf(disputeStatisticPies.get(0).getScore()),
						String.valueOf(disputeStatisticPies.get(0).getSupervise()) };
				pieLabels = getResources().getStringArray(R.array.dispute_pie_name);
				// The returned flag does not decide whether the chart is drawn. handleResult draws
				// whenever pieValues was set, even if the sender reports a failure.
				return !sender.isFailed();
		}

		@Override
		protected void onPostExecute(Boolean fecthed) {
			// Runs on the UI thread once the background work has finished without being cancelled.
			handleResult(fecthed);
		}

		protected void handleResult(Boolean fecthed) {
			// Calls the base AsyncTask method, which does nothing.
			super.onPostExecute(fecthed);
			loadTask = null;
			progressDialog.dismiss();
			if (pieValues != null) {
				setPieData(pieValues, pieLabels);
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled load clears the task and closes the dialog but draws nothing, even if
			// pieValues was already filled.
			super.onCancelled();
			loadTask = null;
			progressDialog.dismiss();
		}
	}

}
