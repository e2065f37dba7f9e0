/*
 * Backs a paged list of issues: loadPage posts the current request url with org, user, sort and
 * paging parameters and parses the JSON reply into a GridPage, and getView binds each Issue into a
 * recycled row. The same url also decides, in ApplyListState, which row controls are hidden or
 * disabled, so setRequest changes both the data and the row layout. Taps on a row's supervision,
 * comments, urgent, evaluate and handle views go through IssueClickListener. That listener either
 * opens popups and dialogs that post follow-up requests, or hands the issue to the
 * IssueActionListener. After a successful post, the listener's onRefresh lets the host reload the
 * list.
 */
package com.aldelin.sgcp.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.issue.Issue;
import com.aldelin.sgcp.bean.issue.IssueLogNew;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.DotView;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder;

import java.util.HashMap;
import java.util.List;

/**
 * Relies on the inherited items list and listView; getView, the click listeners and loadPage all
 * index items directly by position.
 */
public class IssueListAdapter extends PagedAdapter<Issue> {

	/**
	 * A single field that every getView call overwrites with the row being bound; ApplyListState
	 * reads it instead of taking a parameter, so it must be assigned before that call.
	 */
	private ViewHolder holder = null;
	private Context context;
	/**
	 * Default request path; ApplyListState and loadPage compare it with action string resources to
	 * choose the row layout and the query parameters.
	 */
	private String url = "/issue/issueNewMobileManage/findMyNeedDoForMobile.json";
	/**
	 * Merged last into every page request, so any key here replaces the default value the adapter
	 * would send for that key.
	 */
	private HashMap<String, String> extraParams;
	/**
	 * May be null; every call site checks it before calling, so taps that need it do nothing
	 * without one.
	 */
	private IssueActionListener listener;

	public IssueListAdapter(ListView listView) {
		super(listView);
		context = listView.getContext();
	}

	/**
	 * url is read again on each loadPage and each getView, so changing it later affects both the
	 * next query and how visible rows are laid out when they are next bound.
	 */
	public void setRequest(String url, HashMap<String, String> params) {
		this.url = url;
		this.extraParams = params;
	}

	@Override
	public int getCount() {
		// Disables the ListView while there are no items and enables it again once items exist.
		if (items.size() <= 0) {
			listView.setEnabled(false);
		} else {
			listView.setEnabled(true);
		}
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Returns the adapter's own list reference, not a new list.
	 */
	public List<Issue> getIssues() {
		return items;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so the same issue can get a different id after a reload.
		return position;
	}

	/**
	 * Restores the layout defaults for a recycled row: every text cleared, urgent, evaluate,
	 * comments and handle buttons visible, procedure hidden, supervision enabled, issue layout and
	 * divider visible.
	 */
	private void resetHolder(ViewHolder holder, View convertView) {
		holder.titleView.setText(null);
		holder.contentView.setText(null);
		holder.timeView.setText(null);
		holder.handleCaseView.setText(null);
		holder.procedureView.setVisibility(View.GONE);
		holder.supervisionView.setEnabled(true);
		holder.evaluateView.setVisibility(View.VISIBLE);
		holder.urgentView.setVisibility(View.VISIBLE);
		holder.commentsView.setVisibility(View.VISIBLE);
		holder.handleView.setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.issue_layout)
				.setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.issue_hidden_line)
				.setVisibility(View.VISIBLE);
	}

	/**
	 * View references for one row, stored as the row view's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		private TextView titleView;
		private TextView contentView;
		private TextView timeView;
		private TextView handleCaseView;
		private ImageView supervisionView;
		private TextView commentsView;
		private TextView urgentView;
		private TextView evaluateView;
		private TextView handleView;
		private DotView procedureView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A freshly inflated row starts from the layout defaults; a recycled row goes through
		// resetHolder so visibility, text and enabled state left by another issue are not carried
		// over.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_issue_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.issue_title);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.issue_content);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.issue_time);
			holder.handleCaseView = (TextView) convertView
					.findViewById(R.id.issue_handler_case);
			holder.supervisionView = (ImageView) convertView
					.findViewById(R.id.issue_supervision);
			holder.commentsView = (TextView) convertView
					.findViewById(R.id.issue_comments);
			holder.urgentView = (TextView) convertView
					.findViewById(R.id.issue_urgent);
			holder.procedureView = (DotView) convertView
					.findViewById(R.id.issue_handling_procedure);
			holder.evaluateView = (TextView) convertView
					.findViewById(R.id.issue_evaluate);
			holder.handleView = (TextView) convertView
					.findViewById(R.id.issue_handle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// The reset must come before ApplyListState, which only hides or disables views and
			// depends on the defaults having been restored.
			resetHolder(holder, convertView);
		}
		ApplyListState(convertView);
		// Urgency 1 or 2, or the emergency flag, counts as already urged; the click handler uses
		// the same test to refuse a second urge. For example, urgency 0 with emergency false hides
		// the badge image and shows the normal urgent label.
		if (items.get(position).getUrgency() == 1
				|| items.get(position).getUrgency() == 2
				|| items.get(position).isEmergency()) {
			convertView.findViewById(R.id.img_urgent).setVisibility(
					View.VISIBLE);
			holder.urgentView.setText("已加急");
			holder.urgentView.setPadding(8, 0, 0, 0);
			holder.urgentView.setTextSize(15);
		} else {
			convertView.findViewById(R.id.img_urgent).setVisibility(View.GONE);
			holder.urgentView.setText(ToastUtil.getString(R.string.urgent));
			holder.urgentView.setPadding(8, 0, 0, 0);
			holder.urgentView.setTextSize(15);
		}
		// Each bind creates new listeners holding the current position; the issue is looked up
		// again from items when the click happens.
		holder.supervisionView
				.setOnClickListener(new IssueClickListener(position));
		// A null supervision state hides the icon; state 1 shows blue, 100 yellow, 200 red, and
		// any other non-null value the unupload image.
		if (items.get(position) != null
				&& items.get(position).getSupervisionState() != null) {
			holder.supervisionView.setVisibility(View.VISIBLE);
			if (items.get(position).getSupervisionState() == 1) {
				holder.supervisionView.setImageResource(R.drawable.issue_blue);
			} else if (items.get(position).getSupervisionState() == 100) {
				holder.supervisionView
						.setImageResource(R.drawable.issue_yellow);
			} else if (items.get(position).getSupervisionState() == 200) {
				holder.supervisionView.setImageResource(R.drawable.issue_red);
			} else {
				holder.supervisionView
						.setImageResource(R.drawable.issue_unupload);
			}
		} else {
			holder.supervisionView.setVisibility(View.GONE);
		}
		holder.titleView.setText(items.get(position).getSubject());
		holder.contentView.setText(items.get(position).getIssueContent());
		holder.timeView.setText("发生时间：" + items.get(position).getOccurDate());
		// Only the first deal log is shown: its deal description when its deal type is non-null,
		// otherwise the fallback string resource. With no logs the text stays empty from inflation
		// or resetHolder.
		if (items.get(position).getIssueDealLogs() != null
				&& !items.get(position).getIssueDealLogs().isEmpty()) {
			holder.handleCaseView
					.setText(items.get(position).getIssueDealLogs().get(0)
							.getDealType() != null ? items.get(position)
							.getIssueDealLogs().get(0).getDealDescription()
							: ToastUtil.getString(R.string.dispute_add_num));
		}
		// stateCode 110 labels the button "受理" and every other state "办理"; either way the tap goes
		// to onHandle.
		if (items.get(position).stateCode == 110) {
			holder.handleView.setText("受理");
		} else {
			holder.handleView.setText("办理");
		}
		holder.commentsView
				.setOnClickListener(new IssueClickListener(position));
		holder.urgentView.setOnClickListener(new IssueClickListener(position));
		holder.evaluateView
				.setOnClickListener(new IssueClickListener(position));
		holder.handleView.setOnClickListener(new IssueClickListener(position));
		return convertView;
	}

	/**
	 * Compares url with action string resources in order, and the first match applies. The done
	 * list hides the whole issue layout and its divider. The completed, jurisdiction-completed and
	 * exam lists hide all four action views. The closing-audit and returned lists keep only the
	 * handle view. Each matched case disables the supervision icon, so its click listener does not
	 * fire. A url matching none of them keeps the defaults.
	 */
	private void ApplyListState(View convertView) {
		if (url.equals(context.getString(R.string.action_issue_donelist))) {// 已办事件列表
			convertView.findViewById(R.id.issue_layout)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.issue_hidden_line)
					.setVisibility(View.GONE);
			holder.supervisionView.setEnabled(false);
		} else if (url.equals(context
				.getString(R.string.action_issue_Completedlist))) {// 已办结事件列表
			holder.supervisionView.setEnabled(false);
			holder.evaluateView.setVisibility(View.GONE);
			holder.urgentView.setVisibility(View.GONE);
			holder.commentsView.setVisibility(View.GONE);
			holder.handleView.setVisibility(View.GONE);
		} else if (url
				.equals(context
						.getString(R.string.action_issue_JurisdictionsCompletedIssueslist))
				|| url.equals(context.getString(R.string.action_prang_exam_list))) {
			holder.evaluateView.setVisibility(View.GONE);
			holder.urgentView.setVisibility(View.GONE);
			holder.commentsView.setVisibility(View.GONE);
			holder.handleView.setVisibility(View.GONE);
			holder.supervisionView.setEnabled(false);
		} else if (url.equals(context
				.getString(R.string.action_issue_ClosingAuditlist))) {// 结案审核
			holder.evaluateView.setVisibility(View.GONE);
			holder.urgentView.setVisibility(View.GONE);
			holder.commentsView.setVisibility(View.GONE);
			holder.handleView.setVisibility(View.VISIBLE);
			holder.supervisionView.setEnabled(false);
		} else if (url.equals(context
				.getString(R.string.action_issue_searchReturnIssue))) {// 退回事件
			holder.evaluateView.setVisibility(View.GONE);
			holder.urgentView.setVisibility(View.GONE);
			holder.commentsView.setVisibility(View.GONE);
			holder.handleView.setVisibility(View.VISIBLE);
			holder.supervisionView.setEnabled(false);
		}
	}

	public void setListener(IssueActionListener listener) {
		this.listener = listener;
	}

	/**
	 * One instance per clickable view per bind; onClick dispatches on the tapped view's id.
	 */
	private class IssueClickListener implements View.OnClickListener {
		private int position;

		public IssueClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.issue_supervision:
				View popuwindowView = LayoutInflater.from(context).inflate(
						R.layout.fragment_issue_item_popuwindow, null);
				// Width is a third of the screen width, e.g. 1080 px gives 360 px. The background
				// drawable together with setOutsideTouchable lets a tap outside dismiss the popup.
				final PopupWindow popupWindow = new PopupWindow(popuwindowView,
						ToastUtil.getScreenSize()[0] / 3,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(true);
				final TextView redView = (TextView) popuwindowView
						.findViewById(R.id.issue_red);
				final TextView blueView = (TextView) popuwindowView
						.findViewById(R.id.issue_blue);
				final TextView yellowView = (TextView) popuwindowView
						.findViewById(R.id.issue_yellow);
				// The current state turns one option into the cancel choice. With 200, blue and
				// yellow are hidden and red cancels. With 100, blue is hidden, yellow cancels and
				// red remains. With 1, blue cancels and red and yellow remain. Any other state
				// shows all three colours as plain options.
				if (items.get(position).getSupervisionState() == 200) {
					redView.setText("取消督办");
					blueView.setVisibility(View.GONE);
					yellowView.setVisibility(View.GONE);
				} else if (items.get(position).getSupervisionState() == 100) {
					yellowView.setText("取消督办");
					blueView.setVisibility(View.GONE);
				} else if (items.get(position).getSupervisionState() == 1) {
					blueView.setText("取消督办");
				}
				// Each option decides by its own label. The cancel label asks for confirmation,
				// then submits "88" as a handle request. Otherwise the option submits its colour's
				// code as an accept request, whose reply opens the supervision form. Red sends
				// "86", blue "81" and yellow "83".
				redView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						if (redView.getText().toString().equals("取消督办"))
							new AlertDialog.Builder(context)
									.setMessage("确定取消督办吗？")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													submitSupervision(true, "88");
												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create().show();
						else
							submitSupervision(false, "86");
					}
				});
				blueView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						if (blueView.getText().toString().equals("取消督办"))
							new AlertDialog.Builder(context)
									.setMessage("确定取消督办吗？")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													submitSupervision(true, "88");
												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create().show();
						else
							submitSupervision(false, "81");
					}
				});
				yellowView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						if (yellowView.getText().toString().equals("取消督办"))
							new AlertDialog.Builder(context)
									.setMessage("确定取消督办吗？")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													submitSupervision(true, "88");
												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create().show();
						else
							submitSupervision(false, "83");
					}
				});
				// The popup was created in this same call, so it is not yet showing and is always
				// shown below the tapped icon.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					popupWindow.showAsDropDown(v);
				}
				break;
			case R.id.issue_comments:
				showUrgeDialog(false, R.id.issue_comments);
				break;
			case R.id.issue_urgent:
				// Same already-urged test as the row badge, so an urged issue only gets a toast.
				if (items.get(position).getUrgency() == 1
						|| items.get(position).getUrgency() == 2
						|| items.get(position).isEmergency()) {
					ToastUtil.showToast("不可重复加急!", false);
				} else {
					showUrgeDialog(true, R.id.issue_urgent);
				}
				break;
			case R.id.issue_evaluate:
				// Evaluate and handle are passed to the host with the current issue.
				if (listener != null)
					listener.onEvaluate(items.get(position));
				break;
			case R.id.issue_handle:
				if (listener != null)
					listener.onHandle(items.get(position));
				break;
			}
		}

		/**
		 * isHandle selects the handle or accept action string, and keyId is the issue's step id
		 * read at tap time. A "88" cancel goes straight to handle and ends there. A colour code
		 * goes to accept and continues into showSupervisionDialog with the same dealCode.
		 */
		public void submitSupervision(final boolean isHandle,
				final String dealCode) {
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("keyId", ""
					+ items.get(position).getIssueStepId());
			paramMap.put("dealCode", dealCode);
			HttpClientManager.init(context).sendRequestWithProgress(
					new HttpSender(
							context,
							HttpClientManager.getInstance().getHttpClient(),
							context.getString(isHandle ? R.string.action_issue_handle
									: R.string.action_issue_accept),
							ParamEncoder.encode(paramMap), null, false, true,
							new EventRecorder() {
								@Override
								public void recordEvent(String message,
										int... statusAnResponse) {
									// A handle request always ends here, and only a body of
									// exactly "true" counts as success. Every accept response is
									// parsed as an IssueLogNew and opens the supervision form.
									if (isHandle) {
										if (message.equals("true")) {
											ToastUtil.showToast("操作成功!", false);
											if (listener != null) {
												listener.onRefresh();
											}
										}
										return;
									}
									// The accept reply is parsed with a yyyy-MM-dd date format.
									// The resulting IssueLogNew supplies the deal org and issue
									// ids, plus the default supervisor name and mobile for the
									// form.
									IssueLogNew issueLogNew = new GsonBuilder()
											.setDateFormat("yyyy-MM-dd").create()
											.fromJson(message, IssueLogNew.class);
									showSupervisionDialog(issueLogNew, dealCode);
								}

								@Override
								public void recordError(String message,
										int... statusAnResponse) {
									ToastUtil.showToast(message, false);
								}
							}, 0));
		}

		/**
		 * dealCode is shown as a read-only type label and sent unchanged with the final handle
		 * request; only 81, 83 and 86 have labels, and any other code leaves the label empty.
		 */
		public void showSupervisionDialog(final IssueLogNew issueLogNew,
				final String dealCode) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.dialog_layout_urgent, null);
			InputView supervision_type = (InputView) view
					.findViewById(R.id.supervision_type);
			supervision_type.setVisibility(View.VISIBLE);
			supervision_type.setEnabled(false);
			String supervitionType = "";
			if (dealCode.equals("81"))
				supervitionType = "普通督办";
			else if (dealCode.equals("83"))
				supervitionType = "黄牌督办";
			else if (dealCode.equals("86"))
				supervitionType = "红牌督办";
			supervision_type.getEditText().setText(supervitionType);
			Button ok = (Button) view.findViewById(R.id.ok);
			Button cancel = (Button) view.findViewById(R.id.cancel);
			final InputView inputedit_urgenter = (InputView) view
					.findViewById(R.id.edit_urgenter);
			final InputView inputedit_phone = (InputView) view
					.findViewById(R.id.edit_phone);
			final EditText edit_content = (EditText) view
					.findViewById(R.id.edit_content);
			TextView txt_content = (TextView) view
					.findViewById(R.id.txt_content);
			txt_content.setText("督办意见:");
			Drawable drawable = ToastUtil
					.getRequiredDrawable(context
							.getResources()
							.getDimensionPixelSize(
									R.dimen.requiredicon_height));
			txt_content.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
					null, null);
			final DialogBuilder dialogBuilder = new DialogBuilder(context)
					.showCloseIcon().setCustomView(view).setTitle("督办");
			inputedit_urgenter.getTextView().setText("　督办人:");
			inputedit_urgenter.getEditText().setText(
					issueLogNew.getDealUserName());
			inputedit_phone.getEditText().setText(issueLogNew.getMobile());
			inputedit_phone.getEditText().setInputType(
					InputType.TYPE_CLASS_NUMBER);
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// All three fields are required after trimming; the first empty one shows a
					// toast and nothing is sent.
					if (inputedit_urgenter.getEditText().getText().toString()
							.trim().equals("")) {
						ToastUtil.showToast("请填写督办人!", false);
					} else if (inputedit_phone.getEditText().getText()
							.toString().trim().equals("")) {
						ToastUtil.showToast("请填写联系电话!", false);
					} else if (edit_content.getText().toString().trim()
							.equals("")) {
						ToastUtil.showToast("请填写督办意见!", false);
					} else {
						HashMap<String, String> paramMap = new HashMap<String, String>();
						paramMap.put(
								"keyId",
								""
										+ items.get(
												position).getIssueStepId());
						// Posts to the handle action with the same keyId and dealCode as the
						// accept step. It adds the org and issue ids from IssueLogNew and the
						// typed name, mobile and opinion.
						paramMap.put("dealCode", dealCode + "");
						paramMap.put("operation.dealOrg.id", "" + issueLogNew.getDealOrg().getId());
						paramMap.put("operation.issue.id", "" + issueLogNew.getIssue().getId());
						paramMap.put(
								"operation.dealUserName",
								inputedit_urgenter.getEditText().getText()
										.toString());
						paramMap.put("operation.mobile", inputedit_phone
								.getEditText().getText().toString());
						paramMap.put("operation.content", edit_content
								.getText().toString());
						HttpClientManager.init(context).sendRequestWithProgress(
								new HttpSender(
										context,
										HttpClientManager.getInstance()
												.getHttpClient(),
										context.getString(R.string.action_issue_handle),
										ParamEncoder.encode(paramMap), null, false,
										true, new EventRecorder() {
											@Override
											public void recordEvent(String message,
													int... statusAnResponse) {
												// Only a body exactly equal to "true" counts as
												// success. Then every shown DialogBuilder dialog is
												// closed, with the toast and refresh only when a
												// listener is set. Any other body leaves the form
												// open.
												if (message.equals("true")) {
													if (listener != null) {
														ToastUtil.showToast("操作成功!", false);
														listener.onRefresh();
													}
													DialogBuilder.dismissAllShown(true);
												}
											}

											@Override
											public void recordError(String message,
													int... statusAnResponse) {
												ToastUtil.showToast(message, false);
											}
										}, 0));
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel hides the keyboard and closes only this dialog, without sending
					// anything.
					dialogBuilder.hideKeyboardAndDismiss();
				}
			});
			dialogBuilder.show();
		}

		/**
		 * Shared by urge and instruct: urge picks the endpoint, and id only picks the title and
		 * labels. Without an issue step nothing opens, because keyId comes from that step's id.
		 */
		public void showUrgeDialog(final boolean urge, int id) {
			if (items.get(position).getIssueStep() == null) {
				return;
			}
			View view = LayoutInflater.from(context).inflate(
					R.layout.dialog_layout_urgent, null);
			Button ok = (Button) view.findViewById(R.id.ok);
			Button cancel = (Button) view.findViewById(R.id.cancel);
			final InputView inputedit_urgenter = (InputView) view
					.findViewById(R.id.edit_urgenter);
			final InputView inputedit_phone = (InputView) view
					.findViewById(R.id.edit_phone);
			final EditText edit_content = (EditText) view
					.findViewById(R.id.edit_content);
			final TextView txt_content = (TextView) view
					.findViewById(R.id.txt_content);
			Drawable drawable = ToastUtil
					.getRequiredDrawable(context
							.getResources()
							.getDimensionPixelSize(
									R.dimen.requiredicon_height));
			txt_content.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
					null, null);
			inputedit_phone.getEditText().setInputType(
					InputType.TYPE_CLASS_NUMBER);
			String title = null;
			if (id == R.id.issue_urgent) {
				title = "加急";
				inputedit_urgenter.getTextView().setText("　加急人");
				txt_content.setText("加急意见");
			} else {
				title = "批示";
				inputedit_urgenter.getTextView().setText("　批示人");
				txt_content.setText("批示意见");
			}
			final DialogBuilder dialogBuilder = new DialogBuilder(context)
					.showCloseIcon().setCustomView(view).setTitle(title);
			// Prefilled with the current user's name and mobile; both stay editable.
			inputedit_urgenter.getEditText().setText(AppHelper.getCurrentUserName());
			inputedit_phone.getEditText().setText(
					CommonVariable.currentUser.getMobile());
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// These checks compare untrimmed text, so only completely empty fields are
					// rejected; the toast names the field using its trimmed label.
					if (inputedit_urgenter.getEditText().getText().toString()
							.equals("")) {
						ToastUtil.showToast("请填写"
								+ inputedit_urgenter.getTextView().getText()
										.toString().trim() + "!", false);
					} else if (inputedit_phone.getEditText().getText()
							.toString().equals("")) {
						ToastUtil.showToast("请填写联系电话!", false);
					} else if (edit_content.getText().toString().equals("")) {
						ToastUtil.showToast("请填写" + txt_content.getText() + "!", false);
					} else {
						HttpSender request;
						HashMap<String, String> paramMap = new HashMap<String, String>();
						// dealOrgId and userId come from the current user. keyId is the issue step
						// object's id here, while the supervision path uses getIssueStepId.
						paramMap.put(
								"dealOrgId",
								""
										+ CommonVariable.currentUser
												.getOrganization().getId());
						paramMap.put("operation.issueId", ""
								+ items.get(
										position).getId());
						paramMap.put(
								"keyId",
								""
										+ items.get(
												position).getIssueStep()
												.getId());
						paramMap.put("operation.dealUserName",
								inputedit_urgenter.getEditText().getText()
										.toString());
						paramMap.put("operation.mobile", inputedit_phone
								.getEditText().getText().toString());
						paramMap.put("operation.content", edit_content
								.getText().toString());
						paramMap.put("userId", ""
								+ CommonVariable.currentUser.getId());
						if (urge) {// 加急
							request = new HttpSender(
									context,
									HttpClientManager.getInstance()
											.getHttpClient(),
									context.getString(R.string.action_issue_urge),
									ParamEncoder.encode(paramMap), null, false,
									true, new EventRecorder() {
										@Override
										public void recordEvent(String message,
												int... statusAnResponse) {
											// Success means the body contains "true" anywhere, a
											// looser test than the exact match in the supervision
											// path.
											if (message.contains("true")) {
												if (listener != null) {
													ToastUtil.showToast("操作成功!", false);
													listener.onRefresh();
												}
												DialogBuilder
														.dismissAllShown(true);
											}
										}

										@Override
										public void recordError(
												String message,
												int... statusAnResponse) {
											ToastUtil.showToast(message, false);
										}
									}, 0);
						} else {
							request = new HttpSender(
									context,
									HttpClientManager.getInstance()
											.getHttpClient(),
									context.getString(R.string.action_issue_instruct),
									ParamEncoder.encode(paramMap), null, false,
									true, new EventRecorder() {
										@Override
										public void recordEvent(String message,
												int... statusAnResponse) {
											if (message.contains("true")) {
												if (listener != null) {
													ToastUtil.showToast("操作成功!", false);
													listener.onRefresh();
												}
												DialogBuilder
														.dismissAllShown(true);
											}
										}

										@Override
										public void recordError(
												String message,
												int... statusAnResponse) {
											ToastUtil.showToast(message, false);
										}
									}, 0);
						}
						// Whichever request the branch built is sent once here, with a progress
						// indicator.
						HttpClientManager.init(context)
								.sendRequestWithProgress(request);
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogBuilder.hideKeyboardAndDismiss();
				}
			});
			dialogBuilder.show();
		}
	}

	/**
	 * Posts synchronously with doPost on the calling thread. Returns null when the body is null or
	 * empty, or when the JSON fails to parse; parse exceptions are printed, not rethrown.
	 */
	@Override
	public GridPage<Issue> loadPage(int pageIndex) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("targeOrgId", CommonVariable.CURRENTORGLIST
				.getCurrentOrg().getId()
				+ "");
		paramMap.put("userId", CommonVariable.currentUser.getId() + "");
		// The done and completed lists send screen=0 sorted by step end date. Every other url
		// sends isUnite=0 sorted by id. Both sort descending.
		if (url.equals(ToastUtil.getString(R.string.action_issue_donelist))
				|| url.equals(ToastUtil.getString(R.string.action_issue_Completedlist))) {// 已办事件列表/已办结事件列表
			paramMap.put("searchIssueVoApi.screen", 0 + "");
			paramMap.put("sidx", "step.ENDDATE");
		} else {
			paramMap.put("searchIssueVoApi.isUnite", 0 + "");
			paramMap.put("sidx", "id");
		}
		// Only the returned-issue list also filters by the current org as dealOrgId.
		if ((url.equals(ToastUtil.getString(R.string.action_issue_searchReturnIssue)))) {
			paramMap.put("dealOrgId",
					CommonVariable.CURRENTORGLIST.getCurrentOrg().getId() + "");
		}
		paramMap.put("page", pageIndex + "");
		paramMap.put("sord", "desc");
		// Fixed page size of 20; page is the index passed in, unchanged.
		paramMap.put("rows", "20");
		// putAll runs after every default, so extra parameters can override keys such as rows,
		// sidx or page.
		if (extraParams != null)
			paramMap.putAll(extraParams);
		GridPage<Issue> grid = null;
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
		HttpSender request = new HttpSender(context, HttpClientManager
				.getInstance().getHttpClient(), url, ParamEncoder
				.encode(paramMap), null, false, false, null, 0);
		String strJson = request.doPost();
		if (strJson != null && !strJson.equals("")) {
			try {
				grid = gson.fromJson(strJson,
						new TypeToken<GridPage<Issue>>() {
						}.getType());
			} catch (Exception e) {
				if (e != null)
					e.printStackTrace();
			}
		}
		return grid;
	}

	/**
	 * Host callbacks. onRefresh follows a successful supervision, urge or instruct post; onHandle
	 * and onEvaluate receive the tapped row's issue.
	 */
	public interface IssueActionListener {
		void onRefresh();

		void onHandle(Issue issue);

		void onEvaluate(Issue issue);
	}
}
