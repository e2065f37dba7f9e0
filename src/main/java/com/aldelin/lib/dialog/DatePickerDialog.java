/*
 * A dialog that lets the user pick a Gregorian or lunar date, a date plus time, or a time alone,
 * and hands the result to a listener. The pick type set through setPickType decides which layout
 * onCreateView inflates, which picker columns it hides, and whether the header shows two
 * switchable tabs or a single title. initData then seeds the pickers that exist, and
 * setUiBeforShow applies the colors, sizes and texts. Pressing the confirm button runs onClick,
 * which turns the selection into strings plus a Date, runs it through the optional date limits,
 * notifies the listener only when every enabled limit passes, and always dismisses.
 */
package com.aldelin.lib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.d.b.a_2;
import com.aldelin.lib.R;
import com.aldelin.lib.util.DateUtils;
import com.aldelin.lib.util.ResourceUtils;
import com.aldelin.lib.util.ToastHelper;
import com.aldelin.lib.widget.picker.CalendarPickerView;
import com.aldelin.lib.widget.picker.LunarTextFormat;
import com.aldelin.lib.widget.picker.TimePickerView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * 日期选择弹窗
 */
public class DatePickerDialog extends a_2<DatePickerDialog> implements View.OnClickListener {

    /**
     * Values are ordered by number, not by name: TYPE_DATE_TIME_HMS is 2 and TYPE_DATE_TIME_HM is
     * 3. setPickType accepts only the span 0 to 6, so a new type outside that span needs the range
     * check widened too.
     */
    public interface PickerType {
        int TYPE_DATE_ALL = 0;//公历农历
        int TYPE_DATE_GREGORIAN = 1;//公历
        int TYPE_DATE_TIME_HM = 3;//日期+时间（时分）
        int TYPE_DATE_TIME_HMS = 2;//日期+时间（时分秒）
        int TYPE_TIME_HMS = 4;//时间 时分秒
        int TYPE_TIME_HM = 5;//时间 时分
        int TYPE_TIME_MS = 6;//时间 分秒
    }

    //弹窗监听
    public interface DatePickerListener extends OptionListener {
        /**
         * Which arguments are filled depends on the pick type. date is null for the three
         * time-only types, dateLunar is set only for TYPE_DATE_ALL, and time is null for
         * TYPE_DATE_ALL and TYPE_DATE_GREGORIAN.
         */
        void onDatePickResult(String date, String dateLunar, String time, Date calendarDate);
    }

    /**
     * Tab labels used by the date-only type with two tabs. Index 0 selects the Gregorian view and
     * index 1 the lunar view in changeDateMode.
     */
    private String[] mDateTitles = new String[]{"公历", "农历"};//日期模式切换标题
    /**
     * Tab labels for the date-plus-time types. Index 0 shows the calendar and index 1 the time
     * picker in changeDateTimeMode.
     */
    private String[] mTimeTitles = new String[]{"日期", "时间"};//日期时间模式切换标题

    /**
     * Single-title texts. setUiBeforShow uses mDateTitle for TYPE_DATE_GREGORIAN and mTimeTitle
     * for the three time-only types.
     */
    private String mDateTitle = "请选择日期";
    private String mTimeTitle = "请选择时间";

    /**
     * Both pickers are assigned only in onCreateView. mDatePickerView stays null for the time-only
     * types, so only date-bearing branches may touch it.
     */
    private CalendarPickerView mDatePickerView;
    private TimePickerView mTimePickerView;
    private LinearLayout mTitleLay;
    /**
     * Defaults to TYPE_DATE_ALL. It is read in onCreateView to build the layout, so it must be set
     * before the view is created.
     */
    private int mPickType = 0;
    private View mVLineHorizontal;
    private net.lucode.hackware.magicindicator.a_2 mFragmentContainerHelper;
    private TextView mTvBtnMiddle;

    private int mDividerColor = Color.LTGRAY;
    private int mMiddleBtnTextColor;
    private String mBtnMiddleText = "确定";
    private float mMiddleBtnTextSize = 15;

    private float mCornerRadius = 5;
    private int mBgColor = Color.parseColor("#ffffff");
    private int mTitleBgColor = Color.parseColor("#fffafafa");
    private int mTitleTextColor = Color.parseColor("#8a000000");

    private float mTitleTextSize = 16.5f;
    private DatePickerListener mDatePickerListener;
    private boolean mNotAllowAfterToday;//今天以后的都不可选中
    private boolean mNotAllowBeforeToday;//今天以前(不包含今天)的都不可选中
    private boolean mNotAllowAfterTargetDay;//指定日期以后的都不可选中
    private boolean mNotAllowBeforeTargetDay;//指定日期以前的都不可选中
    private boolean mMustBeforeTargetDay;//必须在指定日期以前
    private boolean mMustAfterTargetDay;//必须在指定日期以后
    /**
     * Each target date pairs with one of the boolean flags above, and a limit is checked only when
     * its flag is true and its date is non-null.
     */
    private Date mMustBeforeTargetDate;
    private Date mMustAfterTargetDate;
    private Date mAllowAfterTargetDate;
    private Date mAllowBeforeTargetDate;

    public DatePickerDialog(Context context) {
        super(context);
        init();
    }

    /**
     * Sets the default confirm-button text color here rather than at the field, next to the width
     * factor.
     */
    private void init() {
        widthScale(0.85f);
        mMiddleBtnTextColor = Color.parseColor("#8a000000");
    }


    /**
     * 初始化数据
     */
    public void initData(Date date) {
        // Must run after onCreateView, because the picker fields are null until then. Each type
        // seeds only the pickers its layout shows. A null date makes each picker fall back to its
        // own default or to the current time. Any other value of mPickType does nothing.
        switch (mPickType) {
            case PickerType.TYPE_DATE_ALL:
            case PickerType.TYPE_DATE_GREGORIAN:
                // The Date is copied into a Calendar because the pickers take Calendar input. The
                // calendar and the time picker share that one instance, so they show the same
                // moment.
                if(date != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    mDatePickerView.initWithCalendar(calendar);
                }else{
                    mDatePickerView.initDefault();
                }
                break;
            case PickerType.TYPE_DATE_TIME_HMS:
                if(date != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    mDatePickerView.initWithCalendar(calendar);
                    mTimePickerView.setTime(calendar);
                }else {
                    mDatePickerView.initDefault();
                    mTimePickerView.setCurrentTime();
                }
                break;
            case PickerType.TYPE_DATE_TIME_HM:
                if(date != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    mDatePickerView.initWithCalendar(calendar);
                    mTimePickerView.setHourMinute(calendar);
                }else{
                    mDatePickerView.initDefault();
                    mTimePickerView.setHourMinuteToNow();
                }
                break;
            case PickerType.TYPE_TIME_HMS:
                if(date != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    mTimePickerView.setTime(calendar);
                }else{
                    mTimePickerView.setCurrentTime();
                }
                break;
            case PickerType.TYPE_TIME_HM:
                if(date != null){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    mTimePickerView.setHourMinute(calendar);
                }else{
                    mTimePickerView.setHourMinuteToNow();
                }

                break;
            case PickerType.TYPE_TIME_MS:
                if(date != null){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    mTimePickerView.setMinuteSecond(calendar);
                }else{
                    mTimePickerView.setMinuteSecondToNow();
                }

                break;
        }

    }

    @Override
    public View onCreateView() {
        LinearLayout linearLayoutOut = new LinearLayout(mContext);
        LinearLayout linearLayout;
        View view;
        // The four date-bearing types share one layout that holds both the calendar and the time
        // picker. The time-only types use a layout holding just the time picker.
        if (mPickType == PickerType.TYPE_DATE_ALL
                || mPickType == PickerType.TYPE_DATE_GREGORIAN
                || mPickType == PickerType.TYPE_DATE_TIME_HM
                || mPickType == PickerType.TYPE_DATE_TIME_HMS) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_picker_date,null);
            linearLayout = view.findViewById(R.id.ll_date_picker);
            mTitleLay = view.findViewById(R.id.ll_title);

            mDatePickerView = view.findViewById(R.id.calendar_view);
            mTimePickerView = view.findViewById(R.id.time_view);
            // Date plus hour-and-minute hides only the seconds column. In onClick its time string
            // is then parsed with the pattern without seconds.
            if (mPickType == PickerType.TYPE_DATE_TIME_HM) {
                mTimePickerView.setPickerSecondVisibility(View.GONE);
            }
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_picker_time,null);
            linearLayout = view.findViewById(R.id.ll_time_picker);
            mTitleLay = view.findViewById(R.id.ll_title);
            mTimePickerView = view.findViewById(R.id.time_view);
            // TYPE_TIME_HM drops seconds and TYPE_TIME_MS drops hours. onClick reads only the
            // columns left visible for each of these types.
            if (mPickType == PickerType.TYPE_TIME_HM) {
                mTimePickerView.setPickerSecondVisibility(View.GONE);
            }
            if (mPickType == PickerType.TYPE_TIME_MS) {
                mTimePickerView.setPickerHourVisibility(View.GONE);
            }
        }

        // The three types with two modes get a tab strip. TYPE_DATE_ALL gets the Gregorian/lunar
        // tabs, and the date-time types get the date/time tabs. TYPE_DATE_GREGORIAN and the
        // time-only types fall to the else branch with a single title.
        if (mPickType == PickerType.TYPE_DATE_ALL
                || mPickType == PickerType.TYPE_DATE_TIME_HM
                || mPickType == PickerType.TYPE_DATE_TIME_HMS){
            String[] titleArray = mDateTitles;
            if (mPickType == PickerType.TYPE_DATE_ALL) {
                titleArray = mDateTitles;
            } else {
                titleArray = mTimeTitles;
            }
            // titles is copied into a final local so that the anonymous adapter and the click
            // listeners created later can capture it.
            final String[] titles = titleArray;

            //顶部切换视图的代码控制
            mFragmentContainerHelper = new net.lucode.hackware.magicindicator.a_2();
            MagicIndicator magicIndicator = (MagicIndicator) view.findViewById(R.id.magic_indicator);
            CommonNavigator commonNavigator = new CommonNavigator(mContext);
            commonNavigator.setScrollPivotX(0.65f);
            commonNavigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.a.a_2() {

                @Override
                public int getCount() {
                    return titles.length;
                }

                @Override
                public d getTitleView(Context context, final int index) {
                    // Each tab uses the color-flip title view defined below, so its color switches
                    // at the halfway point of a swipe rather than fading.
                    SimplePagerTitleView titleView = new ColorFlipPagerTitleView(context);
                    titleView.setText(titles[index]);
                    titleView.setTextSize(18);
                    titleView.setPadding(dp2px(15), 0, dp2px(15), 0);
                    titleView.setGravity(Gravity.CENTER_VERTICAL);
                    titleView.setNormalColor(ResourceUtils.getColor(context, R.color.color_9e9e9e));
                    titleView.setSelectedColor(ResourceUtils.getColor(context, R.color.color_3f51b5));
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFragmentContainerHelper.a(index);
                            // The tab index is routed by type. For TYPE_DATE_ALL index 0 or 1
                            // toggles Gregorian/lunar display. For both date-time types it toggles
                            // which picker is visible.
                            if (mPickType == PickerType.TYPE_DATE_ALL) {
                                changeDateMode(index);
                            }
                            if (mPickType == PickerType.TYPE_DATE_TIME_HM) {
                                changeDateTimeMode(index);
                            }
                            if (mPickType == PickerType.TYPE_DATE_TIME_HMS) {
                                changeDateTimeMode(index);
                            }
                        }
                    });
                    return titleView;
                }

                @Override
                public c getIndicator(Context context) {
                    LinePagerIndicator indicator = new LinePagerIndicator(context);
                    indicator.setMode(2);//固定宽度的指示线
                    indicator.setLineHeight(dp2px(5));
                    indicator.setLineWidth(dp2px(10));
                    indicator.setRoundRadius(dp2px(3));
                    indicator.setStartInterpolator(new AccelerateInterpolator());
                    indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                    indicator.setColors(ResourceUtils.getColor(context, R.color.color_3f51b5));
                    return indicator;
                }
            });
            magicIndicator.setNavigator(commonNavigator);
            mFragmentContainerHelper.a(magicIndicator);

        } else {
            // Clears whatever the inflated title container held and puts one single-line TextView
            // there instead. This is the only place mTvTitle is created in this class, which is
            // why setUiBeforShow checks it for null.
            mTitleLay.removeAllViews();
            mTvTitle = new TextView(mContext);
            mTvTitle.setSingleLine(true);
            mTvTitle.setPadding(0, dp2px(10), 0, dp2px(10));
            mTvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            mTitleLay.addView(mTvTitle);
        }

        // The confirm button takes the whole row through weight 1 with width 0, at a fixed 45dp
        // height.
        LinearLayout llBtnMiddle = new LinearLayout(mContext);
        llBtnMiddle.setOrientation(LinearLayout.HORIZONTAL);

        mTvBtnMiddle = new TextView(mContext);
        mTvBtnMiddle.setLayoutParams(new LinearLayout.LayoutParams(0, dp2px(45), 1));
        mTvBtnMiddle.setGravity(Gravity.CENTER);
        llBtnMiddle.addView(mTvBtnMiddle);
        mVLineHorizontal = new View(mContext);
        mVLineHorizontal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // The divider and button row are appended after the pickers inside the inflated container,
        // so they always sit at its bottom.
        linearLayout.addView(mVLineHorizontal);
        linearLayout.addView(llBtnMiddle);
        // mCornerRadius is converted with dp2px here. Backgrounds built now keep the radius
        // current at creation, while setUiBeforShow redraws the title bar and button with the
        // value current at that time.
        float r = dp2px(mCornerRadius);
        ResourceUtils.setBackground(llBtnMiddle, com.flyco.dialog.c.a_2.a(mBgColor, r));
        ResourceUtils.setBackground(mTvBtnMiddle, com.flyco.dialog.c.a_2.a(r, mBgColor, mBtnPressColor, -1));

        linearLayoutOut.addView(view);
        ResourceUtils.setBackground(linearLayoutOut, com.flyco.dialog.c.a_2.a(mBgColor, r));

        linearLayoutOut.setGravity(Gravity.CENTER);
        mLlControlHeight.setGravity(Gravity.CENTER);
        return linearLayoutOut;
    }

    /**
     * Indexes other than 0 and 1 are ignored. With two titles per strip they cannot occur from a
     * tab click.
     */
    private void changeDateMode(int index) {
        switch (index) {
            case 0:
                toGregorianMode();
                break;
            case 1:
                toLunarMode();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles visibility so exactly one of the two pickers shows. Both keep their values while
     * hidden, so onClick still reads the date and the time whichever tab is active.
     */
    private void changeDateTimeMode(int index) {
        switch (index) {
            case 0:
                mDatePickerView.setVisibility(View.VISIBLE);
                mTimePickerView.setVisibility(View.GONE);
                break;
            case 1:
                mDatePickerView.setVisibility(View.GONE);
                mTimePickerView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void toGregorianMode() {
        mDatePickerView.showGregorian();
    }

    private void toLunarMode() {
        mDatePickerView.showLunar();
    }

    /**
     * Tab title whose color flips between normal and selected at a threshold. Worked through the
     * threshold of 0.5: a tab being left at leavePercent 0.6 already shows the normal color, and
     * one entered at enterPercent 0.4 still shows it.
     */
    private class ColorFlipPagerTitleView extends SimplePagerTitleView {

        private float mChangePercent = 0.5f;//颜色变化的百分比

        public ColorFlipPagerTitleView(Context context) {
            super(context);
        }

        /**
         * Left empty on purpose, so selection state changes the color only through the swipe
         * progress in onLeave and onEnter.
         */
        @Override
        public void onSelected(int index, int totalCount) {

        }

        @Override
        public void onDeselected(int index, int totalCount) {

        }

        @Override
        public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
            if (leavePercent >= mChangePercent) {
                setTextColor(mNormalColor);
            } else {
                setTextColor(mSelectedColor);
            }
        }

        @Override
        public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
            if (enterPercent >= mChangePercent) {
                setTextColor(mSelectedColor);
            } else {
                setTextColor(mNormalColor);
            }
        }

        public float getChangePercent() {
            return mChangePercent;
        }

        public void setChangePercent(float changePercent) {
            mChangePercent = changePercent;
        }
    }

    /**
     * Called before showing, after onCreateView has built every view it touches here. The title
     * background gets the radius in its first four entries and zero in the last four.
     */
    @Override
    public void setUiBeforShow() {
        float cornerRadius = dp2px(mCornerRadius);
        ResourceUtils.setBackground(mTitleLay, com.flyco.dialog.c.a_2.a(mTitleBgColor, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0}));
        mVLineHorizontal.setBackgroundColor(mDividerColor);
        mTvBtnMiddle.setText(mBtnMiddleText);
        mTvBtnMiddle.setTextColor(mMiddleBtnTextColor);
        mTvBtnMiddle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mMiddleBtnTextSize);
        ResourceUtils.setBackground(mTvBtnMiddle, com.flyco.dialog.c.a_2.a(cornerRadius, mBgColor, mBtnPressColor, -1));

        // The dialog itself is the click listener, so the confirm button runs onClick below.
        mTvBtnMiddle.setOnClickListener(this);

        if (mTvTitle != null) {
            mTvTitle.setTextColor(mTitleTextColor);
            mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleTextSize);
            // The tabbed types never reach here because they have no mTvTitle.
            if(mPickType == PickerType.TYPE_DATE_GREGORIAN) mTvTitle.setText(mDateTitle);
            if(mPickType == PickerType.TYPE_TIME_HMS
                    || mPickType == PickerType.TYPE_TIME_HM
                    || mPickType == PickerType.TYPE_TIME_MS ) mTvTitle.setText(mTimeTitle);
        }
    }

    public DatePickerDialog dividerColor(int color) {
        mDividerColor = color;
        return this;
    }


    /**
     * Stored in dp, not pixels. Both onCreateView and setUiBeforShow convert it with dp2px.
     */
    @Override
    public DatePickerDialog cornerRadius(float radius) {
        mCornerRadius = radius;
        return this;
    }


    /**
     * Applied in SP units and only to the single title. The tab labels keep their fixed size of
     * 18.
     */
    public DatePickerDialog titleTextSizeSP(float size) {
        mTitleTextSize = size;
        return this;
    }


    @Override
    public DatePickerDialog titleTextColor(int color) {
        mTitleTextColor = color;
        return this;
    }

    /**
     * When the animation is null the duration is skipped, and the null is forwarded to the
     * one-argument overload. dismissAnim below works the same way.
     */
    public DatePickerDialog showAnim(com.flyco.a.a_2 showAnim, long duration) {
        if (showAnim != null) {
            showAnim.a(duration);
        }
        return showAnim(showAnim);
    }

    public DatePickerDialog dismissAnim(com.flyco.a.a_2 dismissAnim, long duration) {
        if (dismissAnim != null) {
            dismissAnim.a(duration);
        }
        return dismissAnim(dismissAnim);
    }

    /**
     * Builds the result in stages. First the date string for the date-bearing types, then the time
     * string for the time-bearing types, then a Date for the limit check whose source depends on
     * the type. Finally the listener is notified only if the selection passes, and the dialog is
     * dismissed either way.
     */
    @Override
    public void onClick(View v) {
        String date = null;//公历
        String dateLunar = null;//农历
        String time = null;//时间
        Date calendarDate = null;//时间

        if (mPickType == PickerType.TYPE_DATE_ALL || mPickType == PickerType.TYPE_DATE_GREGORIAN
                || mPickType == PickerType.TYPE_DATE_TIME_HM || mPickType == PickerType.TYPE_DATE_TIME_HMS) {
            //日期
            Calendar calendar = mDatePickerView.getCalendarData().getCalendar();
            // Calendar months start at 0, hence the +1. Zero-padding gives a fixed yyyy-MM-dd
            // shape that the parse patterns below rely on; for example month index 2 and day 7
            // become "03" and "07".
            int monthTemp = calendar.get(Calendar.MONTH) + 1;
            int dayTemp = calendar.get(Calendar.DAY_OF_MONTH);
            String month = (monthTemp < 10) ? "0" + monthTemp : String.valueOf(monthTemp);
            String day = (dayTemp < 10) ? "0" + dayTemp : String.valueOf(dayTemp);
            date = calendar.get(Calendar.YEAR) + "-" + month + "-" + day;
            if (mPickType == PickerType.TYPE_DATE_ALL) {
                // 801/802/803: lunar year, month (negative for a leap month) and day fields of the picker's calendar
                int lunarYear = calendar.get(801);
                int lunarMonth = calendar.get(802);
                int lunarDay = calendar.get(803);
                // A negative month marks a leap month. For example -4 becomes month 4 with isLeap
                // true, so the text gets the leap prefix before the month.
                boolean isLeap = lunarMonth < 0;
                lunarMonth = isLeap ? -lunarMonth : lunarMonth;
                String lunarYearText = LunarTextFormat.formatYear(lunarYear);
                String lunarMonthText = LunarTextFormat.formatMonth(lunarMonth);
                String lunarDayText = LunarTextFormat.formatDay(lunarDay);
                dateLunar = lunarYearText + "年" + (isLeap ? "闰" + lunarMonthText : lunarMonthText) + "月" + lunarDayText;
            }

        }
        if (mPickType == PickerType.TYPE_TIME_HMS || mPickType == PickerType.TYPE_TIME_HM || mPickType == PickerType.TYPE_TIME_MS
                || mPickType == PickerType.TYPE_DATE_TIME_HM || mPickType == PickerType.TYPE_DATE_TIME_HMS) {
            //时间
            time = mTimePickerView.getSelectTime();

        }

        // For date-only types the string carries no time, so calendarDate falls on midnight of the
        // chosen day. This decides how the day-boundary limits below treat it.
        if(mPickType == PickerType.TYPE_DATE_ALL || mPickType == PickerType.TYPE_DATE_GREGORIAN){
            calendarDate = DateUtils.parseDateOrNull("yyyy-MM-dd",date);
        }
        // The date and time strings are joined with a space to match the pattern. The HMS type
        // needs seconds in time, and the HM type hides that column and uses the pattern without
        // seconds.
        if(mPickType == PickerType.TYPE_DATE_TIME_HMS){
            calendarDate = DateUtils.parseDateOrNull("yyyy-MM-dd HH:mm:ss",date + " " + time);
        }
        if(mPickType == PickerType.TYPE_DATE_TIME_HM){
            calendarDate = DateUtils.parseDateOrNull("yyyy-MM-dd HH:mm",date + " " + time);
        }
        // Time-only types take today's date and overwrite only the visible fields. Fields not set
        // keep their current values, so TYPE_TIME_HM with hour 9 and minute 30 gives today at
        // 09:30 with the current seconds and milliseconds.
        if(mPickType == PickerType.TYPE_TIME_HMS){
            int hour = mTimePickerView.getNumberPickerHour().getValue();
            int minute = mTimePickerView.getNumberPickerMinute().getValue();
            int second = mTimePickerView.getNumberPickerSecond().getValue();
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.set(Calendar.HOUR_OF_DAY,hour);
            calendar.set(Calendar.MINUTE,minute);
            calendar.set(Calendar.SECOND, second);
            calendarDate = calendar.getTime();
        }

        if(mPickType == PickerType.TYPE_TIME_HM){
            int hour = mTimePickerView.getNumberPickerHour().getValue();
            int minute = mTimePickerView.getNumberPickerMinute().getValue();
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.set(Calendar.HOUR_OF_DAY,hour);
            calendar.set(Calendar.MINUTE,minute);
            calendarDate = calendar.getTime();
        }
        if(mPickType == PickerType.TYPE_TIME_MS){
            int minute = mTimePickerView.getNumberPickerMinute().getValue();
            int second = mTimePickerView.getNumberPickerSecond().getValue();
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.set(Calendar.MINUTE,minute);
            calendar.set(Calendar.SECOND, second);
            calendarDate = calendar.getTime();
        }

        // The limits are checked only when a listener exists, so a failing selection shows its
        // toast only in that case. dismiss still runs after a rejection.
        if(mDatePickerListener != null){
            if(checkNotAllowDate(calendarDate)){
                mDatePickerListener.onDatePickResult(date, dateLunar, time, calendarDate);
            }
        }
        dismiss();
    }

    /**
     * Returns true for a null date. Otherwise the limits run in a fixed order and the first
     * failure shows a toast; the isOK guard then skips every later limit, so only one message
     * appears.
     */
    private boolean checkNotAllowDate(Date calendarDate) {
        boolean result = true;
        if(calendarDate != null){
           boolean isOK = true;
           // The bound is 23:59:59 today. A date-only pick of tomorrow parses to its midnight,
           // which is after the bound, and so it is rejected.
           if(mNotAllowAfterToday){
               Calendar end  = Calendar.getInstance();
               end.set(Calendar.HOUR_OF_DAY,23);
               end.set(Calendar.MINUTE,59);
               end.set(Calendar.SECOND,59);
               Date endTime = end.getTime();
               if(calendarDate.after(endTime)){
                   ToastHelper.showToastRes(getContext(), R.string.remind_day_after_error, false);
                   isOK = false;
               }
           }
           // The bound is exactly midnight today, so picking today passes and only earlier days
           // fail.
           if(isOK && mNotAllowBeforeToday){
               Calendar start  = Calendar.getInstance();
               start.set(Calendar.HOUR_OF_DAY,0);
               start.set(Calendar.MINUTE,0);
               start.set(Calendar.SECOND,0);
               start.set(Calendar.MILLISECOND,0);

               Date startTime = start.getTime();
               if(calendarDate.before(startTime)){
                   ToastHelper.showToastRes(getContext(), R.string.remind_day_before_error, false);
                   isOK = false;
               }
           }

           // Same end-of-day rule as the today check, but anchored on mAllowAfterTargetDate.
           if(isOK && mNotAllowAfterTargetDay && mAllowAfterTargetDate != null){
               Calendar end  = Calendar.getInstance();
               end.setTime(mAllowAfterTargetDate);
               end.set(Calendar.HOUR_OF_DAY,23);
               end.set(Calendar.MINUTE,59);
               end.set(Calendar.SECOND,59);
               Date endTime = end.getTime();
               if(calendarDate.after(endTime)){
                   ToastHelper.showToastText(getContext(), "所选日期不能在" + DateUtils.formatDateDefault(mAllowAfterTargetDate) + "之后",false);
                   isOK = false;
               }

           }

           // The bound is the start of the target day, so the target day itself is allowed.
           if(isOK && mNotAllowBeforeTargetDay && mAllowBeforeTargetDate != null){
               Calendar start  = Calendar.getInstance();
               start.setTime(mAllowBeforeTargetDate);
               start.set(Calendar.HOUR_OF_DAY,0);
               start.set(Calendar.MINUTE,0);
               start.set(Calendar.SECOND,0);
               start.set(Calendar.MILLISECOND,0);
               Date startTime = start.getTime();
               if(calendarDate.before(startTime)){
                   ToastHelper.showToastText(getContext(), "所选日期不能在" + DateUtils.formatDateDefault(mAllowBeforeTargetDate) + "之前",false);
                   isOK = false;
               }
           }

            // Compares against the start of the target day. A date-only pick of the target day
            // parses to that same midnight and passes. A date-time pick of the target day at 10:00
            // is after it and fails.
            if(isOK && mMustBeforeTargetDay && mMustBeforeTargetDate != null){
                Calendar start  = Calendar.getInstance();
                start.setTime(mMustBeforeTargetDate);
                start.set(Calendar.HOUR_OF_DAY,0);
                start.set(Calendar.MINUTE,0);
                start.set(Calendar.SECOND,0);
                start.set(Calendar.MILLISECOND,0);
                Date endTime = start.getTime();
                if(calendarDate.after(endTime)){
                    ToastHelper.showToastText(getContext(), "所选日期必须在" + DateUtils.formatDateDefault(mMustBeforeTargetDate) + "之前",false);
                    isOK = false;
                }
            }

            // Compares against 23:59:59 of the target day. A date-only pick of the target day
            // parses to midnight, is before that bound, and fails; the next day passes.
            if(isOK && mMustAfterTargetDay && mMustAfterTargetDate != null){
                Calendar end  = Calendar.getInstance();
                end.setTime(mMustAfterTargetDate);
                end.set(Calendar.HOUR_OF_DAY,23);
                end.set(Calendar.MINUTE,59);
                end.set(Calendar.SECOND,59);
                Date endTime = end.getTime();
                if(calendarDate.before(endTime)){
                    ToastHelper.showToastText(getContext(), "所选日期必须在" + DateUtils.formatDateDefault(mMustAfterTargetDate) + "之后",false);
                    isOK = false;
                }
            }

            // Without a date none of the checks run, and result keeps its initial true.
            result = isOK;
        }
        return result;
    }

    public void setNotAllowAfterToday(boolean notAllowed) {
        mNotAllowAfterToday = notAllowed;
    }

    public void setNotAllowBeforeToday(boolean notAllowed) {
        mNotAllowBeforeToday = notAllowed;
    }

    /**
     * The date is stored even when the flag is false, but checkNotAllowDate uses it only while the
     * flag is true. The same holds for the three setters below.
     */
    public void setNotAllowAfterTargetDay(Date date,boolean notAllowed) {
        mAllowAfterTargetDate = date;
        mNotAllowAfterTargetDay = notAllowed;
    }

    public void setNotAllowBeforeTargetDay(Date date,boolean notAllowed) {
        mAllowBeforeTargetDate = date;
        mNotAllowBeforeTargetDay = notAllowed;
    }

    public void setMustBeforeTargetDay(Date targetDate, boolean must){
        mMustBeforeTargetDay = must;
        mMustBeforeTargetDate = targetDate;
    }

    public void setMustAfterTargetDay(Date targetDate, boolean must){
        mMustAfterTargetDay = must;
        mMustAfterTargetDate = targetDate;
    }

    public void setOnDatePickerListener(DatePickerListener listener) {
        mDatePickerListener = listener;
    }

    /**
     * Values outside 0 to 6 are ignored and the previous type stays. Call this before the view is
     * created, since onCreateView builds the layout from it.
     */
    public void setPickType(int pickType) {
        if (pickType >= PickerType.TYPE_DATE_ALL && pickType <= PickerType.TYPE_TIME_MS) {
            this.mPickType = pickType;
        }
    }
}
