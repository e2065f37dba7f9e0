/*
 * Add, edit and view share one layout, and the inherited action field selects which one this
 * screen runs as. Edit and View first fetch the record by id and run initViewConfig once it has
 * loaded, while Add prefills the current organization and runs initViewConfig at once. The ids
 * behind the organization and type fields are kept in orgId and nineSmallTypeId, which the drawer,
 * the type dialog and the loaded record all update. onSubmit posts these ids with the collected
 * field values to a single add endpoint, and a mode parameter separates adding from editing.
 */
package com.aldelin.sgcp.android.activity.ninesmall;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import org.apache.http.message.BasicNameValuePair;

import com.aldelin.lib.util.JsonUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.BaseActivity;
import com.aldelin.sgcp.android.activity.ninesmall.bean.NineSmall;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.PropertyDictDialogs;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.MoodlogActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One screen for adding, editing and viewing a record, chosen by the action passed to start.
 * Organization and type are picked in dialogs, and their ids are kept apart from the text shown.
 */
public class NineSmallActivity extends BaseActivity implements View.OnClickListener,
    MoodlogActionBar.BackListener, MoodlogActionBar.SubmitListener {
  private InputView orgInput, nameInput, addressInput, typeInput, personInput, phoneInput;
  private NineSmall nineSmall;
  /**
   * Record id from the launching Intent; Add passes an empty string, and only Edit and View send
   * it to the server.
   */
  private String nineSmallId;
  /**
   * Id of the chosen organization, sent on submit in place of the name shown in orgInput.
   */
  private String orgId;
  /**
   * Id of the chosen type; in Add mode it stays null until the type dialog is used.
   */
  private String nineSmallTypeId;

  /**
   * Opens this screen: action selects add, edit or view, and id names the record, which may be
   * empty for add.
   */
  public static void start(Context context, Action action, String id) {
    Intent intent = new Intent(context, NineSmallActivity.class);
    intent.putExtra("action", action);
    intent.putExtra("id", id);
    context.startActivity(intent);
  }

  @Override public int getLayoutResId() {
    return R.layout.activity_nine_small;
  }

  @Override protected String getActionBarTitle() {
    return "NineSmall";
  }

  @Override protected void setupViews() {
    super.setupViews();
    MoodlogActionBar.MoodlogActionBarBuilder builder =
        new MoodlogActionBar.MoodlogActionBarBuilder(this);
    nineSmallId = getIntent().getStringExtra("id");
    bindViews();
    // Edit and View both load the record before the form is configured; View also disables every
    // field and registers no submit listener.
    if (action == Action.Edit) {
      builder.withSubmit().setSubmitListener(this).setTitle("编辑");
      loadDetail();
    } else if (action == Action.View) {
      builder.setTitle("详情");
      orgInput.setEnabled(false);
      nameInput.setEnabled(false);
      addressInput.setEnabled(false);
      typeInput.setEnabled(false);
      personInput.setEnabled(false);
      phoneInput.setEnabled(false);
      loadDetail();
    } else {
      builder.withSubmit().setSubmitListener(this).setTitle("新增");
      // New records default to the logged-in user's organization, and there is nothing to load, so
      // the form is configured right away.
      orgInput.setContent(AppHelper.getCurrentOrgName());
      orgId = AppHelper.getCurrentOrgId();

      initViewConfig();
    }
    builder.withBack().setBackListener(this).build();
  }

  private void bindViews() {
    nameInput = (InputView) findViewById(R.id.name);
    orgInput = (InputView) findViewById(R.id.org);
    orgInput.setOnClickListener(this);
    addressInput = (InputView) findViewById(R.id.address);
    typeInput = (InputView) findViewById(R.id.type);
    typeInput.setOnClickListener(this);
    personInput = (InputView) findViewById(R.id.person);
    phoneInput = (InputView) findViewById(R.id.phone);
    drawerLayout.setDrawerListener(new ActionBarDrawerToggle(this
            , drawerLayout
            , R.drawable.img_logo
            , R.string.pass
            , R.string.cancel) {

      // Closing the organization drawer copies its current choice into both the shown name and
      // orgId, so the two stay in step.
      @Override public void onDrawerClosed(View drawerView) {
        orgInput.setText(CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName());
        orgId = CommonVariable.CURRENTORGLIST.getCurrentOrg().getId();
      }

      @Override public void onDrawerOpened(View drawerView) {
      }
    });
  }

  private void loadDetail() {
    List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
    parameters.add(new BasicNameValuePair("nineSmall.id", nineSmallId));
    HttpClientManager.init(this).sendRequestWithProgress(
        new HttpSender(this, HttpClientManager.getInstance().getHttpClient(),
            getString(R.string.action_nine_small_view), parameters, null, false, true,
            new EventRecorder() {
              @Override public void recordEvent(String jsonDate, int... code) {
                // A null parse result leaves the form unconfigured and the ids unchanged; the ids
                // are copied only from a parsed record.
                nineSmall = JsonUtils.fromJsonWithNewGson(jsonDate, NineSmall.class);
                if (nineSmall != null) {
                  initViewConfig();
                  if (nineSmall.getOrganization() != null) {
                    orgId = nineSmall.getOrganization().getId();
                  }
                  nineSmallTypeId = nineSmall.getNineSmallType().getId();
                }
              }

              @Override public void recordError(String msg, int... code) {
                ToastUtil.show(msg, false);
              }
            }, 0));
  }

  /**
   * Organization and type text are set on their inputs directly, while name, address, principal
   * and phone are returned keyed by view id; until a record has loaded, an empty array is
   * returned.
   */
  @Override protected SparseArray<Object> getViewData() {
    SparseArray<Object> result = new SparseArray<Object>();
    if (nineSmall != null) {
      Organization organization = nineSmall.getOrganization();
      if (organization != null) {
        orgInput.setContent(organization.getOrgName());
      }
      typeInput.setContent(nineSmall.getNineSmallType().getDisplayName());
      result.put(R.id.name, nineSmall.getName());
      result.put(R.id.address, nineSmall.getAddress());
      result.put(R.id.person, nineSmall.getPrincipal());
      result.put(R.id.phone, nineSmall.getPrincipalPhone());
    }
    return result;
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.org:
        toggleDrawer();
        break;
      case R.id.type:
        PropertyDictDialogs.show(this, "九小场所", new PropertyDictDialogs.PickListener() {
          @Override public void onPick(String selected, PropertyDict dict) {
            typeInput.setContent(selected);
            nineSmallTypeId = dict.getId();
          }
        });
        break;
    }
  }

  @Override public void onSubmit() {
    // Required fields are checked in this order, and the first empty one stops submission with its
    // own toast; further checks come from viewHelper.
    if (TextUtils.isEmpty(nameInput.getContent())) {
      showToast("请输入名称");
      return;
    }
    if (TextUtils.isEmpty(addressInput.getContent())) {
      showToast("请输入地址");
      return;
    }
    if (TextUtils.isEmpty(orgInput.getContent())) {
      showToast("请选择组织机构");
      return;
    }
    if (TextUtils.isEmpty(typeInput.getContent())) {
      showToast("请选择类型");
      return;
    }
    Map<String, String> params = viewHelper.collectValues();
    if (!viewHelper.validate(params)) {
      return;
    }
    // The shown text is only checked for presence; the server receives the ids tracked alongside
    // it.
    params.put("nineSmall.organization.id", orgId);
    params.put("nineSmall.nineSmallType.id", nineSmallTypeId);

    // Add and Edit post to the same endpoint and differ only in mode and, for edit, the record id.
    if (action == Action.Add) {
      params.put("mode", "add");
    } else if (action == Action.Edit) {
      params.put("mode", "edit");
      params.put("nineSmall.id", nineSmallId);
    }

    HttpSender sender = new HttpSender(
        this
        , HttpClientManager.getInstance().getHttpClient()
        , getString(R.string.action_nine_small_add)
        , ParamEncoder.encode(params)
        , null
        , false
        , true
        , new EventRecorder() {
      @Override public void recordEvent(String jsonDate, int... code) {
        // Success means the reply parses into a NineSmall; the screen then closes and returns to
        // whatever started it, such as the list, which reloads in onResume.
        if (JsonUtils.fromJsonWithNewGson(jsonDate, NineSmall.class) != null) {
          showToast("操作成功");
          finish();
        } else {
          showToast("操作失败");
        }
      }

      @Override public void recordError(String msg, int... code) {
        showToast(msg);
      }
    }, -1);
    HttpClientManager.init(this).sendRequestWithProgress(sender);
  }

  @Override public void onBackIconClick() {
    finish();
  }
}
