/*
 * Shows the current user's daily sign-in records for one of the last 12 months, with the month's
 * sign-in days and hours in a list header and clock-in/clock-out buttons on today's row. initViews
 * builds the adapter, header, empty views and month tabs (which fill months). loadCurrentMonth
 * then requests the list and totals for the last month, so it must run after months is filled. Tab
 * clicks call refreshMonth, and load-more calls loadNextPage. Every response is applied only if
 * its month still matches months.get(selectedMonthIndex), so late replies for a tab the user has
 * left are dropped.
 */
package com.aldelin.sgcp.android.activity.daily_attendance_card;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.lib.recycler.adapter.BaseMultiTypeAdapter;
import com.aldelin.lib.util.DateUtils;
import com.aldelin.lib.util.JsonUtils;
import com.aldelin.lib.util.ResourceUtils;
import com.aldelin.lib.util.ScreenUtils;
import com.aldelin.lib.util.params.ParamMap;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.android.framework.BaseActivity;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.User;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.AbstractEventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.location.LocationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.lucode.hackware.magicindicator.FragmentContainerHelper;
import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.json.JSONObject;

/**
 * Receives child-button clicks and load-more events from SignListAdapter and back presses from the
 * action bar.
 */
public class SignActivity extends BaseActivity implements BaseMultiTypeAdapter.OnChildClickListener, BaseMultiTypeAdapter.OnLoadMoreListener, MoodlogActionBar.BackListener {

    private static final String TAG = "SignActivity";

    private RecyclerView recyclerView;
    private View headerView;
    private SignListAdapter signAdapter;

    private SharedPreferences locationPrefs;

    /**
     * Starts empty and is replaced in initMonthIndicator. Oldest month first, so the last entry is
     * the current month.
     */
    private List<MonthBean> months = new ArrayList<>();
    private FragmentContainerHelper indicatorHelper = new FragmentContainerHelper();
    /**
     * Index into months of the tab being shown; every response handler compares its request month
     * against this entry.
     */
    private int selectedMonthIndex;

    private View loadingView;
    private View noDataView;

    /**
     * Page number of the last list page requested. requestSignList resets it to 1, loadNextPage
     * increments it, and a failed next-page request decrements it so a retry asks for the same
     * page.
     */
    private int pageNo = 1;

    private TextView tvSignDaysCount;
    private TextView tvWorkHoursCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        new MoodlogActionBar.Builder(this)
                .setTitle(getString(R.string.sign))
                .withBackButton()
                .setBackListener(this)
                .build();

        // initViews must come first, because initMonthIndicator inside it fills months, and
        // loadCurrentMonth reads the last element.
        initViews();
        loadCurrentMonth();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_sign_list);
        recyclerView.setLayoutManager( new LinearLayoutManager(this));
        // Starts with no data; setNewData fills it once the first list response arrives.
        signAdapter = new SignListAdapter(null);

        LayoutInflater inflater = LayoutInflater.from(this);
        headerView = inflater.inflate(R.layout.layout_sign_list_header, null);
        tvSignDaysCount = (TextView) headerView.findViewById(R.id.tv_sign_days_count);
        tvWorkHoursCount = (TextView) headerView.findViewById(R.id.tv_work_hours_count);
        signAdapter.addHeaderView(headerView);
        signAdapter.setHeaderAndEmpty(true);
        recyclerView.setAdapter(signAdapter);

        loadingView = inflater.inflate(R.layout.layout_loading_view, null);
        noDataView = inflater.inflate(R.layout.layout_load_no_data, null);
        TextView tvNoData = (TextView) noDataView.findViewById(R.id.tv_no_data);
        tvNoData.setText(R.string.no_sign_data);
        // The loading view stands in for the list until requestSignList answers.
        signAdapter.setEmptyView(loadingView);

        // 监听
        signAdapter.setOnChildClickListener(this);
        signAdapter.setOnLoadMoreListener(this);

        // 调整列表高度
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustListHeight();
                // 取消观察，不再次回调。
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        initMonthIndicator();
    }

    /**
     * Makes the empty/loading view fill the space below the header. For example, on a 1920 px
     * screen with the header top at 300 and height 400, the empty view gets 1920 - 700 = 1220 px.
     */
    private void adjustListHeight() {
        View emptyView = signAdapter.getEmptyView();
        // 头部在屏幕中的位置
        int[] location = new int[2];
        headerView.getLocationOnScreen(location);
        int listHeight = ScreenUtils.getScreenHeight(this) - (location[1] + headerView.getHeight());

        ViewGroup.LayoutParams params = emptyView.getLayoutParams();
        params.height = listHeight;
        emptyView.setLayoutParams(params);
    }

    private void loadCurrentMonth() {
        // locationPrefs is only assigned here, and punchCard reads it.
        locationPrefs = getSharedPreferences("location_info",
                Context.MODE_PRIVATE);

        // 日期
        String date = months.get(months.size() - 1).getDate();
        requestSignList(date);
        requestSignCount(date);
    }

    private void initMonthIndicator() {
        // Twelve months ending with the current one, labelled in Chinese, in ascending order.
        months = SignUtils.buildMonths(12, true, false);

        MagicIndicator magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return months.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView commonPagerTitleView = new ColorTransitionPagerTitleView(context);
                commonPagerTitleView.setNormalColor(ResourceUtils.getColor(context,R.color.half_white));
                commonPagerTitleView.setSelectedColor(Color.WHITE);
                commonPagerTitleView.setText(months.get(index).getMonthChinese());
                commonPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the tab that is already selected sends no request.
                        if (selectedMonthIndex != index) {
                            indicatorHelper.handlePageSelected(index);
                            // selectedMonthIndex is updated before refreshMonth, so the new
                            // requests' responses pass the month check.
                            selectedMonthIndex = index;
                            // 刷新数据
                            refreshMonth(months.get(index).getDate());
                        }
                    }
                });
                return commonPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        indicatorHelper.attachMagicIndicator(magicIndicator);

        // 选择最后一个
        selectedMonthIndex = months.size() - 1;
        // Starts on the current month, which loadCurrentMonth loads.
        indicatorHelper.handlePageSelected(selectedMonthIndex, false);
    }

    /**
     * Clears the list, shows the loading view and zeroes both totals before requesting, so the
     * previous month's data is not shown while waiting.
     */
    private void refreshMonth(String date) {
        signAdapter.setNewData((List) null);
        signAdapter.setEmptyView(loadingView);
        tvSignDaysCount.setText("0");
        tvWorkHoursCount.setText("0");

        requestSignList(date);
        requestSignCount(date);
    }

    /**
     * 请求签到数据
     *
     * @param date 月份，格式 yyyy-MM
     */
    private void requestSignList(final String date) {
        // This first request sends no page parameter; loadNextPage continues from page 2.
        pageNo = 1;
        // 填充请求参数
        ParamMap params = new ParamMap();
        params.putTracked("statisticsParamVo.userId", CommonVariable.currentUser.getId());
        // The month goes to the server without dashes, so yyyy-MM becomes yyyyMM.
        params.putTracked("statisticsParamVo.month", date.replace("-", ""));

        HttpSender sender = new HttpSender(this, HttpClientManager.getInstance().getHttpClient(), getString(R.string.action_sign_list), ParamEncoder.encode(params), null, false, true, new AbstractEventRecorder() {
            @Override
            public void onSuccess(String event, int... what) {
                // 当前选中的tab就是requestDate对应tab，才进行数据的加载并显示。
                if (months.get(selectedMonthIndex).getDate().equals(date)) {
                    // 当前月，特殊处理
                    boolean curMonth = SignUtils.isCurrentMonth(date);

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Timestamps in the response are parsed with this pattern; a mismatch makes
                    // fromJson throw.
                    Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                    GridPage<MobileUserSign> page = null;
                    try {
                        page = gson.fromJson(event,
                                new TypeToken<GridPage<MobileUserSign>>() {
                                }.getType());
                    } catch (Exception e) {
                        // A parse failure leaves page null, which falls into the no-data branch
                        // below.
                        e.printStackTrace();
                    }

                    if (page != null && page.getRows().size() > 0) {
                        List<SignItem> items = SignUtils.toSignItems(page.getRows(), curMonth, true);
                        signAdapter.setNewData(items);
                        // 如果起始页，就小于等于一页，不显示更多。
                        if (page.getRows().size() < 20) {
                            signAdapter.setEnableLoadMore(false);
                        }
                        // 当前月，判断第一个数据是否为当天
                        SignItem firstItem = items.get(0);
                        // Only the current month gets a row for today. If the first returned row
                        // is not marked as today, an empty today row is put on top so the clock-in
                        // button is available.
                        if (curMonth && (!firstItem.isCurrentDay())) {
                            // 需要把当天放到第一个位置
                            items.add(0, SignUtils.todaySignItem());
                            signAdapter.notifyDataSetChanged();
                            // 请求当天的配置数据，显示打卡时间。
                            requestDayConfig();
                        }
                    } else {
                        // The current month always shows today's row, even with no records, so the
                        // user can still clock in.
                        if (curMonth) {
                            // 当前月，且无数据，显示当天，无签到的。
                            List<SignItem> items = new ArrayList<>();
                            items.add(SignUtils.todaySignItem());
                            signAdapter.setNewData(items);
                            // 请求当天的配置数据，显示打卡时间。
                            requestDayConfig();
                        } else {
                            signAdapter.setNewData((List) null);
                            // Any other month with no rows shows the no-data view instead of an
                            // empty list.
                            signAdapter.setEmptyView(noDataView);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String event, int... what) {
                // The toast is shown even for a stale request, but the list is only cleared if the
                // failed month is still selected.
                ToastUtil.show("请求失败,请稍后重试", false);
                if (months.get(selectedMonthIndex).getDate().equals(date)) {
                    signAdapter.setNewData((List) null);
                    signAdapter.setEmptyView(noDataView);
                }
            }
        }, 0);

        HttpClientManager.init(this).sendRequestWithProgress(sender);
    }

    /**
     * 请求签到数据统计
     *
     * @param date 月份，格式 yyyy-MM
     */
    private void requestSignCount(final String date) {
        // 填充请求参数
        ParamMap params = new ParamMap();
        params.putTracked("statisticsParamVo.userId", CommonVariable.currentUser.getId());
        params.putTracked("statisticsParamVo.month", date.replace("-", ""));

        HttpSender sender = new HttpSender(this, HttpClientManager.getInstance().getHttpClient(), getString(R.string.action_sign_count), ParamEncoder.encode(params), null, false, true, new AbstractEventRecorder() {
            @Override
            public void onSuccess(String event, int... what) {
                // 当前选中的tab就是requestDate对应tab，才进行数据的加载并显示。
                if (months.get(selectedMonthIndex).getDate().equals(date) && (!TextUtils.isEmpty(event))) {
                    try {
                        JSONObject jObj = new JSONObject(event);
                        // The response must carry "days" and "hours". A missing key throws a
                        // JSONException, which is caught and leaves the labels unchanged.
                        String signCount = jObj.getString("days");
                        String workTimeCount = jObj.getString("hours");
                        tvSignDaysCount.setText(signCount);
                        tvWorkHoursCount.setText(workTimeCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String event, int... what) {
                ToastUtil.show("请求失败,请稍后重试", false);
                if (months.get(selectedMonthIndex).getDate().equals(date)) {
                    // A failed count for the shown month resets both totals to zero.
                    tvSignDaysCount.setText("0");
                    tvWorkHoursCount.setText("0");
                }
            }
        }, 0);

        HttpClientManager.init(this).sendRequestWithProgress(sender);
    }

    /**
     * 获取当天的打卡时间 进行配置
     */
    private void requestDayConfig() {
        ParamMap params = new ParamMap();
        User user = CommonVariable.currentUser;
        String day = DateUtils.formatDateDefault(new Date());
        params.putTracked("statisticsParamVo.userId", user.getId());
        // Today's date is sent with its dashes removed, like the month parameter.
        params.putTracked("statisticsParamVo.day", day.replace("-", ""));

        HttpSender httpSender = new HttpSender(this, HttpClientManager
                .getInstance().getHttpClient(),
                getString(R.string.action_sign_day_config)
                , ParamEncoder.encode(params), null, false, true, new AbstractEventRecorder() {
            @Override
            public void onSuccess(String event, int... what) {
                if (!TextUtils.isEmpty(event)) {
                    DaySignConfig config = JsonUtils.fromJson(event,
                            DaySignConfig.class);
                    // 当前项为当天
                    if (config != null && signAdapter != null && signAdapter.getData().size() > 0
                            && SignUtils.isCurrentMonth(months.get(selectedMonthIndex).getDate())) {
                        SignItem item = signAdapter.getItem(0);
                        if (item != null) {
                            item.setWorkStartTime(config.getWorkStart());
                            // The end time is taken from getWorkEnd2, not getWorkEnd.
                            item.setWorkEndTime(config.getWorkEnd2());
                            signAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onFailure(String event, int... what) {
                // 请求失败，不做数据处理。
            }
        }, 0);
        HttpClientManager.init(this).sendRequestWithProgress(httpSender);
    }

    // 子view点击
    @Override
    public void onChildClick(BaseMultiTypeAdapter adapter, View view, int position) {
        // These ids are registered in SignListAdapter.bindItemView. tv_clock_in and tv_clock_out
        // appear on today's row before clock-in, and tv_clock_out_second after it. The first
        // clock-out button only asks the user to clock in first.
        if (view.getId() == R.id.tv_clock_in) {
            // 签到
            punchCard(R.string.action_sign_in_2020);
        } else if (view.getId() == R.id.tv_clock_out) {
            // 签退
            ToastUtil.show("请先打上班卡",false);
        }  else if (view.getId() == R.id.tv_clock_out_second) {
            // 签退
            punchCard(R.string.action_sign_out_2020);
        }
    }

    /**
     * 打卡
     */
    private void punchCard(final int stringActionId) {
        // 填充请求参数
        ParamMap params = new ParamMap();
        // gpsX holds latitude and gpsY holds longitude; a missing value reads as "0".
        String gpsX = locationPrefs.getString("latitude", "0");
        String gpsY = locationPrefs.getString("longitude", "0");
        String locState = locationPrefs.getString("address", "");
        // 为0 或者 为空重新获取一次
        if (("0".equals(gpsX)) || ("0".equals(gpsY))
                || TextUtils.isEmpty(gpsX) || TextUtils.isEmpty(gpsY)) {
            AMapLocationClient aMapLocationClient = LocationHelper.getInstance().getLocationClient();
            if (aMapLocationClient != null && aMapLocationClient.getLastKnownLocation() != null) {
                AMapLocation location = aMapLocationClient.getLastKnownLocation();
                gpsY = String.valueOf(location.getLongitude());
                gpsX = String.valueOf(location.getLatitude());
                locState = location.getAddress();
                AppHelper.saveLocationInfo(getApplicationContext(), gpsY, gpsX,
                        locState);
            }
        }
        // With still no coordinates, "0,0" and 未知定位 are sent rather than an empty position.
        if (TextUtils.isEmpty(gpsX) || TextUtils.isEmpty(gpsY)) {
            gpsX = "0";
            gpsY = "0";
            locState = "未知定位";
        }
        // Sent as "latitude,longitude".
        params.putTracked("position", gpsX + "," + gpsY);
        params.putTracked("address", locState);

        HttpSender sender = new HttpSender(this, HttpClientManager.getInstance().getHttpClient(), getString(stringActionId), ParamEncoder.encode(params), null, false, true, new AbstractEventRecorder() {
            @Override
            public void onSuccess(String event, int... what) {
                if (event != null) {
                    // Stripping quotes lets a JSON string "true" match, and also cleans any other
                    // message before it is shown.
                    event = event.replace("\"", "");
                }
                if ("true".equals(event)) {
                    // 重新加载当前月数据
                    String date = months.get(months.size() - 1).getDate();
                    refreshMonth(date);
                } else {
                    if (event != null) {
                        ToastUtil.show(event, false);
                    }
                }
            }

            @Override
            public void onFailure(String event, int... what) {
                // The failure text is shown as the message.
                ToastUtil.show(event, false);
            }
        }, 0);

        HttpClientManager.init(this).sendRequestWithProgress(sender);
    }

    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    // 下一页
    private void loadNextPage() {
        // Incremented before the request, so the response handler and a retry after failure see
        // the page being fetched.
        pageNo++;
        // 当前选中的月份
        final String date = months.get(selectedMonthIndex).getDate();

        // 填充请求参数
        ParamMap params = new ParamMap();
        User user = CommonVariable.currentUser;
        // Only next-page requests carry the page number.
        params.putInt("page", pageNo);
        params.putTracked("statisticsParamVo.userId", user.getId());
        params.putTracked("statisticsParamVo.month", date.replace("-", ""));

        HttpSender sender = new HttpSender(this, HttpClientManager.getInstance().getHttpClient(), getString(R.string.action_sign_list), ParamEncoder.encode(params), null, false, true, new AbstractEventRecorder() {
            @Override
            public void onSuccess(String event, int... what) {
                // 当前选中的tab就是requestDate对应tab，才进行数据的加载并显示。
                if (months.get(selectedMonthIndex).getDate().equals(date)) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                    GridPage<MobileUserSign> page = null;
                    try {
                        page = gson.fromJson(event,
                                new TypeToken<GridPage<MobileUserSign>>() {
                                }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (page != null && page.getRows().size() > 0) {
                        // Later pages never mark a row as today; only the first page of the
                        // current month can.
                        List<SignItem> items = SignUtils.toSignItems(page.getRows(), false, false);
                        // 添加到adapter中
                        signAdapter.addData((Collection) items);

                        // A short page (fewer than 20 rows) is the last one, so load-more stops.
                        if (items.size() < 20) {
                            // 无更多，显示该布局
                            showNoMoreData();
                        } else {
                            signAdapter.loadMoreComplete();
                        }
                    } else {
                        // 无更多，显示该布局
                        showNoMoreData();
                    }
                }
            }

            @Override
            public void onFailure(String event, int... what) {
                Log.e(TAG, "requestMonthSignList onFailure: " + event);
                ToastUtil.show("请求失败,请稍后重试", false);
                // Rolls back the increment so the next load-more asks for the same page.
                --pageNo;
                if (months.get(selectedMonthIndex).getDate().equals(date)) {
                    // Only the list still showing this month is told the load failed.
                    signAdapter.loadMoreFail();
                }
            }
        }, 0);

        HttpClientManager.init(this).sendRequestWithProgress(sender);
    }

    /**
     * Ends paging: the adapter is told no more data exists, and load-more is disabled so
     * onLoadMore is not called again for this month.
     */
    private void showNoMoreData() {
        signAdapter.loadMoreEnd(true);
        signAdapter.setEnableLoadMore(false);
    }

    @Override
    public void onBack() {
        // The action-bar back button closes the screen.
        finish();
    }
}
