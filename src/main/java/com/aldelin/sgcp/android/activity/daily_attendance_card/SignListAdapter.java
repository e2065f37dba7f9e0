/*
 * Chooses one of four row layouts for each SignItem and binds its fields. Type 1 is a complete
 * day, type 2 is a past day without a clock-out time, type 3 is today before clock-in, and type 4
 * is today after clock-in. Today's row with both times falls through to type 1. Types 3 and 4
 * register the clock button ids that SignActivity.onChildClick handles.
 */
package com.aldelin.sgcp.android.activity.daily_attendance_card;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.aldelin.lib.recycler.adapter.BaseViewHolder;
import com.aldelin.lib.recycler.adapter.MultiTypeAdapter;
import com.aldelin.lib.recycler.adapter.animation.ItemViewTypeMap;
import com.aldelin.sgcp.R;

import java.util.List;

/**
 * 签到列表适配器
 */
public class SignListAdapter extends MultiTypeAdapter<SignItem, BaseViewHolder> {
    /**
     * SignActivity passes null here and fills the data later.
     */
    public SignListAdapter(List<SignItem> list) {
        super(list);
    }

    // 动态判断视图类型
    @Override
    protected ItemViewTypeMap<SignItem> createViewFactory() {
        return new ItemViewTypeMap<SignItem>() {
            @Override
            protected int getItemType(SignItem sign, int position) {
                // A past day is judged only by its clock-out time. A day with neither time is also
                // type 2.
                if (sign.isCurrentDay()) {
                    if (TextUtils.isEmpty(sign.getClockInTime())) {
                        // 没有字段显示签到按钮
                        return 3;
                    } else if (TextUtils.isEmpty(sign.getClockOutTime())) {
                        // 已经签到，显示签到时间、签到地点和签退按钮
                        return 4;
                    }
                } else {
                    // 无下班打卡时间，提示缺卡。
                    if (TextUtils.isEmpty(sign.getClockOutTime())) {
                        return 2;
                    }
                }

                return 1;
            }
        };
    }

    // itemType与layout id的对应关系
    @Override
    protected SparseIntArray createLayoutIdMap() {
        SparseIntArray layoutIds = new SparseIntArray(4);
        // Types 1 and 2 share one layout. Type 2 differs only in the texts bindItemView writes.
        layoutIds.put(1, R.layout.item_sign_list);
        // 缺少下班打卡
        layoutIds.put(2, R.layout.item_sign_list);
        // 当天，未签到
        layoutIds.put(3, R.layout.item_sign_list_clock_in);
        // 当天，已签到
        layoutIds.put(4, R.layout.item_sign_list_clock_out);

        return layoutIds;
    }

    // 数据和子view的绑定关系
    @Override
    protected void bindItemView(BaseViewHolder viewHolder, SignItem signItem) {
        // Date, weekday and work times are set for every type, before the per-type fields.
        viewHolder.setText(R.id.tv_date, signItem.getDate());
        viewHolder.setText(R.id.tv_week_day, signItem.getWeekDay());
        viewHolder.setText(R.id.tv_work_start_time, signItem.getWorkStartTime());
        viewHolder.setText(R.id.tv_work_end_time, signItem.getWorkEndTime());
        switch (viewHolder.getItemViewType()) {
            case 3:
                // Both buttons of the not-yet-signed-in layout report clicks; SignActivity answers
                // tv_clock_out with a prompt.
                viewHolder.addOnClickListener(R.id.tv_clock_in).addOnClickListener(R.id.tv_clock_out);
                break;
            case 4:
                viewHolder.setText(R.id.tv_clock_in_time, signItem.getClockInTime());
                viewHolder.setText(R.id.tv_clock_in_location, signItem.getClockInLocation());
                viewHolder.addOnClickListener(R.id.tv_clock_out_second);
                break;
            case 2:
                viewHolder.setText(R.id.tv_clock_in_time, signItem.getClockInTime());
                // The clock-out title is replaced with 缺卡, and the worked hours show 0h, since
                // there is no clock-out time.
                viewHolder.setText(R.id.tv_clock_out_time_title, "缺卡");
                viewHolder.setText(R.id.tv_clock_in_location, signItem.getClockInLocation());
                viewHolder.setText(R.id.tv_clock_out_location, signItem.getClockOutLocation());
                viewHolder.setText(R.id.tv_work_hours_count, "0h");
                break;
            case 1:
                viewHolder.setText(R.id.tv_clock_in_time, signItem.getClockInTime());
                viewHolder.setText(R.id.tv_clock_out_time, signItem.getClockOutTime());
                viewHolder.setText(R.id.tv_clock_in_location, signItem.getClockInLocation());
                viewHolder.setText(R.id.tv_clock_out_location, signItem.getClockOutLocation());
                viewHolder.setText(R.id.tv_work_hours_count, signItem.getWorkHoursCount());
                break;
            // getItemType only returns 1 to 4, so nothing else reaches here.
            default:
                break;
        }
    }
}
