/*
 * Settings screen: it shows the app version, the current user's name and organization, and rows
 * that open the password, about and user-info screens, check for an update, or log out. The view
 * is inflated once in onCreateView. Each onResume rebuilds the custom action bar and starts a
 * thread that fetches the user profile into CommonVariable.currentUser, then posts a message to
 * userInfoHandler, which fills the name and organization on the handler's thread. Every click goes
 * through onClick. The update path downloads the reported APK when it is newer and installs it
 * only if its signatures match the installed app's. A confirmed logout ends in exitToLogin.
 */
package com.aldelin.sgcp.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.LoginActivity;
import com.aldelin.sgcp.bean.User;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.file.DownloadTask;
import com.aldelin.sgcp.util.file.FileUtils;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.UrlUtil;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingCommonFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SettingCommonFragment.class.getSimpleName();
    /**
     * Host activity, stored in onAttach; inflateActionBar reads its support action bar from here.
     */
    private AppCompatActivity activity;
    private View rootView;
    private TextView titleText;
    private ImageView addIcon, searchIcon, backIcon;
    private Spinner spinner;

    private RelativeLayout safeLayout, userInfoLayout;
    private TextView passwordText, nameText, orgText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an AppCompatActivity, which
        // getSupportActionBar needs.
        activity = (AppCompatActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no container layout params are applied; the fragment manager
        // attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_setting, null);
        initViews();
        try {
            // Reads this package's versionName from the package manager; if the package is not
            // found, the label keeps its layout text.
            String versionName = GlobalApplication.getInstance().getPackageManager().getPackageInfo(GlobalApplication.getInstance().getPackageName(), 0).versionName;
            ((TextView) rootView.findViewById(R.id.versionNameId)).setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void initViews() {
        safeLayout = (RelativeLayout) rootView.findViewById(R.id.setting_basic_safe);
        passwordText = (TextView) rootView.findViewById(R.id.update_userLoginPwdId);
        // The version type picks the summary under the password row; a value matching neither
        // branch leaves the layout's own text.
        if (CommonVariable.versionType.equals("cmcc")) {

            passwordText.setText(R.string.setting_common_saft_summary);
        } else if (CommonVariable.versionType.equals("cdma")) {
            passwordText.setText(R.string.saft_text_password);
        }
        safeLayout.setOnClickListener(this);
        rootView.findViewById(R.id.setting_other_about).setOnClickListener(this);
        View checkupdateView = rootView.findViewById(R.id.setting_other_checkupdate);
        checkupdateView.setOnClickListener(this);
        rootView.findViewById(R.id.setting_logout).setOnClickListener(this);
        userInfoLayout = (RelativeLayout) rootView.findViewById(R.id.userinfo_relative);
        nameText = (TextView) rootView.findViewById(R.id.setting_info_name);
        orgText = (TextView) rootView.findViewById(R.id.setting_info_org);
        userInfoLayout.setOnClickListener(this);
        if ("internet".equals("internet")) {
            checkupdateView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume because SettingSafeFragment installs its own custom view on the
        // same action bar, and coming back here must restore this one.
        initActionBar();
        // A new thread starts on each resume, so repeated resumes can run several fetches; each
        // posts its own message and the last to finish sets the shown text.
        new Thread(loadUserInfoTask).start();
    }


    private void initActionBar() {
        // Requires a support action bar on the host: with none, inflateActionBar returns null and
        // the next lookup throws NullPointerException.
        View actionbarView = inflateActionBar(R.layout.activity_moodlog_actionbar);
        titleText = ((TextView) actionbarView.findViewById(R.id.moodlog_title));
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.setting);
        titleText.setOnClickListener(this);
        addIcon = ((ImageView) actionbarView.findViewById(R.id.moodlog_addId));
        addIcon.setImageResource(R.drawable.cancel);
        addIcon.setVisibility(View.GONE);
        searchIcon = ((ImageView) actionbarView.findViewById(R.id.moodlog_searchId));
        searchIcon.setVisibility(View.GONE);
        spinner = ((Spinner) actionbarView.findViewById(R.id.moodlog_spinner));
        spinner.setVisibility(View.GONE);
        // The back icon and the title share one case in onClick, and both finish the host
        // activity.
        backIcon = ((ImageView) actionbarView.findViewById(R.id.moodlog_icon));
        backIcon.setImageResource(R.drawable.icon_back);
        backIcon.setOnClickListener(this);
    }

    /**
     * Clears the bar title, hides the home icon, enables custom views and sets the inflated layout
     * to fill the whole bar; returns null when the host has no support action bar.
     */
    private View inflateActionBar(int resId) {
        //得到ActionBar  
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            //得到布局填充器  
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(resId, null);
            // 把自定的布局添加到上面
            actionBar.setCustomView(view, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            return view;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // A transaction is begun on every click, even for cases that never commit it; an
        // uncommitted transaction is simply dropped.
        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.setting_basic_safe:
                // One version type pushes SettingSafeFragment into content_frame, the other pushes
                // PwdUpdateFragment into the activity's root content view, and any other value
                // does nothing; addToBackStack lets Back return to this screen.
                if (CommonVariable.versionType.equals("cmcc")) {
                    transaction.replace(R.id.content_frame, new SettingSafeFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else if (CommonVariable.versionType.equals("cdma")) {
                    transaction.replace(android.R.id.content, new PwdUpdateFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                break;
            case R.id.setting_other_about:
                transaction.replace(R.id.content_frame, new SettingAboutFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.setting_other_checkupdate:
                // Passes the update action path and the version type, which checkUpdate sends as
                // the "versionType" parameter.
                checkUpdate(getString(R.string.action_update_app),
                        CommonVariable.versionType);
                break;
            case R.id.userinfo_relative:
                transaction.replace(R.id.content_frame, new UpdateUserInfoFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.moodlog_icon:
            case R.id.moodlog_title:
                // Unlike SettingSafeFragment, which pops the back stack, this closes the whole
                // host activity.
                getActivity().finish();
                break;
            case R.id.setting_logout:
                // The cache is cleared before the dialog opens, so it is gone even if the user
                // then cancels.
                FileUtils.clearCache();
                showLogoutDialog();

                break;
        }
    }

    /**
     * Confirmation dialog for logout; only the positive button leads to leaving the screen.
     */
    private void showLogoutDialog() {
        DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(getActivity());
        builder.setTitle(
                getString(R.string.dialog_tip))
                .setMessage(
                        getString(R.string.sure_quit))
                .setPositiveButton(new DialogHelper.DialogBuilder.ButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View buttonView) {
                        if ("internet".equals("internet")) {
                            exitToLogin();
                        } else {
                            logout();
                        }
                        return false;
                    }
                })
                .setNegativeButton(new DialogHelper.DialogBuilder.ButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View buttonView) {
                        return false;
                    }
                })
                .show();
    }

    /**
     * Posts the current user's id to the logout action. The cookie loop only logs each cookie's
     * domain and name at error level. Both the success and the error callback call exitToLogin, so
     * the user reaches the login screen even when the server call fails.
     */
    private void logout() {
        String url = getString(R.string.action_logout);
        List<BasicNameValuePair> basicNameValuePair = new ArrayList<BasicNameValuePair>();
        HttpClientManager client = HttpClientManager.init(getActivity());
        // init prepares the shared HttpClientManager; the HttpSender below then takes its client
        // through getInstance.
        CookieStore mcookieStore = client.getHttpClient().getCookieStore();
        if (mcookieStore != null) {
            List<Cookie> cookies = mcookieStore.getCookies();
            if (cookies != null && cookies.size() > 0) {
                for (Cookie cookie : cookies) {
                    Log.e(TAG, "logOut: getDomain= " + cookie.getDomain());
                    Log.e(TAG, "logOut: getName= " + cookie
                            .getName());
                }
            }
        }
        // Requires CommonVariable.currentUser to be loaded; while it is null this line throws
        // NullPointerException.
        basicNameValuePair.add(new BasicNameValuePair("userId", CommonVariable.currentUser.getId()));
        HttpSender httpSender = new HttpSender(getActivity(),
                HttpClientManager.getInstance()
                .getHttpClient(), url,
                basicNameValuePair,
                null, false, true, new EventRecorder() {
            @Override
            public void recordEvent(String context, int... value) {
                exitToLogin();
            }

            @Override
            public void recordError(String errorString, int... errorCode) {
                exitToLogin();
            }
        }, new int[]{0});
        client.sendRequestWithProgress(httpSender);
    }

    /**
     * Sends the exit broadcast so receivers registered for that action can close themselves, then
     * opens LoginActivity and finishes the host. The null check covers callbacks that arrive after
     * the fragment has detached.
     */
    private void exitToLogin() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction("com.aldelin.action.exit.app");
            activity.sendBroadcast(intent);
            Intent i = new Intent(activity, LoginActivity.class);
            // If LoginActivity is already in the task, CLEAR_TOP finishes every activity above it
            // instead of stacking a second login screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
            activity.finish();
        }
    }

    /**
     * Returns at once when the action path is empty. Otherwise it posts versionType and expects a
     * JSON reply with "url" and "version" fields. A reply that is null or empty ends with no
     * message to the user.
     */
    private void checkUpdate(final String action_updata, String versionType) {
        if (TextUtils.isEmpty(action_updata)) {
            return;
        }
        List<BasicNameValuePair> basicNameValuePair = new ArrayList<BasicNameValuePair>();
        basicNameValuePair.add(new BasicNameValuePair("versionType",
                versionType));
        HttpClientManager client = HttpClientManager.init(getActivity());
        HttpSender httpSender = new HttpSender(
                getActivity(),
                HttpClientManager.getInstance().getHttpClient(),
                action_updata,
                basicNameValuePair,
                null,
                false,
                true,
                new EventRecorder() {
                    @Override
                    public void recordEvent(String context, int... value) {
                        String urlName;
                        try {
                            if (context != null && !context.equals("")) {
                                JSONObject jsonObject = new JSONObject(context);
                                urlName = jsonObject.getString("url");
                                // The version must be a JSON string, because get returns the raw
                                // value and it is cast straight to String.
                                String versionNumber = (String) jsonObject
                                        .get("version");
                                // ToastUtil.isNewVersion decides; when it says no, the user only
                                // sees the latest-version toast.
                                if (ToastUtil.isNewVersion(versionNumber)) {

                                    String downloadUrl = UrlUtil.buildInternetUrl(urlName);

                                    // Backslashes in the URL become forward slashes, so
                                    // "apk\app.apk" turns into "apk/app.apk". The file name is the
                                    // update_apk_name string plus the version plus ".apk"; version
                                    // "2.1" gives that name followed by "2.1.apk".
                                    DownloadTask task = new DownloadTask(downloadUrl.replaceAll("\\\\", "/"), getString(R.string.update_apk_name) + jsonObject.getString("version") + ".apk") {
                                        @Override
                                        public void onDownloadSuccess(String filePath) {
                                            // Installs only when the downloaded archive carries
                                            // this app's package name and the same signature set;
                                            // any other result shows the update-failed toast.
                                            if (isSignedLikeInstalledApp(filePath)) {
                                                AppHelper.installApk(getActivity(), filePath);
                                            } else {
                                                Toast.makeText(
                                                        GlobalApplication.getInstance(),
                                                        GlobalApplication.getInstance().getString(R.string.version_update_fail),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    };
                                    // showProgressDialog returns the task itself, so the download
                                    // starts with a progress dialog attached.
                                    task.showProgressDialog(getActivity()).execute();
                                } else {
                                    Toast.makeText(
                                            getActivity().getApplicationContext(),
                                            getString(R.string.latest_version_number),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            // Reached when the reply is not valid JSON or lacks the "url" or
                            // "version" key.
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    getString(R.string.version_update_fail_tip),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }


                    @Override
                    public void recordError(String errorString, int... errorCode) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.version_update_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                }, new int[]{
                0});
        client.sendRequestWithProgress(httpSender);
    }

    /**
     * Parses the archive's package info with its signatures. It returns false if the file cannot
     * be parsed, belongs to a different package, or has no signatures. Otherwise it compares the
     * archive's signature set with the installed app's.
     */
    private boolean isSignedLikeInstalledApp(String filePath) {
        Context context = GlobalApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Set comparison ignores order and duplicates: archive {A} against installed {A} gives
            // true, while {A, B} against {A} gives false.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // Only reached if this app's own package cannot be found; the download is then treated
            // as unsigned.
            return false;
        }
    }

    /**
     * 加载用户信息任务
     */
    Runnable loadUserInfoTask = new Runnable() {

        @Override
        public void run() {
            // Runs on the thread started in onResume. It stops if the fragment has already
            // detached, since the host supplies both the context and the action string.
            FragmentActivity host = getActivity();
            if (host == null) {
                return;
            }
            HttpSender sender = new HttpSender(
                    host, HttpClientManager.getInstance()
                    .getHttpClient(),
                    host.getString(R.string.action_get_user_info), null,
                    false, null,
                    false, true, null, new int[0]);
            // doGet blocks this worker thread until the server answers, which is why this runs off
            // the main thread.
            String response = sender.doGet();
            try {
                // A reply Gson cannot parse leaves the previous currentUser unchanged, while a
                // null reply makes Gson return null and clears it.
                CommonVariable.currentUser = new Gson().fromJson(
                        response,
                        new TypeToken<User>() {
                        }.getType());
            } catch (JsonSyntaxException e) {
            }
            // The message is sent whether or not parsing worked; it only signals that the fetch is
            // over, and the handler reads currentUser itself.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value", "请求结果");
            msg.setData(data);
            userInfoHandler.sendMessage(msg);

        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, normally
     * the main thread, so handleMessage may touch the text views.
     */
    Handler userInfoHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String val = msg.getData().getString("value");
            User user = CommonVariable.currentUser;
            // With no user loaded, the name and organization keep their previous text.
            if (user == null) {
                return;
            }
            nameText.setText(user.getName());
            orgText.setText(user.getOrganization().getOrgName());
        }
    };
}
