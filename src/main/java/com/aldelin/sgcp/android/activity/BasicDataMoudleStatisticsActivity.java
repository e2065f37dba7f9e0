/*
 * Routes a module entry by organisation level. At level 10 or above with a request module name or
 * a module name extra, it shows the statistics fragment; otherwise, and always at level 0,
 * onResume starts the module's own activity and finishes. The level read in onCreate from the
 * user's organisation is overwritten in onBack by the level of CommonVariable.CURRENTORGLIST's
 * current organisation, and onResume uses that value. Back presses go to the statistics fragment
 * while it is shown; otherwise the shared organisation list is reset before closing.
 */
package com.aldelin.sgcp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.BasicDataMoudbleStatisticFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.storage.OrganizationDao;

public class BasicDataMoudleStatisticsActivity extends GridActivity {
  private Moudle moudle;// 模块基础数据
  private String moduleName = ""; // 模块名称
  public int currentOrgLevel = -1;
  private String lastMoudleKey = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getIntent() != null) {
      if (getIntent().getSerializableExtra("moudle") != null) {
        moudle = (Moudle) getIntent().getSerializableExtra("moudle");
      }
      if (getIntent().getStringExtra("moudleName") != null) {
        moduleName = getIntent().getStringExtra("moudleName");
      }
    }
    currentOrgLevel = CommonVariable.currentUser.getOrganization().getOrgLevel().getInternalId();
    // Up navigation is shown only at level 0, and a negative level leaves the action bar as it is.
    if (currentOrgLevel > 0) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    } else if (currentOrgLevel == 0) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    onBack();
  }

  private void onBack() {
    currentOrgLevel = CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel().getInternalId();
    // moudle must be non-null here, since isPluginActivity reads its class.
    if (currentOrgLevel >= 10 && !isPluginActivity()) {
      if (moudle == null
          || moudle.getmRequestMoudleName() == null
          || moudle.getmRequestMoudleName().equals("")) {
        if (TextUtils.isEmpty(moduleName)) {// 模块信息为空时不加载统计页
          return;
        }
      }
      // A recreated screen already has the restored fragment.
      if (getSupportFragmentManager().findFragmentByTag("basicdatamoudleFragment") != null) {
        return;
      }
      BasicDataMoudbleStatisticFragment basicdatamoudlefragment =
          new BasicDataMoudbleStatisticFragment();
      Bundle bundle = new Bundle();
      bundle.putSerializable("moudle", moudle);
      basicdatamoudlefragment.setArguments(bundle);
      getSupportFragmentManager().beginTransaction()
          .add(R.id.content_frame, basicdatamoudlefragment, "basicdatamoudleFragment")
          .commit();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Example: at level 10, with no request module name and an empty moduleName, onBack added no
    // fragment, so this branch starts moudle.getmClass() with the module and its path and then
    // closes. At levels 1 to 9, or for a PluginActivity module at level 10 or above, nothing
    // happens and the screen stays.
    if (currentOrgLevel >= 10 && !isPluginActivity()) {
      if ((moudle != null
          && moudle.getmRequestMoudleName() != null
          && !moudle.getmRequestMoudleName().equals(""))
          || !TextUtils.isEmpty(moduleName)) {
        return;
      } else {
        if (!moudle.getName().equals(lastMoudleKey)) {
          Intent intent = new Intent(this, moudle.getmClass());
          intent.putExtra("moudle", moudle);
          intent.putExtra("path", moudle.getPath());
          startActivity(intent);
          overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        finish();
      }
    } else if (currentOrgLevel == 0) {
      if (!moudle.getName().equals(lastMoudleKey)) {
        Intent intent = new Intent(this, moudle.getmClass());
        intent.putExtra("path", moudle.getPath());
        intent.putExtra("moudle", moudle);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
      }
      finish();
    }
  }

  private boolean isPluginActivity() {
    return moudle.getmClass() != null && moudle.getmClass().getSimpleName().equals("PluginActivity");
  }

  @Override public void onBackPressed() {
    // While the statistics fragment fills content_frame, returnToParentOrg handles the press and
    // this activity stays open.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
    if (fragment != null && fragment instanceof BasicDataMoudbleStatisticFragment) {
      ((BasicDataMoudbleStatisticFragment) fragment).returnToParentOrg();
    } else {
      // Empties the inherited organisation list and the left container, and resets CURRENTORGLIST
      // to the children of the user's own organisation before finishing.
      if (organizations != null && organizations.size() > 0) {
        organizations.clear();
      }
      AppHandlerHolder.leftContainer.removeAllViews();
      OrganizationDao dao = new OrganizationDao(this);
      CommonVariable.CURRENTORGLIST =
          dao.findChildOrganizations(CommonVariable.currentUser.getOrganization()
              .getId());
      dao.close();
      finish();
    }
  }
}
