/*
 * Shows a form for adding, editing or viewing one important place and, except in view mode,
 * submits it to the server. setupViews reads the id extra, binds the views and branches on the
 * inherited action. Edit and view fetch the record through loadPlace, while add prefills the
 * current organization. The organization and type fields show names but are backed by orgId and
 * typeId. The drawer close callback and the type picker update both the name and the id, and
 * onSubmit sends the ids with the collected text values. A successful submit closes the activity.
 */
package com.aldelin.sgcp.android.activity.importantplace;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import org.apache.http.message.BasicNameValuePair;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.BaseActivity;
import com.aldelin.sgcp.android.activity.importantplace.bean.ImportantPlace;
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
import com.aldelin.lib.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Form for one important place. The mode comes from the inherited action field; start passes it
 * as the "action" extra. View mode disables every field and gets no submit button.
 */
public class ImportantPlaceActivity extends BaseActivity implements View.OnClickListener,
  MoodlogActionBar.BackListener, MoodlogActionBar.SubmitListener {
	/**
	 * Record id from the id extra. It is empty when adding, and is sent as keyUnit.id both to load
	 * the record and to submit an edit.
	 */
	private String unitId;
	private ImportantPlace place;
	private InputView nameView, orgView, typeView, personView, phoneView, addressView;
	/**
	 * Ids behind orgView and typeView, which only show names. They are set from the current
	 * organization in add mode, from the loaded record, from the drawer or from the type dialog,
	 * and are submitted with the form.
	 */
	private String orgId, typeId;

	/**
	 * Pass an empty id for Action.Add, since only the edit and view branches use the id.
	 */
	public static void start(Context context, Action action, String id) {
		Intent intent = new Intent(context, ImportantPlaceActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		MoodlogActionBar.MoodlogActionBarBuilder builder = new MoodlogActionBar.MoodlogActionBarBuilder(this);

		// Read before loadPlace runs, because loadPlace sends unitId as the record key.
		unitId = this.getIntent().getStringExtra("id");
		initViews();
		// Edit and view both load the existing record. Only view locks the fields and omits the
		// submit button, so onSubmit can only fire in edit or add mode.
		if (action == Action.Edit) {
			builder.withSubmit().setSubmitListener(this).setTitle("编辑");
			loadPlace();
		} else if (action == Action.View) {
			builder.setTitle("详情");
			orgView.setEnabled(false);
			nameView.setEnabled(false);
			addressView.setEnabled(false);
			typeView.setEnabled(false);
			personView.setEnabled(false);
			phoneView.setEnabled(false);
			loadPlace();
		} else {
			// Any other action is treated as add: no request is made, the organization defaults to
			// the current one, and initViewConfig runs while place is still null.
			builder.withSubmit().setSubmitListener(this).setTitle("新增");
			orgView.setContent(AppHelper.getCurrentOrgName());
			orgId = AppHelper.getCurrentOrgId();
			initViewConfig();
		}
		// Back is added in every mode and only finishes the activity.
		builder.withBack().setBackListener(this).build();
	}

	private void initViews() {
		nameView = (InputView)findViewById(R.id.name);
		orgView = (InputView)findViewById(R.id.org);
		orgView.setOnClickListener(this);
		addressView = (InputView)findViewById(R.id.address);
		typeView = (InputView)findViewById(R.id.type);
		typeView.setOnClickListener(this);
		personView = (InputView)findViewById(R.id.person);
		phoneView = (InputView)findViewById(R.id.phone);

		// The toggle is installed only for its close callback, which copies the organization
		// chosen in the drawer into the form.
		drawerLayout.setDrawerListener(new ActionBarDrawerToggle(this, // host Activity
		  drawerLayout, // DrawerLayout object
		  R.drawable.img_logo, // nav drawer icon to replace 'Up' caret
		  R.string.pass, // "open drawer" description
		  R.string.cancel // "close drawer" description
		  ) {

			// take over the organization picked in the drawer
			@Override
			public void onDrawerClosed(View drawerView) {
				// Runs on every close, whether or not a new organization was picked, and
				// overwrites both the shown name and orgId with the current selection.
				orgView.setText(CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName());
				orgId = CommonVariable.CURRENTORGLIST.getCurrentOrg().getId();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}
		});
	}

	private void loadPlace() {
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("keyUnit.id", unitId));
		HttpClientManager.init(this).sendRequestWithProgress(
		  new HttpSender(this, HttpClientManager.getInstance().getHttpClient(),
		    this.getString(R.string.action_important_place_view), params, null, false, true,
		    new EventRecorder() {
			    @Override
			    public void recordEvent(String operate, int... loadPage) {
				    // If parsing yields null, the form stays empty and no message is shown.
				    place = JsonUtils.fromJsonWithNewGson(operate, ImportantPlace.class);
				    if (place != null) {
					    // place is assigned before initViewConfig runs, and getViewData returns an
					    // empty map while place is null.
					    initViewConfig();
					    if (place.getOrganization() != null) {
						    orgId = place.getOrganization().getId();
					    }
					    // Keeping typeId means an edit submitted without reopening the type dialog
					    // still sends the loaded type.
					    typeId = place.getKeyUnitType().getId();
				    }
			    }

			    @Override
			    public void recordError(String message, int... loadPage) {
				    ToastUtil.show(message, false);
			    }
		    }, new int[] {
		      0
		    }));
	}

	@Override
	protected SparseArray<Object> getViewData() {
		// Maps view ids to the text for name, address, person and phone. Organization and type are
		// written straight to their views because they show names for ids kept separately.
		SparseArray<Object> result = new SparseArray<Object>();
		if (place != null) {
			Organization or = place.getOrganization();
			if (or != null)
				orgView.setContent(or.getOrgName());
			typeView.setContent(place.getKeyUnitType().getDisplayName());
			result.put(R.id.name, place.getName());
			result.put(R.id.address, place.getAddress());
			result.put(R.id.person, place.getPrincipal());
			result.put(R.id.phone, place.getPrincipalPhone());
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.org:
				toggleDrawer();
				break;
			case R.id.type:
				PropertyDictDialogs.show(this, "重点单位类型", new PropertyDictDialogs.PickListener() {

					@Override
					public void onPick(String value, PropertyDict propertyDict) {
						typeView.setContent(value);
						typeId = propertyDict.getId();
					}
				});
				break;
		}
	}

	@Override
	public void onSubmit() {
		// Checks run in the order name, address, organization, type, and the first empty field
		// shows its message and stops the submit.
		if (TextUtils.isEmpty(nameView.getContent())) {
			showToast("请输入名称");
			return;
		}
		if (TextUtils.isEmpty(addressView.getContent())) {
			showToast("请输入地址");
			return;
		}
		if (TextUtils.isEmpty(orgView.getContent())) {
			showToast("请选择组织机构");
			return;
		}
		if (TextUtils.isEmpty(typeView.getContent())) {
			showToast("请选择类型");
			return;
		}
		final Map<String, String> params = viewHelper.collectValues();

		// The collected values must pass validation before the ids are added.
		if (!viewHelper.validate(params)) return;
		// Put after collecting, so these ids replace any value the views produced under the same
		// keys.
		params.put("keyUnit.organization.id", orgId);
		params.put("keyUnit.keyUnitType.id", typeId);
		// Add and edit share one endpoint and are told apart by mode. Only edit sends keyUnit.id,
		// so an add never carries the empty unitId.
		if (action == Action.Add) {
			params.put("mode", "add");
		} else if (action == Action.Edit) {
			params.put("mode", "edit");
			params.put("keyUnit.id", unitId);
		}

		HttpSender request = new HttpSender(this, HttpClientManager.getInstance().getHttpClient(),
		  this.getString(R.string.action_important_place_add), ParamEncoder.encode(params), null,
		  false, true, new EventRecorder() {
			  @Override
			  public void recordEvent(String operate, int... loadPage) {
				  ImportantPlace result =
				    JsonUtils.fromJsonWithNewGson(operate, ImportantPlace.class);
				  // Success means the response parses into an ImportantPlace. A null result keeps
				  // the form open with its input.
				  if (result == null) {
					  showToast("操作失败");
				  } else {
					  showToast("操作成功");
					  finish();
				  }
			  }

			  @Override
			  public void recordError(String message, int... loadPage) {
				  showToast(message);
			  }
		  }, new int[] {
		    -1
		  });
		HttpClientManager.init(this).sendRequestWithProgress(request);
	}

	@Override
	public void onBackIconClick() {
		finish();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_important_place;
	}

	@Override
	protected String getActionBarTitle() {
		return "ImportantPlace";
	}
}
