/*
 * Signs the user in, either with an account and password typed into the form or by drawing an
 * unlock pattern after a lock has been set up, and runs the network calls on a background
 * LoginTask. onResume loads the "LoginActivity" shared preferences, restores the checkbox states,
 * the remembered account and any saved server host and port, and then shows either the form or the
 * lock; onPause writes the account and checkbox states back. attemptLogin and onPatternDetected
 * both start LoginTask. The task posts the login, fetches organization info and then fetches user
 * info, and it stops at the first failure. On success the account and encrypted password are
 * saved, and the user moves on to lock setup or to the main tab screen.
 */
package com.aldelin.sgcp.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import io.reactivex.functions.Consumer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.lib.util.rxpermissions.RxPermissions;
import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.BaseActivity;
import com.aldelin.sgcp.android.service.messagePolling.MessagePollingHelper;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.User;
import com.aldelin.sgcp.util.AesHexCipher;
import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ServerConfig;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.aldelin.sgcp.widget.LockPatternView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via account/password.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, LockPatternView.OnPatternListener {
    /**
     * Takes the Boolean that RxPermissions emits for the permission request made when the privacy
     * box becomes checked.
     */
    boolean permissionsGranted;
    // UI references.
    private EditText accountField;
    private EditText passwordField;

    private TextView leftText;
    private TextView rightText;
    private TextView alarmText;

    private LockPatternView lockPatternView;
    private RelativeLayout lockButtonLayout;

    /**
     * Assigned only in onResume, so it is null during onCreate and onStart; every other method
     * that reads it depends on onResume having run first.
     */
    private SharedPreferences preferences;
    /**
     * Keeps the last non-zero height of the lock button layout seen in onWindowFocusChanged.
     */
    private int headerHeight;
    private CheckBox rememberAccountsCheckBox;
    private CheckBox privacyCheckBox;

    /**
     * These two hold a snapshot of the form fields from the last attemptLogin. A pattern unlock
     * does not set them, so they stay null until the form has been used, and handleResult then
     * skips saving them.
     */
    private String account;
    private String password;
    /**
     * Loaded lazily from the "lockKey" preference the first time a pattern is drawn.
     */
    private String lockKey;
    /**
     * True while the lock view is shown. LoginTask combines it with the "haveLock" preference to
     * decide whether to send the stored credentials.
     */
    private boolean lockShown;

    private ImageButton passwordDeleteButton;
    private ImageButton accountDeleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is first drawn without the status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen density is published globally for other code to use when converting sizes.
        CommonVariable.DENSITY = dm.density;
        setContentView(R.layout.activity_login);
        // Clears the global user and message counters so that returning to this screen does not
        // leave data from the previous session.
        CommonVariable.currentUser = null;
        CommonVariable.msgNum = null;
        CommonVariable.INSTANT_MSG_COUNT = 0;
        // Set up the login form.
        accountField = (EditText) findViewById(R.id.accounts);
        rememberAccountsCheckBox = (CheckBox) findViewById(R.id.remember_accounts_checkbox);
        privacyCheckBox = (CheckBox) findViewById(R.id.privacy_agreement);
        // Only the change to checked triggers the permission request. onResume restores a stored
        // "true" through setChecked after this listener is attached, so a previously accepted
        // agreement requests the permissions again on each resume.
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    requestPermissions();
                }
            }
        });

        passwordField = (EditText) findViewById(R.id.password);


        leftText = (TextView) findViewById(R.id.left_text);
        rightText = (TextView) findViewById(R.id.right_text);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockButtonLayout = (RelativeLayout) findViewById(R.id.lock_btn_layout);
        alarmText = (TextView) findViewById(R.id.lock_alarm);

        alarmText.setText(getText(R.string.lock_pattern) + "");


        // Login starts when the keyboard action id is R.id.login, or IME_NULL as sent by the Enter
        // key. Returning true consumes the event, and any other action is left to the default
        // handling.
        passwordField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int id,
                                                  KeyEvent keyEvent) {
                        if (id == R.id.login || id == EditorInfo.IME_NULL) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });

        View signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        lockPatternView.setOnPatternListener(this);
        rightText.setOnClickListener(this);
        leftText.setOnClickListener(this);

        // The view held in settingDataLinkRoaming has id login_right_text, which onClick routes to
        // showIpConfigDialog. It is hidden below, so on this screen the server dialog is opened
        // through the options menu.
        View settingDataLinkRoaming = findViewById(R.id.login_right_text);
        settingDataLinkRoaming.setOnClickListener(this);
        findViewById(R.id.login_left_text).setOnClickListener(this);
        findViewById(R.id.login_agreement_text).setOnClickListener(this);
        findViewById(R.id.login_btn_layout).setVisibility(View.VISIBLE);
        settingDataLinkRoaming.setVisibility(View.GONE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        accountDeleteButton = (ImageButton) findViewById(R.id.account_delete_img);
        accountDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountField.setText("");
            }
        });
        accountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field has text. INVISIBLE keeps its
                // space in the layout so the field does not shift.
                if (ToastUtil.isNotEmpty(s.toString())) {
                    accountDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    accountDeleteButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordDeleteButton = (ImageButton) findViewById(R.id.pwd_delete_img);
        passwordDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordField.setText("");
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Applies the same rule to the password clear button, based on whether the
                // password text is empty.
                if (ToastUtil.isNotEmpty(s.toString())) {
                    passwordDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    passwordDeleteButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Before layout the height is 0, so the check keeps the previous value rather than
        // overwriting it with zero.
        if (lockButtonLayout.getHeight() > 0)
            headerHeight = lockButtonLayout.getHeight();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Rect outRect = new Rect();
        // The top of the visible display frame is the status bar height in pixels, and ToastUtil
        // stores it for positioning.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        ToastUtil.setStatusBarHeight(outRect.top);

        // Resolves the theme's actionBarSize attribute to pixels, falling back to 0 when the
        // attribute is missing. The TypedArray must be recycled after the read.
        TypedArray actionBarAttrs = obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int mActionBarHeight = (int) actionBarAttrs.getDimension(0, 0);
        actionBarAttrs.recycle();
        ToastUtil.setActionBarHeight(mActionBarHeight);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The check-update item only shows a progress dialog. The IP item builds the same host and
        // port dialog as showIpConfigDialog.
        switch (item.getItemId()) {

            case R.id.login_action_check_update:
                ToastUtil.showProgressDialog(LoginActivity.this);
                break;
            case R.id.login_action_ip:
                View view = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_ipconfig, null);
                final EditText hostField = (EditText) view.findViewById(R.id.ipAddress);
                final EditText portField = (EditText) view.findViewById(R.id.ipPort);
                hostField.setText(preferences.getString("host", ""));
                // A stored port of 0, which is also the default when the key is absent, means
                // unset and is shown as an empty field rather than "0".
                portField.setText(preferences.getInt("port", 0) == 0 ? "" : preferences
                        .getInt("port", 0) + "");
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setPositiveButton(getString(R.string.canfirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String serverAddress = hostField.getText().toString();
                        String serverPort = portField.getText().toString();
                        // Both fields must be non-empty before ServerConfig is updated and
                        // persisted. The port is stored with putInt so that onResume can read it
                        // back with getInt. If either field is empty, a toast names the missing
                        // one and false is passed to ToastUtil.setDialogClosable.
                        if (!serverAddress.equals("") && !serverPort.equals("")) {
                            ServerConfig.port = serverPort;
                            ServerConfig.host = serverAddress;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("host", serverAddress);
                            editor.putInt("port", Integer.valueOf(serverPort));
                            editor.commit();
                            ToastUtil.setDialogClosable(true, dialog);
                        } else if (serverAddress.equals("")) {
                            ToastUtil.showToast(LoginActivity.this.getString(R.string.error_ip_address), false);
                            ToastUtil.setDialogClosable(false, dialog);
                        } else {
                            ToastUtil.showToast(LoginActivity.this.getString(R.string.error_ip_port), false);
                            ToastUtil.setDialogClosable(false, dialog);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToastUtil.setDialogClosable(true, dialog);
                    }
                }).setView(view).setTitle(getString(R.string.ipcongfig_dialog_title)).show();
                break;
        }

        // Both handled items still fall through to the superclass, so its result is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A private preferences file named "LoginActivity" holds the login state, server address,
        // lock flags and stored credentials.
        preferences = getSharedPreferences("LoginActivity", MODE_PRIVATE);
        // onPause stores the checkbox states as the strings "true" or "false", so they are parsed
        // back here. A missing key defaults to "false".
        rememberAccountsCheckBox.setChecked(Boolean.parseBoolean(preferences.getString("checkBoxState",
                "false")));
        privacyCheckBox.setChecked(Boolean.parseBoolean(preferences.getString("checkBoxAgreement",
                "false")));

        // onPause always saves the account text, and this check is what decides whether it is
        // shown again.
        if (rememberAccountsCheckBox.isChecked()) {
            accountField.setText(preferences.getString("accounts", ""));
        }

        // The saved server replaces ServerConfig only when both parts are set. For example, a host
        // with port 0 leaves ServerConfig with its existing values.
        if (!preferences.getString("host", "").equals("") &&
                preferences.getInt("port", 0) != 0) {
            ServerConfig.port = preferences.getInt("port", 0) + "";
            ServerConfig.host = preferences.getString("host", "");
        }

        // A stored "haveLock" of true shows the pattern lock; otherwise the login form is shown.
        showLoginOrLock(!preferences.getBoolean("haveLock", false));

        MessagePollingHelper.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // commit writes the preferences synchronously, so the values are on disk before the
        // activity can be killed while paused.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("accounts", accountField.getText().toString());
        editor.putString("checkBoxState", rememberAccountsCheckBox.isChecked() + "");
        editor.putString("checkBoxAgreement", privacyCheckBox.isChecked() + "");
        editor.commit();
    }

    private void requestPermissions() {
        // Asks for all seven permissions in one request, and the single Boolean result is stored
        // in permissionsGranted.
        new RxPermissions(this)
                .request(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION).subscribe(
                new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) {
                        permissionsGranted = granted;
                    }
                }
        );
    }

    /**
     * Non-null while a login is running. handleResult and onCancelled reset it, and attemptLogin
     * refuses to start a second task while it is set.
     */
    private LoginTask loginTask = null;

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (missing fields, too short password), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        // The privacy agreement has to be accepted before any field is checked or any request is
        // sent.
        if (!privacyCheckBox.isChecked()) {
            ToastUtil.showToast("请先勾选同意用户隐私协议", false);
            return;
        }
        // Reset errors.
        accountField.setError(null);
        passwordField.setError(null);
        // Store values at the time of the login attempt.
        account = accountField.getText().toString();
        password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;


        // An empty password is reported as required. A short one such as "abcd", with 4
        // characters, fails the length check of at least 5.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (password.length() < 5) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a non-empty account.
        if (TextUtils.isEmpty(account)) {
            accountField.setError(getString(R.string.error_field_required));
            focusView = accountField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.

            loginTask = new LoginTask(this);
            // The LoginTask constructor shows the progress dialog on the UI thread before
            // execution starts.
            loginTask.execute((Void) null);
        }
    }

    /**
     * 显示登录界面或锁屏
     *
     * @param showLogin true 显示登录界面, false 显示锁屏
     */
    private void showLoginOrLock(final boolean showLogin) {
        // Set first so that a LoginTask started from this view reads the matching mode.
        lockShown = !showLogin;
        AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom).setAnimationListener(
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        final View v = findViewById(showLogin ? R.id.login_form : R.id.login_lock);
                        v.setVisibility(View.VISIBLE);
                        v.setAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.goin_anim));
                    }
                });
        // The lock layout and the two login layouts are switched in opposite ways, so only one
        // mode is visible at a time.
        findViewById(R.id.lock_layout).setVisibility(showLogin ? View.GONE : View.VISIBLE);
        findViewById(R.id.login_background_layout).setVisibility(showLogin ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_layout).setVisibility(showLogin ? View.VISIBLE : View.GONE);
        ((TextView) (findViewById(R.id.user_name))).setText(preferences.getString("accountsAlways",
                ""));
        ((ImageView) findViewById(showLogin ? R.id.login_logo : R.id.lock_logo)).bringToFront();
        // The stored "accountsAlways" name is shown as the user label, and the chosen form or lock
        // is made visible directly.
        findViewById(showLogin ? R.id.login_form : R.id.login_lock).setVisibility(View.VISIBLE);

    }

    /**
     * 登录成功后，打开主窗口
     */
    public void openMain() {
        // isFromLoginKey tells GuidanceByTabActivity that it was opened from here. finish removes
        // the login screen so Back does not return to it.
        Intent intent = new Intent(LoginActivity.this, GuidanceByTabActivity.class);
        intent.putExtra("isFromLoginKey", true);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_text:
                // Sets the first-load flag for the stored account back to true, so the next
                // successful login goes to LockSetupActivity again. The key is "isFirstLoad"
                // followed by the account, for example "isFirstLoadu100".
                preferences.edit().putBoolean("isFirstLoad" + preferences.getString("accountsAlways", ""), true).commit();
                showLoginOrLock(true);
                break;
            case R.id.right_text:
                // Switches to the password form without touching the first-load flag.
                showLoginOrLock(true);
                break;
            case R.id.login_right_text:
                showIpConfigDialog();
                break;
            case R.id.login_agreement_text:
                startActivity(new Intent(this, AgreementActivity.class));
                break;
            case R.id.login_left_text:
                // Opens the system data roaming settings through an implicit intent.
                Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Prefills the host and port from preferences, with a stored port of 0 shown as empty. On
     * confirm, the new values go to ServerConfig and are persisted only when both fields are
     * filled.
     */
    private void showIpConfigDialog() {
        View view = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_ipconfig, null);
        final EditText hostField = (EditText) view.findViewById(R.id.ipAddress);
        final EditText portField = (EditText) view.findViewById(R.id.ipPort);

        hostField.setText(preferences.getString("host", ""));
        portField.setText(preferences.getInt("port", 0) == 0 ? "" : preferences
                .getInt("port", 0) + "");
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setPositiveButton(getString(R.string.canfirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String serverAddress = hostField.getText().toString();
                String serverPort = portField.getText().toString();
                if (!serverAddress.equals("") && !serverPort.equals("")) {
                    ServerConfig.port = serverPort;
                    ServerConfig.host = serverAddress;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("host", serverAddress);
                    editor.putInt("port", Integer.valueOf(serverPort));
                    editor.commit();
                    ToastUtil.setDialogClosable(true, dialog);
                } else if (serverAddress.equals("")) {
                    ToastUtil.showToast(LoginActivity.this.getString(R.string.error_ip_address), false);
                    ToastUtil.setDialogClosable(false, dialog);
                } else {
                    ToastUtil.showToast(LoginActivity.this.getString(R.string.error_ip_port), false);
                    ToastUtil.setDialogClosable(false, dialog);

                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtil.setDialogClosable(true, dialog);
            }
        }).setView(view).setTitle(getString(R.string.ipcongfig_dialog_title)).show();
    }


    /**
     * Counts wrong patterns since the activity was created, and the count feeds the alarm text and
     * the fallback to the form.
     */
    private int lockErrorCount = 0;

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        if (lockKey == null) {
            lockKey = preferences.getString("lockKey", null);
        }
        // The drawn pattern is turned into a string and compared with the stored key. On a match,
        // a LoginTask is started, and with lockShown true it sends the stored credentials.
        if (lockKey.equals(LockPatternView.patternToString(pattern))) {
            loginTask = new LoginTask(LoginActivity.this);
            loginTask.execute((Void) null);
        } else {
            lockErrorCount++;
            // The error_lock_counts resource is used as a format string with the current count.
            alarmText.setText(String.format(getText(R.string.error_lock_counts).toString(), lockErrorCount));
            // From the fifth wrong pattern on (count 5 or more), the screen switches to the
            // password form. The drawn pattern is cleared after every miss.
            if (lockErrorCount >= 5)
                showLoginOrLock(true);
            lockPatternView.clearPattern();
        }

    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created and shown in the constructor, which therefore has to run on the UI thread.
         * Dismissing it cancels the task through the listener below.
         */
        Dialog progressDialog;
        /**
         * Read in handleResult to build error text; when it is null, responseText is shown
         * instead.
         */
        User user;

        public LoginTask(Context context) {
            progressDialog = ToastUtil.showProgressDialog(context);
            progressDialog.setCancelable(false);
            // Marks cancel(true) as the reaction to any dismissal of the progress dialog.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Holds the body of the most recent request, or an error message that replaced it.
         * handleResult shows it on the fields when the login fails.
         */
        String responseText;

        @Override
        protected Boolean doInBackground(Void... params) {
            List<BasicNameValuePair> loginParams = new ArrayList<BasicNameValuePair>();
            loginParams.add(new BasicNameValuePair("mobileClient", "true"));
            // Stored credentials are sent only when a lock exists and the lock view is on screen.
            // The saved password is Base64-decoded and then AES-decrypted, which reverses the
            // encoding in handleResult. If decryption throws, the error is logged and the request
            // goes out with no password parameter.
            if (preferences.getBoolean("haveLock", false) && lockShown) {
                // Log in with the stored account and password after unlocking.
                loginParams.add(new BasicNameValuePair("userName", preferences.getString("accountsAlways", "")));
                try {
                    loginParams.add(new BasicNameValuePair("password", AesHexCipher.decrypt("YOUR_KEY", new String(Base64.decode(preferences.getString("pwd_encoded", ""), Base64.DEFAULT)))));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    GlobalApplication.getInstance().saveErrorLog(GlobalApplication.getInstance().getCrashInfo(e));
                }
            } else {
                loginParams.add(new BasicNameValuePair("userName", account));
                loginParams.add(new BasicNameValuePair("password", password));
            }

            HttpSender httpSender = new HttpSender(LoginActivity.this, HttpClientManager.getInstance().getHttpClient(),
                    getString(R.string.action_login), loginParams, null, false, false, null, new int[]{0});
            responseText = httpSender.doPost();

            // A response that is not null, is not the text "true", and contains "userName" is
            // parsed as JSON, and its userName value becomes the message later shown on the
            // fields. If parsing fails, a generic parsing-error text is used instead.
            if (responseText != null && !responseText.equals(String.valueOf(true)) && responseText.contains("userName")) {
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    responseText = jsonObject.getString("userName");

                } catch (JSONException e) {
                    e.printStackTrace();
                    responseText = getString(R.string.data_parsing_errors_tip);
                }
            }
            // Ends with false as soon as the login post fails, and the two requests that follow
            // are skipped.
            if (httpSender.isFailed()) {
                return !httpSender.isFailed();
            }
            // The same sender is reconfigured for the organization request, which is sent with an
            // empty parameter list.
            httpSender.configure(getString(R.string.action_org_info), new ArrayList<BasicNameValuePair>(), false, false, null, 0);
            responseText = httpSender.doPost();
            if (httpSender.isFailed() == false) {
                try {
                    // The child organizations are stored together with the current one, then the
                    // current organization is inserted through a new DAO, and the whole list is
                    // published in CommonVariable.
                    OrganizationList organizationList = new Gson().fromJson(responseText,
                            new TypeToken<OrganizationList>() {
                            }.getType());
                    OrganizationDao organizationDao = new OrganizationDao(LoginActivity.this);
                    organizationDao.insertOrganizations(organizationList.getChildOrgList(), organizationList.getCurrentOrg());
                    organizationDao = new OrganizationDao(LoginActivity.this);
                    organizationDao.insertOrganization(organizationList.getCurrentOrg());
                    CommonVariable.CURRENTORGLIST = organizationList;
                } catch (JsonSyntaxException e) {
                    GlobalApplication.getInstance().saveErrorLog(GlobalApplication.getInstance().getCrashInfo(e));
                    responseText = getString(R.string.data_parsing_errors_tip);
                    // A body that does not match OrganizationList ends the task with false and a
                    // parsing-error message.
                    return false;
                }
            }

            // If the organization request failed, the task returns false here, before the
            // user-info request.
            if (httpSender.isFailed()) {
                return !httpSender.isFailed();
            }
            // User info is fetched with a GET, and the parsed User becomes
            // CommonVariable.currentUser.
            httpSender.configure(getString(R.string.action_get_user_info), null,
                    true, true, null, -1);
            responseText = httpSender.doGet();
            if (httpSender.isFailed() == false) {
                try {
                    CommonVariable.currentUser = new Gson().fromJson(responseText,
                            new TypeToken<User>() {
                            }.getType());
                } catch (JsonSyntaxException e) {
                    GlobalApplication.getInstance().saveErrorLog(GlobalApplication.getInstance().getCrashInfo(e));
                    responseText = getString(R.string.data_parsing_errors_tip);
                    return false;
                }
            }
            // By this point the earlier requests have succeeded, so the result depends on the
            // user-info request.
            return !httpSender.isFailed();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        /**
         * loginTask is cleared first so a new attempt can start even when this result is a
         * failure.
         */
        protected void handleResult(final Boolean success) {
            loginTask = null;
            progressDialog.dismiss();
            if (success) {
                // A vertical LinearLayout that fills its parent is created and stored in
                // AppHandlerHolder.leftContainer.
                AppHandlerHolder.leftContainer = new LinearLayout(LoginActivity.this);
                AppHandlerHolder.leftContainer.setOrientation(LinearLayout.VERTICAL);
                AppHandlerHolder.leftContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                SharedPreferences.Editor editor = preferences.edit();
                // A pattern login leaves account and password null, so the values saved by an
                // earlier form login are kept.
                if (account != null) {
                    editor.putString("accountsAlways", account);
                }
                if (password != null) {
                    try {
                        // The password is AES-encrypted, and the UTF-8 bytes of the result are
                        // Base64-encoded. doInBackground reverses these steps when logging in
                        // through the lock. If encryption throws, the error is logged and the
                        // previous value is kept.
                        editor.putString("pwd_encoded", Base64.encodeToString(AesHexCipher.encrypt("YOUR_KEY", password).getBytes(Charset.forName("utf-8")), Base64.DEFAULT));
                    } catch (Exception e) {
                        GlobalApplication.getInstance().saveErrorLog(GlobalApplication.getInstance().getCrashInfo(e));
                        e.printStackTrace();
                    }
                }
                editor.commit();

                // An account with no flag yet counts as a first load. The flag is set to false
                // before leaving, so the user sees lock setup once and then goes to openMain on
                // later logins.
                if (preferences.getBoolean("isFirstLoad" + preferences.getString("accountsAlways", ""), true)) {
                    StringBuilder builder = new StringBuilder();
                    editor.putBoolean(builder.append("isFirstLoad").append(preferences.getString("accountsAlways", "")).toString(), false);
                    editor.commit();
                    Intent intent = new Intent(LoginActivity.this, LockSetupActivity.class);
                    intent.putExtra("isFromLoginKey", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                } else {
                    openMain();
                }
            } else {
                // On failure, the same message is shown on both fields, focus moves to the
                // password, and the drawn pattern is cleared.
                GlobalApplication.getInstance().saveErrorLog(getString(R.string.username_password_empty_tip));
                passwordField.setError(user == null ? responseText : user.getUserName());
                accountField.setError(user == null ? responseText : user.getUserName());
                passwordField.requestFocus();
                lockPatternView.clearPattern();
            }
        }

        @Override
        protected void onCancelled() {
            // Performs the same cleanup as a failed result, leaving loginTask free for a new
            // attempt.
            loginTask = null;
            progressDialog.dismiss();
            lockPatternView.clearPattern();
        }
    }


}
