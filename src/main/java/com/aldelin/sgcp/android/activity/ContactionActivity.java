/*
 * Loads the current user from the server on a background thread, stores it in
 * CommonVariable.currentUser, then shows the contacts fragment. The worker posts a message to
 * showFragmentHandler, which runs on the thread that created the activity. The handler replaces
 * content_frame with a new ContactFragment unless onDestroy has already set destroyed.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.ContactFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.User;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

/** 通讯录主Activity */
public class ContactionActivity extends GridActivity {
  Handler showFragmentHandler = new Handler() {
    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Bundle data = msg.getData();
      String val = data.getString("value");
      if (destroyed) {
        return;
      }
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      ContactFragment fragment = new ContactFragment();
      transaction.replace(R.id.content_frame, fragment);
      // The message can arrive after state is saved, when commit would throw
      // IllegalStateException. This variant accepts losing the transaction from saved state
      // instead.
      transaction.commitAllowingStateLoss();
    }
  };

  private boolean destroyed;

  @Override protected void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    new Thread(requestUserInfoTask).start();
    ToastUtil.init(this); // 初始化ToastUtil
  }

  /**
   * 向服务器请求用户信息
   */
  Runnable requestUserInfoTask = new Runnable() {

    @Override
    public void run() {
    String userInfoJosn =
        new HttpSender(ContactionActivity.this, HttpClientManager.getInstance()
            .getHttpClient(), getString(R.string.action_get_user_info),
            null, false, null,
            false, true, null).doGet();
    // A malformed response is ignored and leaves currentUser as it was. The fragment is still
    // shown, because the message is sent either way.
    try {
      CommonVariable.currentUser =
          new Gson().fromJson(userInfoJosn, new TypeToken<User>() {
          }.getType());
    } catch (JsonSyntaxException e) {
    }
      Message msg = new Message();
      Bundle data = new Bundle();
      data.putString("value", "请求结果");
      msg.setData(data);
      showFragmentHandler.sendMessage(msg);
    }
  };
  /**
   * Adds the finishing transition to every close that goes through finish.
   */
  public void finish() {
    super.finish();
    overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }
}
