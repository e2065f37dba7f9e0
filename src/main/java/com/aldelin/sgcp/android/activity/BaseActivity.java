/*
 * Base for form screens built on GridActivity. onCreate reads an optional Action extra, inflates
 * the subclass layout into content_frame and calls setupViews, whose default installs a drawer
 * toggle that calls the onBack hook when the drawer closes. Subclasses then call initViewConfig to
 * bind form fields under contentFrame from getViewData and getActionBarTitle. In View mode every
 * bound view is disabled.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.field.FieldAnnotations;
import com.aldelin.sgcp.util.binding.widget.OptionalFieldBinder;

public abstract class BaseActivity extends GridActivity implements OptionalFieldBinder.OptionSelectListener {
  protected FrameLayout contentFrame;
  protected FormBinder viewHelper;
  protected Action action;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    contentFrame = (FrameLayout) findViewById(R.id.content_frame);
    if (getIntentExtras() != null) {
      action = (Action) getIntentExtras().getSerializable("action");
    }
    // A layout id of 0 or less skips both inflation and setupViews, so such subclasses get no
    // drawer toggle.
    if (getLayoutResId() > 0) {
      LayoutInflater.from(this).inflate(getLayoutResId(), contentFrame);
      setupViews();
    }
  }

  protected void setupDrawerToggle() {
    setDrawerToggle(new ActionBarDrawerToggle(BaseActivity.this, getDrawerLayout(), R.drawable.login_logo, R.string.pass,
            R.string.cancel) {

      @Override public void onDrawerClosed(View drawerView) {
        onBack();
      }

    @Override
    public void onDrawerOpened(View drawerView) {
      }
    });
  }


  protected void setupViews() {
    setupDrawerToggle();
  }

  protected abstract SparseArray<Object> getViewData();

  protected abstract String getActionBarTitle();

  /** 返回布局资源id，大于0时填充到contentFrame中 */
  public abstract int getLayoutResId();

  /**
   * Must run after onCreate has set contentFrame, or it throws.
   */
  protected void initViewConfig() {
    if (null == contentFrame) {
      throw new RuntimeException("确保initViewConfig的调用在initActivity()方法之后");
    }
    viewHelper = new FormBinder() {
      @Override protected SparseArray<Object> createTagValues() {
        return getViewData();
      }
    };
    viewHelper.setChangeListener(new FormBinder.FieldListener() {
      @Override public void onBind(View v, FieldAnnotations.ActionItem actionItem) {
        // 查看模式下禁止编辑
        if (action != null && action == Action.View) {
          v.setEnabled(false);
        }
      }
    });
    // This activity receives option selections through onOptionSelected, whose default does
    // nothing.
    viewHelper.setListener(this);
    viewHelper.bindFields(contentFrame, getActionBarTitle());
  }

  /**
   * Returns null when the launching intent carried no extras, which is why onCreate checks for it.
   */
  protected Bundle getIntentExtras() {
    return getIntent().getExtras();
  }

  public void showToast(String text) {
    ToastUtil.show(text, false);
  }

  @Override
  public void onOptionSelected(String action, int status, String message, String resultData) {

  }

  protected void onBack() {

  }
}
