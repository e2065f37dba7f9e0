/*
 * Shows a form for adding, editing or viewing one service team member, with the mode and the
 * member taken from the fragment arguments in onAttach, which therefore runs before onCreateView
 * uses them. onCreateView inflates the layout and looks up the inputs. It then builds a FormBinder
 * whose starting values come from getFormData, and binds it to the layout with this fragment as
 * the listener, so onBind can disable fields in View mode. The custom action bar supplies cancel,
 * submit and an organization drawer toggle, all routed through onClick. Submit collects the form
 * values, adds the current organization and, in Edit mode, the member's base id, validates them
 * and posts them. On success the fragment pops itself off the back stack.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.ServiceTeamMember;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.field.FieldAnnotations;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.dialog.YearTitleDatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ServiceTeamMemberEditFragment extends Fragment implements View.OnClickListener,
        FormBinder.FieldListener {

    /**
     * Set in onAttach by casting the host, so a host that is not a GridActivity throws
     * ClassCastException there.
     */
    private GridActivity activity;
    private View contentView;
    /**
     * Null when no arguments were given: then no title is set, submit stays visible, and clicking
     * it does nothing because onClick only handles Add and Edit.
     */
    private Action action;
    /**
     * Absent in Add mode, since the add path passes only the action; getFormData then supplies no
     * member values.
     */
    private ServiceTeamMember member;

    private InputView nameInput;
    private InputView genderInput;
    private InputView unitInput;
    private InputView unitJobInput;
    private InputView jobInput;
    private InputView mobileInput;
    private InputView homePhoneInput;
    private InputView remarkInput;
    private InputView birthdayInput;

    private ImageButton submitButton;
    private ImageButton cancelButton;
    private TextView titleText;
    private ImageButton orgButton;
    /**
     * Created in onCreateView; submit reads values from it and validates with it, so it must not
     * run before the view exists.
     */
    private FormBinder formValidator;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (GridActivity) activity;
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // These keys must match the ones the list fragment writes into the bundle.
            action = (Action) arguments.getSerializable("action");
            member = (ServiceTeamMember) arguments.getSerializable("ServiceTeamMember");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_service_team_member_edit, container, false);
        initInputViews();
        // The anonymous subclass feeds the binder its starting values, keyed by view id, from
        // getFormData.
        formValidator = new FormBinder() {
            @Override
            protected SparseArray<Object> createTagValues() {
                return getFormData();
            }
        };
        // The listener is registered before bindFields, so any per-field callback made while
        // binding reaches onBind.
        formValidator.setChangeListener(this);
        formValidator.bindFields(contentView, "ServiceMember");
        initActionBar();
        return contentView;
    }

    private void initInputViews() {
        nameInput = (InputView) contentView.findViewById(R.id.inputview_teammember_name);
        jobInput = (InputView) contentView.findViewById(R.id.inputview_teammember_job);
        unitJobInput = (InputView) contentView.findViewById(R.id.inputview_teammember_unitjob);
        unitInput = (InputView) contentView.findViewById(R.id.inputview_teammember_unit);
        genderInput = (InputView) contentView.findViewById(R.id.inputview_teammember_gender);
        mobileInput = (InputView) contentView.findViewById(R.id.inputview_teammember_mobile);
        homePhoneInput = (InputView) contentView.findViewById(R.id.inputview_teammember_homephone);
        remarkInput = (InputView) contentView.findViewById(R.id.inputview_teammember_remark);
        birthdayInput = (InputView) contentView.findViewById(R.id.inputview_teammember_birthday);
        // The birthday is picked through a dialog instead of typed, so clicks on this input go to
        // onClick and then showBirthdayPicker.
        birthdayInput.setOnClickListener(this);
    }

    private void initActionBar() {
        View actionBar = inflateActionBar(R.layout.activity_list_fragment_actionbar);
        titleText = (TextView) actionBar.findViewById(R.id.tv_actionbar_title);
        // The shared action bar layout's search button serves as cancel here; onClick matches it
        // by the search id and pops the back stack.
        cancelButton = (ImageButton) actionBar.findViewById(R.id.imgbtn_actionbar_search);
        orgButton = (ImageButton) actionBar.findViewById(R.id.imgbtn_actionbar_select_org);
        // The layout's add button serves as submit; onClick matches it by the add id.
        submitButton = (ImageButton) actionBar.findViewById(R.id.imgbtn_actionbar_add);

        cancelButton.setImageResource(R.drawable.cancel);
        cancelButton.setOnClickListener(this);
        submitButton.setImageResource(R.drawable.sumbit);
        submitButton.setOnClickListener(this);
        orgButton.setImageResource(R.drawable.org_normal);
        orgButton.setOnClickListener(this);

        // View mode is read-only, so the submit button is removed from the layout entirely.
        if (action == Action.View) {
            submitButton.setVisibility(View.GONE);
        } else {
            submitButton.setVisibility(View.VISIBLE);
        }

        titleText.setVisibility(View.VISIBLE);
        updateTitle();
        fillGender();
    }

    /**
     * In Edit or View mode, scans the gender dictionary and writes into the gender input the
     * display name whose id equals the member's gender id. If no entry matches, or the member has
     * no gender, the input is left as it is. Add mode skips this.
     */
    private void fillGender() {
        if (action == Action.Edit || action == Action.View) {
            List<Object> data = new ArrayList<Object>();
            List<PropertyDict> genderDicts = ToastUtil.loadPropertyDicts("性别");
            for (PropertyDict dict : genderDicts) {
                String content = dict.getDisplayName();
                String dictGenderId = dict.getId();
                if (member.getGender() != null && member.getGender().getId().equals(dictGenderId)) {
                    genderInput.setContent(content);
                }
            }

        }
    }

    private void updateTitle() {
        if (action == Action.Add) {
            titleText.setText(getString(R.string.add_service_member));
        } else if (action == Action.Edit) {
            titleText.setText(getString(R.string.update_service_member));
        } else if (action == Action.View) {
            titleText.setText(getString(R.string.view_service_member));
        }
    }

    /**
     * Replaces the support action bar's content with the given layout at full width and height,
     * clearing the title and hiding the home icon. Returns null when the activity has no support
     * action bar.
     */
    private View inflateActionBar(int resId) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(resId, null);
            actionBar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return v;
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Builds the binder's starting values keyed by input view id. The gender id maps to the
     * dictionary name, while the negated gender id carries the member's gender object. Resource
     * ids are positive, so the two entries never collide in one SparseArray.
     */
    protected SparseArray<Object> getFormData() {
        SparseArray<Object> tagValues = new SparseArray<Object>();
        // Put even when member is null, so the gender field in Add mode still knows which
        // dictionary to offer.
        tagValues.put(R.id.inputview_teammember_gender, "性别");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (member != null) {
            tagValues.put(R.id.inputview_teammember_name, member.getName());
            tagValues.put(R.id.inputview_teammember_job, member.getJob());
            tagValues.put(R.id.inputview_teammember_unit, member.getUnit());
            tagValues.put(R.id.inputview_teammember_unitjob, member.getUnitJob());
            tagValues.put(-R.id.inputview_teammember_gender, member.getGender());
            tagValues.put(R.id.inputview_teammember_mobile, member.getMobile());
            tagValues.put(R.id.inputview_teammember_homephone, member.getHomePhone());
            tagValues.put(R.id.inputview_teammember_remark, member.getRemark());
            tagValues.put(R.id.inputview_teammember_birthday, member.getBirthday());
        }

        return tagValues;
    }

    /**
     * Dispatches on the clicked view's id. Submit picks the server action string by mode: Add uses
     * the add action and Edit the update action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgbtn_actionbar_add:
                if (action == Action.Add) {
                    submit(getString(R.string.action_service_team_member_add));
                } else if (action == Action.Edit) {
                    submit(getString(R.string.action_service_team_member_update));
                }
                break;
            case R.id.imgbtn_actionbar_search:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.imgbtn_actionbar_select_org:
                // Toggles the host activity's start drawer, where the organization is chosen.
                if (((GridActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.START)) {
                    ((GridActivity) getActivity()).drawerLayout.closeDrawer(Gravity.START);
                } else {
                    ((GridActivity) getActivity()).drawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.inputview_teammember_birthday:
                showBirthdayPicker();
                break;
            default:
                break;
        }
    }

    /**
     * The action parameter is the request URL string and hides the mode field, which is read as
     * this.action. A mobile number that fails the check ends the submit before anything is
     * validated or sent.
     */
    private void submit(String action) {
        Map params = formValidator.collectValues();
        List<Object> paramsList = new ArrayList<Object>();
        if (!ToastUtil.isValidInput(mobileInput.getContent())) {
            return;
        }
        // The organization id is added only when a global current organization is set.
        if (CommonVariable.CURRENTORGLIST.getCurrentOrg() != null) {
            params.put("serviceTeamMemberBase.org.id",
                    CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
        }
        if (formValidator.validate(params)) {
            if (this.action == Action.Edit) {
                // In Edit mode the base id tells the server which record to update; for example,
                // base id 7 is sent as "7".
                params.put("serviceTeamMemberBase.id", "" + member.getBaseId());
            }
            // On success, shows a toast, hides the soft keyboard and pops back to the list. On
            // error, the returned event text is shown as the toast.
            EventRecorder recoder = new EventRecorder() {
                @Override
                public void recordEvent(String event, int... value) {
                    ToastUtil.showToast("提交成功！", false);
                    ToastUtil.hideSoftInput(activity, contentView);
                    activity.getSupportFragmentManager().popBackStack();
                }

                @Override
                public void recordError(String event, int... value) {
                    ToastUtil.showToast(event, false);
                }
            };
            // Encodes the collected params and sends them to the chosen action through the shared
            // HTTP client, with a progress indicator.
            HttpClientManager
                    .init(activity)
                    .sendRequestWithProgress(
                            new HttpSender(activity, HttpClientManager.getInstance().getHttpClient(),
                                    action, ParamEncoder.encode(params), null, false, true,
                                    recoder, new int[]{-1}));
        }
    }

    /**
     * 显示出生日期选择框
     */
    private void showBirthdayPicker() {
        // Opens on today's date. On confirmation, only the year is written to the input, followed
        // by the year character, so picking 1985 shows "1985年".
        final Calendar calendar = Calendar.getInstance();
        YearTitleDatePickerDialog ad = new YearTitleDatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear + 1);
                        birthdayInput.setText(year + "年");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        ad.show();
        // Looked up after show() so the dialog's view tree exists. The child path assumes the
        // picker's first inner group holds the year, month and day at indexes 0, 1 and 2, so only
        // the year column stays visible.
        DatePicker dp = ad.findDatePicker((ViewGroup) ad.getWindow().getDecorView());
        if (dp != null) {
            ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(0).setVisibility(
                    View.VISIBLE);// 显示年
            ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(1).setVisibility(
                    View.GONE);// 隐藏月
            ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(
                    View.GONE);// 隐藏日
        }
    }

    /**
     * Called by the binder per bound field. View mode disables every one; other modes leave fields
     * as they are.
     */
    @Override
    public void onBind(View view, FieldAnnotations.ActionItem item) {
        if (action == Action.View) {
            view.setEnabled(false);
        }
    }
}
