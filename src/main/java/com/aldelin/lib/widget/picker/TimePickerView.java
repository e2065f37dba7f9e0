/*
 * Builds a compound hour/minute/second picker from an inflated layout holding three
 * NumberPickerViews. XML attributes are parsed into fields first, and initView then pushes those
 * sizes, counts, divider flag and colors into each picker. The set methods give the pickers their
 * ranges and starting values and cache a zero-padded time string in selectTime. getSelectTime
 * rebuilds that string from whichever pickers are visible, and returns the cached string when the
 * whole view is GONE.
 */
package com.aldelin.lib.widget.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.aldelin.lib.widget.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerView extends LinearLayout implements NumberPickerView.OnValueChangedListener{

    /**
     * Default colors, replaced by XML when given. The selected color also paints hint text and
     * dividers (see setThemeColor).
     */
    private int selectedColor = 0xffee5544;
    private int normalColor = 0xff555555;
    
    private NumberPickerView hourPicker, minutePicker, secondPicker;
    /**
     * These stay 0 or false unless XML sets them. parseAttributes visits only attributes present
     * in XML, so the fallbacks passed to getInt and getBoolean there never reach these fields.
     */
    private int normalTextSize = 0;
    private int selectTextSize = 0;
    private int hintTextSize = 0;
    private boolean showDivider;
    private int showCount;
    
    /**
     * Last formatted time, written by the set methods and by getSelectTime. It is null until one
     * of them assigns it.
     */
    private String selectTime;

    public TimePickerView(Context context) {
        super(context);
        initView(context);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Parsing must come before initView, because initView copies the parsed fields into the
        // pickers. The one-argument constructor skips parsing and keeps the field defaults.
        parseAttributes(context, attrs);
        initView(context);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View contentView = inflate(context, R.layout.layout_picker_time, null);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        this.addView(contentView, params);

        // The casts assume the layout's picker ids are NumberPickerViews.
        hourPicker = (NumberPickerView) contentView.findViewById(R.id.picker_hour);
        minutePicker = (NumberPickerView) contentView.findViewById(R.id.picker_minute);
        secondPicker = (NumberPickerView) contentView.findViewById(R.id.picker_second);

        // All three pickers report to this view, but onValueChange does nothing, so time is read
        // on demand instead.
        hourPicker.setOnValueChangedListener(this);
        minutePicker.setOnValueChangedListener(this);
        secondPicker.setOnValueChangedListener(this);
        hourPicker.setNormalTextSize(normalTextSize);
        minutePicker.setNormalTextSize(normalTextSize);
        secondPicker.setNormalTextSize(normalTextSize);
        hourPicker.setSelectTextSize(selectTextSize);
        minutePicker.setSelectTextSize(selectTextSize);
        secondPicker.setSelectTextSize(selectTextSize);
        hourPicker.setHintTextSize(hintTextSize);
        minutePicker.setHintTextSize(hintTextSize);
        secondPicker.setHintTextSize(hintTextSize);
        hourPicker.setShowCount(showCount);
        minutePicker.setShowCount(showCount);
        secondPicker.setShowCount(showCount);
        hourPicker.setShowDivider(showDivider);
        minutePicker.setShowDivider(showDivider);
        secondPicker.setShowDivider(showDivider);
        setColors(selectedColor, normalColor);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimePickerView);
        int indexCount = typedArray.getIndexCount();
        int index;
        // getIndexCount and getIndex walk only the attributes actually set, which is why absent
        // ones keep field initializers.
        for (int i = 0; i < indexCount; i++) {
            index = typedArray.getIndex(i);
            if (index == R.styleable.TimePickerView_time_NormalTextColor) {
                normalColor = typedArray.getColor(index, 0xff555555);
            } else if (index == R.styleable.TimePickerView_time_SelectedColor) {
                selectedColor = typedArray.getColor(index, 0xffee5544);
            } else if (index == R.styleable.TimePickerView_time_NormalTextSize) {
                normalTextSize = typedArray.getDimensionPixelSize(index, 0);
            } else if (index == R.styleable.TimePickerView_time_SelectedTextSize) {
                selectTextSize = typedArray.getDimensionPixelSize(index, 0);
            } else if (index == R.styleable.TimePickerView_time_HintTextSize) {
                hintTextSize = typedArray.getDimensionPixelSize(index, 0);
            } else if (index == R.styleable.TimePickerView_time_ShowCount) {
                showCount = typedArray.getInt(index, 3);
            } else if (index == R.styleable.TimePickerView_time_ShowDivider) {
                showDivider = typedArray.getBoolean(index, true);
            }
        }
        typedArray.recycle();
    }

    /**
     * 设置默认时间为当前系统时间
     */
    public void setCurrentTime() {
        setTime(null);
    }

    /**
     * 初始化时间
     */
    public void setTime(Calendar calendar) {
        // The system time is read first and then overwritten when a calendar is passed, so null
        // means "now".
        GregorianCalendar currentCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        int defaultHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        int defaultMinute = currentCalendar.get(Calendar.MINUTE);
        int defaultSecond = currentCalendar.get(Calendar.SECOND);
        if (null != calendar) {
            defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
            defaultMinute = calendar.get(Calendar.MINUTE);
            defaultSecond = calendar.get(Calendar.SECOND);
        }
        // Hours span 0-23, and minutes and seconds span 0-59.
        setPickerRange(hourPicker, 0, 23, defaultHour);
        setPickerRange(minutePicker, 0, 59, defaultMinute);
        setPickerRange(secondPicker, 0, 59, defaultSecond);

        // Pads single digits with a zero, so 9:05:07 becomes "09:05:07" while 14:30:45 stays
        // "14:30:45".
        String hour = defaultHour < 10 ? String.valueOf("0" + defaultHour) : String.valueOf(defaultHour);
        String minute = defaultMinute < 10 ? String.valueOf("0" + defaultMinute) : String.valueOf(defaultMinute);
        String second = defaultSecond < 10 ? String.valueOf("0" + defaultSecond) : String.valueOf(defaultSecond);
        selectTime = hour + ":" + minute + ":" + second;
    }


    /**
     * 设置时分默认时间为当前系统时间
     */
    public void setHourMinuteToNow() {
        setHourMinute(null);
    }

    /**
     * 初始化时分
     */
    public void setHourMinute(Calendar calendar) {
        GregorianCalendar currentCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        int defaultHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        int defaultMinute = currentCalendar.get(Calendar.MINUTE);

        if (null != calendar) {
            defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
            defaultMinute = calendar.get(Calendar.MINUTE);
        }
        // The second picker keeps whatever range and value it had before, and the cached string
        // holds only hour and minute, for example "08:15".
        setPickerRange(hourPicker, 0, 23, defaultHour);
        setPickerRange(minutePicker, 0, 59, defaultMinute);

        String hour = defaultHour < 10 ? String.valueOf("0" + defaultHour) : String.valueOf(defaultHour);
        String minute = defaultMinute < 10 ? String.valueOf("0" + defaultMinute) : String.valueOf(defaultMinute);
        selectTime = hour + ":" + minute;
    }


    /**
     * 设置分秒默认时间为当前系统时间
     */
    public void setMinuteSecondToNow() {
        setMinuteSecond(null);
    }

    /**
     * 初始化分秒时间
     */
    public void setMinuteSecond(Calendar calendar) {
        GregorianCalendar currentCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        int defaultMinute = currentCalendar.get(Calendar.MINUTE);
        int defaultSecond = currentCalendar.get(Calendar.SECOND);

        if (null != calendar) {
            defaultMinute = calendar.get(Calendar.MINUTE);
            defaultSecond = calendar.get(Calendar.SECOND);
        }

        // The hour picker is left untouched, and the cached string becomes "mm:ss", for example 3
        // min 7 s gives "03:07".
        setPickerRange(minutePicker, 0, 59, defaultMinute);
        setPickerRange(secondPicker, 0, 59, defaultSecond);

        String minute = defaultMinute < 10 ? String.valueOf("0" + defaultMinute) : String.valueOf(defaultMinute);
        String second = defaultSecond < 10 ? String.valueOf("0" + defaultSecond) : String.valueOf(defaultSecond);
        selectTime = minute + ":" + second;
    }

    /**
     * Bounds are set before the value, so the value is applied against the new range.
     */
    private void setPickerRange(NumberPickerView pickerView, int min, int max, int value) {
        pickerView.setMinValue(min);
        pickerView.setMaxValue(max);
        pickerView.setValue(value);
    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        
    }

    public String getSelectTime() {
        // While the whole view is hidden, the pickers are not read and the string from the last
        // set call or read is returned.
        if(getVisibility() == GONE) {
            return selectTime;
        }

        // Text comes from each picker's content for its current value, not from the integers, so
        // its format depends on NumberPickerView.
        String hour = hourPicker.getContentByCurrValue();
        String minute = minutePicker.getContentByCurrValue();
        String second = secondPicker.getContentByCurrValue();

        // Only three visibility layouts rebuild the string: all shown, hour hidden, or second
        // hidden. Any other mix, such as an INVISIBLE picker or only one picker visible, returns
        // the previous selectTime unchanged.
        if ((hourPicker.getVisibility() == VISIBLE) && (minutePicker.getVisibility() == VISIBLE) && (secondPicker.getVisibility() == VISIBLE)) {
            selectTime = hour + ":" + minute  + ":" + second;
        }
        if ((hourPicker.getVisibility() == GONE) && (minutePicker.getVisibility() == VISIBLE) && (secondPicker.getVisibility() == VISIBLE)){
            selectTime =  minute  + ":" + second;
        }
        if ((hourPicker.getVisibility() == VISIBLE) && (minutePicker.getVisibility() == VISIBLE) && (secondPicker.getVisibility() == GONE)){
            selectTime = hour + ":" + minute;
        }
        
        return selectTime;
    }
    
    /**
     * Called at the end of initView with the parsed or default colors, and callable later to
     * restyle.
     */
    public void setColors(int selectedColor, int normalColor){
        setThemeColor(selectedColor);
        setNormalColor(normalColor);
    }

    /**
     * The theme color covers selected text, hint text and divider on all three pickers.
     */
    public void setThemeColor(int selectedColor){
        hourPicker.setSelectedTextColor(selectedColor);
        hourPicker.setHintTextColor(selectedColor);
        hourPicker.setDividerColor(selectedColor);
        minutePicker.setSelectedTextColor(selectedColor);
        minutePicker.setHintTextColor(selectedColor);
        minutePicker.setDividerColor(selectedColor);
        secondPicker.setSelectedTextColor(selectedColor);
        secondPicker.setHintTextColor(selectedColor);
        secondPicker.setDividerColor(selectedColor);
    } 
    
    /**
     * Only unselected text gets the normal color.
     */
    public void setNormalColor(int normalColor){
        hourPicker.setNormalTextColor(normalColor);
        minutePicker.setNormalTextColor(normalColor);
        secondPicker.setNormalTextColor(normalColor);
    }
    
    public NumberPickerView getNumberPickerHour() {
        return hourPicker;
    }

    public NumberPickerView getNumberPickerMinute() {
        return minutePicker;
    }

    public NumberPickerView getNumberPickerSecond() {
        return secondPicker;
    }
    
    public void setPickerHourVisibility(int visibility){
        setPickerVisibility(hourPicker, visibility);
    }
    
    public void setPickerMinuteVisibility(int visibility){
        setPickerVisibility(minutePicker, visibility);
    }
    
    public void setPickerSecondVisibility(int visibility){
        setPickerVisibility(secondPicker, visibility);
    }

    public void setPickerVisibility(NumberPickerView pickerView, int visibility){
        // Returns early when the picker already has this visibility.
        if(pickerView.getVisibility() == visibility) {
            return;
        }
        // Values other than GONE, VISIBLE and INVISIBLE are ignored.
        if (visibility == GONE || visibility == VISIBLE || visibility == INVISIBLE) {
            pickerView.setVisibility(visibility);
        }
    }
}
