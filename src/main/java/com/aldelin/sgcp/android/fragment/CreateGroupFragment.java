/*
 * Screen for creating, viewing and editing a custom contact group, with the mode taken from the
 * "action" argument. In View mode, onAttach seeds the member list from the passed MyGroup.
 * onCreateView binds the views, and onStart builds the action bar and applies the mode. Members
 * are chosen in SelectContacterActivity under request code 153 and shown in a grid by
 * memberAdapter; a long press enters delete mode. Submitting validates the name and members, then
 * posts an add or edit request whose success pops the back stack.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.SelectContacterActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;
import com.aldelin.sgcp.bean.platformmsg.Contacter;
import com.aldelin.sgcp.bean.platformmsg.MyGroup;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：新增和修改，查看自定义群组的界面
 */
public class CreateGroupFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Set in onAttach; used by the member adapter's inflater and by the contact-picker intent.
	 */
	private Context context;
	private View rootView;
	/**
	 * One of Add, View or Edit; the edit icon can switch View to Edit in place.
	 */
	private Action action;
	/**
	 * Only filled in View mode. Submitting in Edit mode reads its id, which is present when Edit
	 * is entered from View through the edit icon.
	 */
	private MyGroup myGroup;
	private EditText addMemberEdit;
	private EditText groupDescriptionEdit;
	private EditText groupNameEdit;
	private View addMemberButton;
	private TextView nameTextView;
	private TextView descriptionTextView;
	private TextView addMemberTextView;
	private GridView memberGridView;
	/**
	 * Backs both the grid adapter and the submit step; a picker result replaces it with the
	 * returned list.
	 */
	private List<ContactMobileManage> selectedContacts = new ArrayList<>();
	/**
	 * Stays null until the first picker result; the delete handler checks for null before using
	 * it.
	 */
	private List<String> selectedIds = null;
	private StringBuilder idsBuilder = null;
	/**
	 * Scratch references reassigned by getView for whichever row is being bound.
	 */
	private TextView itemNameView = null;
	private ImageView itemDeleteView = null;
	/**
	 * When true, every grid row shows its delete icon; a long press sets it and a plain click or a
	 * new selection clears it.
	 */
	private boolean deleteMode = false;
	/**
	 * Reused at each submit to build the comma-joined member ids.
	 */
	private StringBuffer contacterIds = new StringBuffer();
	private TextView titleView;
	/**
	 * Holds -1 until onCreateView reads the dimension, which happens before bindViews so the
	 * required-field icons get a real size.
	 */
	private int iconSize = -1;
	private ImageView addIcon;
	private ImageView editIcon;
	private Spinner spinner;
	private ImageView backIcon;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		// appCompatActivity is an inherited field, set here for the base class's action bar
		// helpers.
		appCompatActivity = (AppCompatActivity) activity;
		Bundle bundle = getArguments();
		if (null != bundle) {
			action = (Action) bundle.get("action");
			// Only View mode preloads members, copying each Contacter's id and name into a
			// ContactMobileManage; Add starts with an empty list.
			if (action == Action.View) {
				myGroup = (MyGroup) bundle.get("mygroup");
				for (Contacter contacter : myGroup.getSingleContacters()) {
					ContactMobileManage contactMobileManage = new ContactMobileManage();
					contactMobileManage.setId(contacter.getId());
					contactMobileManage.setName(contacter.getName());
					selectedContacts.add(contactMobileManage);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_create_group, null);
		iconSize = getResources().getDimensionPixelSize(R.dimen.requiredicon_height);
		bindViews();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, after onCreateView has bound memberGridView, which setupActionBar
		// uses.
		setupActionBar();
	}

	/**
	 * 设置actionbar的视图
	 */
	private void setupActionBar() {
		// Reuses an action bar layout: the add icon becomes submit, the search icon becomes edit,
		// and the spinner is hidden. The back, submit and edit icons each get their own listener
		// instance.
		View view = inflateActionBarView(R.layout.activity_moodlog_actionbar);
		titleView = (TextView) view.findViewById(R.id.moodlog_title);
		titleView.setVisibility(View.VISIBLE);
		addIcon = (ImageView) view.findViewById(R.id.moodlog_addId);
		addIcon.setImageResource(R.drawable.sumbit);
		editIcon = (ImageView) view.findViewById(R.id.moodlog_searchId);
		editIcon.setImageResource(R.drawable.issue_edit);
		spinner = (Spinner) view.findViewById(R.id.moodlog_spinner);
		spinner.setVisibility(View.GONE);
		backIcon = (ImageView) view.findViewById(R.id.moodlog_icon);
		backIcon.setImageResource(R.drawable.icon_back);
		backIcon.setOnClickListener(new ActionBarClickListener());
		addIcon.setOnClickListener(new ActionBarClickListener());
		editIcon.setOnClickListener(new ActionBarClickListener());
		// The adapter must be attached before configureActionMode, which may fill the fields and
		// register the grid listeners.
		memberGridView.setAdapter(memberAdapter);
		configureActionMode();
	}

	/**
	 * 根据操作类型设置界面状态
	 */
	private void configureActionMode() {
		// Add makes the fields editable, wires up the grid and add-member listeners, and hides the
		// edit icon. View disables the fields, fills them from myGroup and registers no listeners.
		// Edit matches Add but keeps the edit icon visible.
		if (action == Action.Add) {
			groupNameEdit.setEnabled(true);
			groupDescriptionEdit.setEnabled(true);
			groupNameEdit.setEnabled(true);
			addMemberButton.setEnabled(true);
			titleView.setText(R.string.my_group_create);
			addMemberTextView.setText(R.string.my_group_add_member);
			memberGridView.setOnItemClickListener(this);
			memberGridView.setOnItemLongClickListener(this);
			addMemberButton.setOnClickListener(addMemberClickListener);
			this.editIcon.setVisibility(View.GONE);
		} else if (action == Action.View) {
			groupNameEdit.setEnabled(false);
			groupDescriptionEdit.setEnabled(false);
			groupNameEdit.setEnabled(false);
			addMemberButton.setEnabled(false);
			titleView.setText(R.string.my_group_view_title);
			addMemberTextView.setText(R.string.my_group_view_member);
			groupNameEdit.setText(myGroup.getMyGroup_name());
			groupDescriptionEdit.setText(myGroup.getMyGroup_remark());
			addMemberEdit.setHint("");
			this.editIcon.setVisibility(View.VISIBLE);
			this.editIcon.setVisibility(View.VISIBLE);
		} else if (action == Action.Edit) {
			groupNameEdit.setEnabled(true);
			groupDescriptionEdit.setEnabled(true);
			addMemberButton.setEnabled(true);
			titleView.setText(R.string.my_group_update_title);
			addMemberTextView.setText(R.string.my_group_add_member);
			memberGridView.setOnItemClickListener(this);
			memberGridView.setOnItemLongClickListener(this);
			addMemberButton.setOnClickListener(addMemberClickListener);
			this.editIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		nameTextView = (TextView) rootView.findViewById(R.id.my_group_create_name_textview);
		descriptionTextView = (TextView) rootView.findViewById(R.id.my_group_create_description_textview);
		// Marks the name and member labels as required with an icon on the left, sized by
		// iconSize.
		nameTextView.setCompoundDrawablesWithIntrinsicBounds(ToastUtil.getRequiredIcon(iconSize), null, null, null);
		addMemberTextView = (TextView) rootView.findViewById(R.id.my_group_create_add_member_textview);
		addMemberTextView.setCompoundDrawablesWithIntrinsicBounds(ToastUtil.getRequiredIcon(iconSize), null, null, null);
		memberGridView = (GridView) rootView.findViewById(R.id.my_group_create_gridview);
		addMemberButton = rootView.findViewById(R.id.my_group_create_add_member);
		groupNameEdit = (EditText) rootView.findViewById(R.id.my_group_create_name_edittext);
		groupDescriptionEdit = (EditText) rootView.findViewById(R.id.my_group_create_description_edittext);
		addMemberEdit = (EditText) rootView.findViewById(R.id.my_group_create_add_member_edittext);
	}

	/**
	 * 添加群组
	 */
	public void addGroup(Map<String, String> map) {
		// Posts the encoded form through the shared HttpClientManager. A success callback pops
		// this fragment off the back stack, and an error shows the server message as a toast.
		HttpSender httpSender = new HttpSender(getActivity(), HttpClientManager.getInstance().getHttpClient(), getString(R.string.action_add_mygroup), ParamEncoder.encode(map), null, false, true, new EventRecorder() {
			@Override
			public void recordEvent(String event, int... what) {
				getActivity().getSupportFragmentManager().popBackStack();
			}

			@Override
			public void recordError(String message, int... what) {
				ToastUtil.showToast(message, false);
			}
		}, new int[]{-1});
		HttpClientManager.getInstance().sendRequest(httpSender);
	}

	/**
	 * 编辑群组
	 */
	public void editGroup(Map<String, String> map) {
		// Same flow as addGroup, but sent to the edit-group action string; the map already carries
		// myGroup.id.
		HttpSender httpSender = new HttpSender(getActivity(), HttpClientManager.getInstance().getHttpClient(), getString(R.string.action_edit_group), ParamEncoder.encode(map), null, false, true, new EventRecorder() {
			@Override
			public void recordEvent(String event, int... what) {
				getActivity().getSupportFragmentManager().popBackStack();
			}

			@Override
			public void recordError(String message, int... what) {
				ToastUtil.showToast(message, false);
			}
		}, new int[]{-1});
		HttpClientManager.getInstance().sendRequest(httpSender);
	}

	/**
	 * 添加群组成员
	 */
	private View.OnClickListener addMemberClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the current selection so the picker can show it pre-checked. NO_HISTORY keeps
			// the picker out of the activity stack once the user leaves it.
			Intent intent = new Intent(context, SelectContacterActivity.class);
			intent.putExtra("isFromGroup", true);
			intent.putExtra("hasSelectedContacts", (ArrayList) selectedContacts);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(intent, 153);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results for request 153 count. The returned "checkedList" replaces the selection
		// rather than merging with it: for example, two returned contacts give a grid of 2 and the
		// "continue to add" hint. A null list clears the selection.
		if (requestCode == 153 && resultCode == Activity.RESULT_OK) {
			List<ContactMobileManage> contacters = (List<ContactMobileManage>) data
					.getSerializableExtra("checkedList");
			idsBuilder = new StringBuilder();
			idsBuilder.setLength(0);
			selectedIds = new ArrayList<>();
			if (null != contacters) {
				selectedContacts = contacters;
				for (ContactMobileManage contactMobileManage : contacters) {
					selectedIds.add(contactMobileManage.getId());
					idsBuilder.append(contactMobileManage.getId() + ",");
				}
			} else {
				selectedContacts.clear();
				selectedIds.clear();
				idsBuilder = new StringBuilder();
			}
			// A fresh selection always leaves delete mode, so the grid redraws without delete
			// icons.
			deleteMode = false;
			memberAdapter.notifyDataSetChanged();
			if (selectedContacts.size() > 0) {
				addMemberEdit.setHint(R.string.continue_to_add);
			} else {
				addMemberEdit.setHint(R.string.click_to_add);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so no item click follows it.
		if (!deleteMode) {
			deleteMode = true;
			memberAdapter.notifyDataSetChanged();
		}
		return true;
	}

	/**
	 * 单击Item时删除的处理事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A plain click only exits delete mode and does nothing else.
		if (deleteMode) {
			deleteMode = false;
			memberAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 监听器
	 */
	private class ActionBarClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The title and the back icon pop this fragment, the submit icon runs submitGroup, and
			// the edit icon switches to Edit mode in place.
			switch (v.getId()) {
				case R.id.moodlog_title:
					CreateGroupFragment.this.getFragmentManager().popBackStack();
					break;
				case R.id.moodlog_addId:
					//提交添加群组页面中填写的信息
					submitGroup();
					break;
				case R.id.moodlog_icon:
					CreateGroupFragment.this.getFragmentManager().popBackStack();
					break;
				case R.id.moodlog_searchId:
					// Switches mode without reloading anything: the fields keep their text and the
					// member list stays as it is.
					CreateGroupFragment.this.action = Action.Edit;
					titleView.setText(R.string.my_group_update_title);
					addMemberTextView.setText(R.string.my_group_add_member);
					groupNameEdit.setEnabled(true);
					groupDescriptionEdit.setEnabled(true);
					groupNameEdit.setEnabled(true);
					addMemberButton.setEnabled(true);
					memberGridView.setOnItemClickListener(CreateGroupFragment.this);
					memberGridView.setOnItemLongClickListener(CreateGroupFragment.this);
					addMemberButton.setOnClickListener(addMemberClickListener);
					break;
			}
		}
	}

	/**
	 * 提交的时候要做的操作
	 */
	private void submitGroup() {
		Map<String, String> map = new HashMap<String, String>();
		String myGroupName = groupNameEdit.getText().toString();
		String myGroupDescription = groupDescriptionEdit.getText().toString();
		// Three checks run in order: the name must not be blank, the trimmed name must have at
		// least 2 characters (" a " trims to "a" and is rejected), and at least one member must be
		// chosen.
		if (!ToastUtil.isNotBlank(myGroupName)) {
			ToastUtil.showToast(getString(R.string.select_group_name), false);
			return;
		}
		if (myGroupName.trim().length() < 2) {
			ToastUtil.showToast(getString(R.string.group_name_length), false);
			return;
		}
		if (selectedContacts.isEmpty()) {
			ToastUtil.showToast(getString(R.string.select_group_contacter), false);
			return;
		}
		map.put("myGroup.name", myGroupName);
		map.put("myGroup.remark", myGroupDescription);
		// Clears the reused buffer so repeated submits do not pile up ids.
		if (this.contacterIds.length() != 0) {
			this.contacterIds.setLength(0);
		}
		for (int i = 0; i < selectedContacts.size(); i++) {
			this.contacterIds.append(selectedContacts.get(i).getId() + ",");
		}
		// Drops the trailing comma, so "3,7," becomes "3,7". The non-empty member check guarantees
		// at least one comma is there.
		String ids = this.contacterIds.substring(0, this.contacterIds.length() - 1);
		if (ids == null || ids.equals("")) {
			ToastUtil.showToast(getString(R.string.select_group_contacter), false);
		} else {
			map.put("contacterIdss", ids);
			// Add sends addGroup, and Edit first adds myGroup.id and then sends editGroup; in View
			// mode nothing is sent.
			if (action == Action.Add) {
				addGroup(map);
			}
			if (action == Action.Edit) {
				map.put("myGroup.id", myGroup.getMyGroup_id().toString());
				editGroup(map);
			}
		}
	}

	/**
	 * Grid adapter over selectedContacts, using each item's position as its id.
	 */
	private BaseAdapter memberAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return selectedContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return selectedContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The row layout is inflated once, with its name TextView cached as the tag; the
			// delete icon is looked up again on every bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.fragment_my_group_create_item_layout, null);
				itemNameView = (TextView) convertView.findViewById(R.id.my_group_create_item_name);
				convertView.setTag(itemNameView);
			} else {
				itemNameView = (TextView) convertView.getTag();
			}
			itemDeleteView = (ImageView) convertView.findViewById(R.id.my_group_create_item_delete);
			if (deleteMode) {
				itemDeleteView.setVisibility(View.VISIBLE);
				// The click handler captures the position from this bind. It removes the member's
				// id from selectedIds and the member from selectedContacts by index, then redraws
				// the grid.
				itemDeleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (selectedIds != null) {
							selectedIds.remove(((ContactMobileManage) getItem(position)).getId());
						}
						selectedContacts.remove(position);
						notifyDataSetChanged();
					}
				});
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so rows do not change size
				// when delete mode toggles.
				itemDeleteView.setVisibility(View.INVISIBLE);
			}
			ContactMobileManage selectedContacter = (ContactMobileManage) getItem(position);
			itemNameView.setText(selectedContacter.getName());
			return convertView;
		}
	};
}
