/*
 * Static helpers that fetch choice lists from the server, show them as pick dialogs, and hand the
 * picked items back through small callback interfaces. Each public method sends one request
 * through HttpClientManager with a progress indicator and parses the reply into beans. It then
 * passes the beans to a private helper that builds labels in the same order as the bean list, so a
 * picked index maps straight back to its bean. Server errors are shown as a toast. The dictionary,
 * transfer and host dialogs return one item; the contact and cooperating-unit dialogs are
 * multi-choice and return a list.
 */
package com.aldelin.sgcp.android.activity.issue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.MultiOptionDialog;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.lib.util.JsonUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.bean.PendingIssueBtn;
import com.aldelin.sgcp.android.activity.issue.bean.UnitBean;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.User;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件的一些dialog
 */
public class IssueDialogs {

    /**
     * 字典弹窗
     *
     * @param activity     Activity
     * @param dictTypeName 字典名
     * @param callback     点击回调
     */
    public static void showDictDialog(final Activity activity, final String dictTypeName,
                               final OptionCallback callback) {
        // The dictionary is requested by its domain name, which also becomes the dialog title.
        HashMap<String, String> params = new HashMap<>();
        params.put("domainName", dictTypeName);
        HttpClientManager.init(activity).sendRequestWithProgress(new HttpSender(activity, HttpClientManager
                .getInstance().getHttpClient(), activity.getString(R.string.action_dicts),
                ParamEncoder.encode(params),
                null, false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... requestCode) {
                // The reply is parsed as a bare array with no emptiness check or try block, unlike
                // the unit helpers below.
                final List<PropertyDict> tmpDicts = JsonUtils.fromJsonListCached(result, PropertyDict.class);
                showDictOptions(dictTypeName, tmpDicts, activity, callback);
            }

            @Override
            public void recordError(String error, int... errorCode) {
                ToastUtil.show(error, false);
            }
        }, 0));
    }

    private static void showDictOptions(final String dictTypeName, final List<PropertyDict> dicts, final Activity activity,
                                 final OptionCallback callback) {
        // Labels are the display names in list order, so the index which from the dialog selects
        // the matching entry in dicts.
        final List<String> options = new ArrayList<>();
        for (PropertyDict dict : dicts) {
            options.add(dict.getDisplayName());
        }
        DialogUtils.showSingleOptionDialog(activity, options, dictTypeName, new SingleOptionDialog.SingleOptionDialogListener() {
            @Override
            public void onSingleOptionItemSelected(String string, int which) {
                // The callback receives both the label and the matching dictionary entry.
                callback.onSelected(string, dicts.get(which));
            }
        });
    }

    /**
     * Receives the picked label together with its PropertyDict.
     */
    public interface OptionCallback {
        void onSelected(String string, PropertyDict propertyDict);
    }

    /**
     * 转办单位弹窗
     *
     * @param activity Activity
     * @param params   参数
     * @param callback 点击回调
     */
    public static void showTransferUnitDialog(final Activity activity, Map<String, String> params, final UnitCallback callback) {
        // The transfer reply is a bare array of units. An empty reply or empty list shows nothing
        // and gives no message. Any exception during parsing is caught and only logged.
        HttpClientManager.init(activity).sendRequestWithProgress(new HttpSender(activity, HttpClientManager
                .getInstance().getHttpClient(), activity.getString(R.string.action_issue_get_transfer_unit),
                ParamEncoder.encode(params),
                null, false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... requestCode) {
                try {
                    if (!TextUtils.isEmpty(result)) {
                        List<UnitBean> units = JsonUtils.fromJsonListCached(result, UnitBean.class);
                        if (units != null && units.size() > 0) {
                            showUnitOptions(activity, "转办单位", units, callback);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void recordError(String error, int... errorCode) {
                ToastUtil.show(error, false);
            }
        }, 0));
    }

    /**
     * Shared by the transfer and host dialogs; typeName is used as the dialog title.
     */
    private static void showUnitOptions(final Activity activity, final String typeName,
                                 final List<UnitBean> units, final UnitCallback callback) {
        List<String> options = new ArrayList<>();
        for (UnitBean unit : units) {
            options.add(unit.getLabel());
        }
        DialogUtils.showSingleOptionDialog(activity, options, typeName, new SingleOptionDialog.SingleOptionDialogListener() {
            @Override
            public void onSingleOptionItemSelected(String string, int which) {
                callback.onUnitSelected(units.get(which));
            }
        });
    }

    /**
     * Receives the single unit picked.
     */
    public interface UnitCallback {
        void onUnitSelected(UnitBean unit);
    }

    /**
     * 主办单位弹窗
     *
     * @param activity Activity
     * @param title    标题
     * @param params   参数
     * @param callback 点击回调
     */
    public static void showHostUnitDialog(final FragmentActivity activity, final String title,
                                          Map<String, String> params, final UnitCallback callback) {
        HttpClientManager.init(activity).sendRequestWithProgress(new HttpSender(activity, HttpClientManager
                .getInstance().getHttpClient(), activity.getString(R.string.action_issue_get_host_unit),
                ParamEncoder.encode(params),
                null, false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... requestCode) {
                try {
                    // Unlike the transfer reply, this one is an object wrapping the array under
                    // autoCompletePersonnelDatas. A reply without that key throws JSONException,
                    // which is only logged, so no dialog or toast appears.
                    JSONObject jsStr = new JSONObject(result);
                    String units = jsStr.getJSONArray("autoCompletePersonnelDatas").toString();
                    if (!TextUtils.isEmpty(units)) {
                        List<UnitBean> list = JsonUtils.fromJsonListCached(units, UnitBean.class);
                        if (list != null && list.size() > 0) {
                            showUnitOptions(activity, title, list, callback);
                        } else {
                            // Shown when the wrapped array parses to an empty or null list.
                            ToastUtil.show("无主办单位", false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void recordError(String error, int... errorCode) {
                ToastUtil.show(error, false);
            }
        }, 0));
    }

    /**
     * 主办单位联系人弹窗
     *
     * @param activity Activity
     * @param title    弹窗标题
     * @param params   参数
     * @param callback 点击回调
     */
    public static void showHostContactsDialog(final Activity activity, final String title,
                                       Map<String, String> params, final UserSelectCallback callback) {
        HttpClientManager.init(activity).sendRequestWithProgress(new HttpSender(activity, HttpClientManager
                .getInstance().getHttpClient(), activity.getString(R.string.action_issue_get_host_unit_contacts),
                ParamEncoder.encode(params),
                null, false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... requestCode) {
                // Parsed with fromJsonList rather than the cached variant, and without a try
                // block. An empty or null list shows the no-contacts toast instead of a dialog.
                List<User> units = JsonUtils.fromJsonList(result, User.class);
                if (units != null && units.size() > 0) {
                    showContactOptions(units, activity, title, callback);
                }else {
                    ToastUtil.show("无联系人", false);
                }
            }

            @Override
            public void recordError(String error, int... errorCode) {
                ToastUtil.show(error, false);
            }
        }, 0));
    }

    private static void showContactOptions(final List<User> users, final Activity activity, final String title,
                                    final UserSelectCallback callback) {
        List<String> options = new ArrayList<>();
        for (User user : users) {
            options.add(user.getName());
        }
        DialogUtils.showMultiOptionDialog(activity, options, null, title, new MultiOptionDialog
                .MultiOptionDialogListener() {
            @Override
            public void onMultiOptionItemSelected(List<Integer> checkedList, List<String> checkedText) {
                // checkedList holds positions in options, which line up with users. Checking rows
                // 0 and 2 returns the first and third users, in checkedList order.
                List<User> userList = new ArrayList<>();
                for (Integer integer : checkedList) {
                    userList.add(users.get(integer));
                }
                callback.onUsersSelected(userList);
            }
        });
    }

    /**
     * Receives every user checked, possibly none.
     */
    public interface UserSelectCallback {
        void onUsersSelected(List<User> users);
    }

    /**
     * 协办单位弹窗
     *
     * @param activity   Activity
     * @param optionType 交办或转办
     * @param params     参数
     * @param callback   点击回调
     */
    public static void showCooperateUnitDialog(final Activity activity, final String optionType,
                                        Map<String, String> params, final UnitListCallback callback) {
        // Only 交办 and 转办 select an endpoint. 交办 uses the host-unit address and 转办 the
        // transfer-unit address, so cooperating units come from the same lists as the main unit
        // for that action.
        String url = "";
        if ("交办".equals(optionType)) {
            url = activity.getString(R.string.action_issue_get_host_unit);
        } else if ("转办".equals(optionType)) {
            url = activity.getString(R.string.action_issue_get_transfer_unit);
        }
        HttpClientManager.init(activity).sendRequestWithProgress(new HttpSender(activity, HttpClientManager
                .getInstance().getHttpClient(), url,
                ParamEncoder.encode(params),
                null, false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... requestCode) {
                try {
                    if (!TextUtils.isEmpty(result)) {
                        final List<UnitBean> units;
                        String unitString = "";
                        // The reply shape follows the endpoint. For 交办 the array under
                        // autoCompletePersonnelDatas is pulled out of the object; for 转办 the reply
                        // already is the array.
                        if ("交办".equals(optionType)) {
                            JSONObject jsStr = new JSONObject(result);
                            JSONArray unitsArray = jsStr.getJSONArray("autoCompletePersonnelDatas");
                            unitString = unitsArray.toString();
                        } else if ("转办".equals(optionType)) {
                            unitString = result;
                        }
                        units = JsonUtils.fromJsonListCached(unitString, UnitBean.class);
                        if (units != null && units.size() > 0) {
                            showCooperateUnitOptions(activity, units, callback);
                        }else {
                            ToastUtil.show("无协办单位", false);
                        }
                    }
                } catch (Exception e) {
                    // Failures here are only logged; no dialog or toast appears.
                    e.printStackTrace();
                }
            }

            @Override
            public void recordError(String error, int... errorCode) {
                ToastUtil.show(error, false);
            }
        }, 0));
    }

    /**
     * Multi-choice variant titled 协助单位. Checked positions are mapped back to units in checkedList
     * order, as in showContactOptions.
     */
    private static void showCooperateUnitOptions(Activity activity, final List<UnitBean> units, final UnitListCallback callback) {
        List<String> options = new ArrayList<>();
        for (UnitBean unit : units) {
            options.add(unit.getLabel());
        }
        DialogUtils.showMultiOptionDialog(activity, options, null, "协助单位", new MultiOptionDialog.MultiOptionDialogListener() {
            @Override
            public void onMultiOptionItemSelected(List<Integer> checkedList, List<String> checkedText) {
                List<UnitBean> checkedUnit = new ArrayList<>();
                for (Integer index : checkedList) {
                    checkedUnit.add(units.get(index));
                }
                callback.onUnitsSelected(checkedUnit);
            }
        });
    }

    /**
     * Receives every unit checked.
     */
    public interface UnitListCallback {
        void onUnitsSelected(List<UnitBean> units);
    }

    /**
     * Turns the pending-issue flags into action labels in a fixed order: 结案审核, 县级退办, 单位申请退办. With
     * only the first and third flags set, the result is 结案审核 then 单位申请退办; with none set, the list
     * is empty.
     */
    public static ArrayList<String> getPendingIssueOptions(PendingIssueBtn pendingIssueBtn) {
        ArrayList<String> labels = new ArrayList<>();
        if (pendingIssueBtn.isJashRadio()) {
            labels.add("结案审核");
        }
        if (pendingIssueBtn.isDoBackRadio()) {
            labels.add("县级退办");
        }
        if (pendingIssueBtn.isUnitBackRadio()) {
            labels.add("单位申请退办");
        }
        return labels;
    }

}
