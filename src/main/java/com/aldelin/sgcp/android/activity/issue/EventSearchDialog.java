/*
 * Collects event search criteria in a dialog: a status from a fixed list, a start and an end date
 * from pickers, and a typed address. When OK is pressed, it hands the four strings to the
 * registered listener. initView binds the views and click handlers, then sets the show and dismiss
 * animations and a white background. onClick routes each tapped view to a picker, the submit
 * action or dismissal. The end-date picker refuses a date earlier than the chosen start date.
 */
package com.aldelin.sgcp.android.activity.issue;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.aldelin.lib.dialog.CustomBaseDialog;
import com.aldelin.lib.dialog.DatePickerDialog;
import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.lib.util.DateParser;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.InputView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 事件搜索条件弹窗
 */
public class EventSearchDialog extends CustomBaseDialog implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    /**
     * The address field gets no click listener in bindClickListeners, so its value is whatever the
     * user types.
     */
    private InputView statusInput,startTimeInput,endTimeInput,addressInput;
    /**
     * May be null, in which case OK does nothing.
     */
    private OnSearchSubmitListener listener;

    public EventSearchDialog(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        okButton=(Button)findViewById(R.id.btn_ok);
        cancelButton=(Button)findViewById(R.id.btn_cancel);
        statusInput=(InputView)findViewById(R.id.input_event_status);
        startTimeInput=(InputView)findViewById(R.id.input_start_time);
        endTimeInput=(InputView)findViewById(R.id.input_end_time);
        addressInput=(InputView) findViewById(R.id.input_address);
        bindClickListeners();
        // The entry and exit animation objects get the same 500L value before being passed to
        // showAnim and dismissAnim.
        com.flyco.a.a.a_2 bas_in = new com.flyco.a.a.a_2();
        com.flyco.a.b.a_2 bas_out = new com.flyco.a.b.a_2();
        bas_in.a(500L);
        bas_out.a(500L);
        showAnim(bas_in).dismissAnim(bas_out);
        backgroundColor(Color.parseColor("#ffffff"));

    }
    public void bindClickListeners(){
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        statusInput.setOnClickListener(this);
        startTimeInput.setOnClickListener(this);
        endTimeInput.setOnClickListener(this);
    }
    @Override
    protected int getContentViewResId() {
        return R.layout.my_event_search_layout;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_ok:
                if(listener!=null){
                    // The dialog stays open after submitting; only cancel or another view
                    // dismisses it. The argument order is status, address, start, end, matching
                    // OnSearchSubmitListener.
                    listener.onSubmit(statusInput.getContent(),addressInput.getContent(),startTimeInput.getContent(),endTimeInput.getContent());
                }
                break;
            case R.id.input_event_status:
                // The chosen label text itself, not its index, becomes the status value, so the
                // listener receives one of these five strings.
                List<String> eventStatus=new ArrayList<String>();
                eventStatus.add("未受理");
                eventStatus.add("已受理");
                eventStatus.add("已结案");
                eventStatus.add("已办理");
                eventStatus.add("已回复");
                DialogUtils.showSingleOptionDialog(getContext(), eventStatus, "状态选择", new SingleOptionDialog.SingleOptionDialogListener() {
                    @Override
                    public void onSingleOptionItemSelected(String result, int indexSelected) {
                        statusInput.setContent(result);
                    }
                });
                break;
            case R.id.input_start_time:
                // The start date is not checked against an already chosen end date; only the end
                // picker compares the two.
                DialogUtils.showDatePickerDialog(getContext(), 1, new Date(), new DatePickerDialog.DatePickerListener() {
                    @Override
                    public void onDatePickResult(String resultDate, String year, String month, Date date) {
                        startTimeInput.setContent(resultDate);
                    }
                });
                break;
            case R.id.input_end_time:
                DialogUtils.showDatePickerDialog(getContext(), 1, new Date(), new DatePickerDialog.DatePickerListener() {
                    @Override
                    public void onDatePickResult(String resultDate, String year, String month, Date date) {
                        // Both dates are parsed as yyyy-MM-dd. Because after is strict, equal days
                        // pass. A start on the 10th with an end picked on the 9th shows the toast
                        // and leaves the end field unchanged.
                        if (!TextUtils.isEmpty(startTimeInput.getText())) {
                            try {
                                Date startDate = DateParser.parseDate(startTimeInput.getText(), "yyyy-MM-dd");
                                Date endDate = DateParser.parseDate(resultDate, "yyyy-MM-dd");
                                if (startDate.after(endDate)) {
                                    ToastUtil.show("开始时间不能在结束时间之后", false);
                                    return;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        endTimeInput.setContent(resultDate);
                    }
                });
                break;
            // Cancel falls through to default, so any other registered view id also dismisses the
            // dialog.
            case R.id.btn_cancel:
            default:dismiss();
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public EventSearchDialog setListener(OnSearchSubmitListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnSearchSubmitListener{
        public void onSubmit(String status,String address,String startTime,String endTime);
    }
}
