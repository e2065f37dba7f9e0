/*
 * Shows the user's groups in a list fetched from the server each time the fragment resumes, and
 * lets the user open, create or delete a group. Tapping a row fetches that group's members and
 * shows CreateGroupFragment in view mode, the create button shows it in add mode, and a long press
 * asks for confirmation before sending a delete request. When the arguments carry Action.Select,
 * each row gets a check box. The adapter, the check box listener and the delete callback then keep
 * checkedGroups, checkedPositions and appliedPreselectionIds in step, and the submit menu item
 * returns checkedGroups to the calling activity.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;
import com.aldelin.sgcp.bean.platformmsg.MyGroup;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder.ButtonClickListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private Context context;
	private ListView groupListView;
	private Action action;
	/**
	 * Groups the user has checked in select mode. It stays null in other modes and is handed back
	 * as the checkedGroupList extra.
	 */
	private ArrayList<ContactMobileManage> checkedGroups = null;
	private ImageView addIcon;
	private ImageView searchIcon;
	private Spinner spinner;
	private ImageView backIcon;
	/**
	 * Adapter positions that are checked, each mapped to true. Only the key set is read, so a key
	 * being present is what marks a row checked.
	 */
	private HashMap<Integer, Boolean> checkedPositions;
	/**
	 * Groups passed in as already selected. Each id is used at most once to pre-check the matching
	 * row.
	 */
	private ArrayList<ContactMobileManage> selectedContacts;
	/**
	 * List behind the adapter. Each successful fetch in onResume replaces it, and each successful
	 * delete shortens it.
	 */
	private List<ContactMobileManage> groups = new ArrayList<ContactMobileManage>();
	/**
	 * Ids from selectedContacts that have already pre-checked a row, so a row the user later
	 * unchecks is not checked again when it is redrawn.
	 */
	private List<String> appliedPreselectionIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		if (data != null) {
			action = (Action) data.getSerializable("selectGroup");
		}
		// The select-mode state is built only here, so in other modes these fields stay null and
		// the adapter and menu skip their select branches. The action check also keeps data from
		// being read when there were no arguments, since action then stays null.
		if (action == Action.Select) {
			checkedGroups = new ArrayList<ContactMobileManage>();
			selectedContacts = (ArrayList<ContactMobileManage>) data
					.getSerializable("hasSelectedGroupContacts");
			checkedPositions = new HashMap<Integer, Boolean>();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is kept as the context used to inflate rows, finish the screen and reach
		// the support fragment manager.
		this.context = activity;
		appCompatActivity = (AppCompatActivity) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listeners are attached here because onCreateView has already run by now, so
		// groupListView is set.
		groupListView.setOnItemClickListener(this);
		groupListView.setOnItemLongClickListener(this);
		initActionBar();
		setHasOptionsMenu(true);
	}

	private void initActionBar() {
		// The shared action bar layout is reused with its add, search and spinner views hidden,
		// which leaves only the title and a back icon that finishes the activity.
		View custom = inflateActionBarView(R.layout.activity_moodlog_actionbar);
		TextView title = (TextView) custom.findViewById(R.id.moodlog_title);
		title.setText(R.string.my_group_title);
		title.setVisibility(View.VISIBLE);

		addIcon = (ImageView) custom.findViewById(R.id.moodlog_addId);
		addIcon.setImageResource(R.drawable.cancel);
		addIcon.setVisibility(View.GONE);

		searchIcon = (ImageView) custom.findViewById(R.id.moodlog_searchId);
		searchIcon.setImageResource(R.drawable.sumbit);
		searchIcon.setVisibility(View.GONE);
		spinner = (Spinner) custom.findViewById(R.id.moodlog_spinner);
		spinner.setVisibility(View.GONE);
		backIcon = (ImageView) custom.findViewById(R.id.moodlog_icon);
		backIcon.setImageResource(R.drawable.org_normal);
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((Activity) context).finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the group list on every resume, so a group created in CreateGroupFragment shows
		// up after returning through the back stack. A response that is not a JSON list of groups
		// leaves the old list in place and shows a toast.
		HttpSender httpSender = new HttpSender(getActivity(),
				HttpClientManager.getInstance().getHttpClient(), getString(R.string.action_find_mygroups),
				null, null, false, false, new EventRecorder() {
					@Override
					public void recordEvent(String event, int... mark) {
						try {
							groups = new Gson().fromJson(event, new TypeToken<List<ContactMobileManage>>() {
							}.getType());
							groupAdapter.notifyDataSetChanged();
						} catch (JsonSyntaxException e) {
							ErrorLogger.log(e);
							ToastUtil.showToast(R.string.error_response_data_invalid, false);
						}
					}

					@Override
					public void recordError(String error, int... mark) {
						ToastUtil.showToast(R.string.error_msg_invalid, false);
					}
				}, new int[]{-1});
		HttpClientManager.getInstance().sendRequest(httpSender);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_grouplist_layout, null);
		groupListView = (ListView) view.findViewById(R.id.my_group_list);
		ToastUtil.adaptView(view);
		// The adapter is a field initializer, so it exists before the view is built. Its getCount
		// reads groups, so the list stays empty until the first fetch completes.
		groupListView.setAdapter(groupAdapter);
		view.findViewById(R.id.my_group_create).setOnClickListener(createClickListener);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the app's home id and the platform home id finish the activity. The submit item
		// returns the checked groups with RESULT_OK, and returning false leaves the item
		// unconsumed.
		if (item.getItemId() == R.id.home || item.getItemId() == android.R.id.home) {
			((Activity) context).finish();
		} else if (item.getItemId() == R.id.contacts_menu_sumbie) {
			Intent intent = new Intent();
			intent.putExtra("checkedGroupList", checkedGroups);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row's group id is added as a query parameter. The response is parsed as one
		// MyGroup and passed to CreateGroupFragment with Action.View.
		HttpSender httpSender = new HttpSender(getActivity(), HttpClientManager.getInstance()
				.getHttpClient(), getString(R.string.action_get_group_members) + "?groupId="
				+ groups.get(position).getId(), null, null, false, false, new EventRecorder() {
			@Override
			public void recordEvent(String event, int... mark) {
				try {
					Type type = new TypeToken<MyGroup>() {
					}.getType();
					MyGroup group = new Gson().fromJson(event, type);
					Bundle data = new Bundle();
					data.putSerializable("mygroup", group);
					data.putSerializable("action", Action.View);
					FragmentManager manager = getFragmentManager();
					// The response can arrive after this fragment has been detached, when
					// getFragmentManager returns null, and the navigation is then dropped.
					if (manager == null) {
						return;
					}
					FragmentTransaction transaction = manager.beginTransaction();
					CreateGroupFragment f = new CreateGroupFragment();
					f.setArguments(data);
					transaction.replace(R.id.fragment_container, f);
					transaction.addToBackStack(null);
					// commitAllowingStateLoss lets the transaction go through even if the activity
					// has already saved its state by the time the network response arrives.
					transaction.commitAllowingStateLoss();
				} catch (JsonSyntaxException e) {
					ToastUtil.showToast(R.string.error_msg_invalid, false);
				}
			}

			@Override
			public void recordError(String error, int... mark) {
				ToastUtil.showToast(R.string.error_response_data_invalid, false);
			}
		}, new int[]{0});
		HttpClientManager.init(context).sendRequestWithProgress(httpSender);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		if (action == Action.Select) {
			inflater.inflate(R.menu.menu_select_contacts, menu);
			// In select mode, the second item of the inflated menu is hidden.
			menu.getItem(1).setVisible(false);
		}
	}

	/**
	 * Opens CreateGroupFragment in Action.Add mode in the shared container and puts it on the back
	 * stack, so back returns to this list.
	 */
	private View.OnClickListener createClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			CreateGroupFragment f = new CreateGroupFragment();
			transaction.replace(R.id.fragment_container, f);
			Bundle data = new Bundle();
			data.putSerializable("action", Action.Add);
			f.setArguments(data);
			transaction.addToBackStack(null);
			transaction.commit();
		}

	};

	/**
	 * Row adapter over groups, in which the item id is simply the position.
	 */
	private BaseAdapter groupAdapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.fragment_my_group_list_item_layout, null);
			}
			ImageView imgs = (ImageView) convertView.findViewById(R.id.img_arrow);
			TextView name = (TextView) convertView.findViewById(R.id.my_group_item_name);
			name.setText(((ContactMobileManage) getItem(position)).getName());
			// A row is pre-checked when its group id matches an entry in selectedContacts. The
			// row's group is what gets stored in checkedGroups, so unchecking removes it.
			if (action == Action.Select) {
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.group_check);
				checkBox.setVisibility(View.VISIBLE);
				imgs.setVisibility(View.GONE);
				// Example: if selectedContacts holds id A and row 3 holds group A, the first draw
				// of row 3 records A, marks position 3 and adds the group. Because A is then in
				// appliedPreselectionIds, later draws of row 3 leave the row alone even after the
				// user unchecks it.
				if ((selectedContacts != null) && selectedContacts.size() > 0) {
					for (ContactMobileManage contactMobileManage : selectedContacts) {
						if (TextUtils.equals(contactMobileManage.getId(), groups.get(position).getId())
								&& !checkedPositions.containsKey(position)
								&& !appliedPreselectionIds.contains(contactMobileManage.getId())) {
							appliedPreselectionIds.add(contactMobileManage.getId());
							checkedPositions.put(position, true);
							checkedGroups.add(groups.get(position));
						}
					}
				}
				// The listener is replaced before setChecked so that, on a recycled row,
				// setChecked fires the listener bound to this position and not the previous row's.
				// The containsKey checks keep a group from being added or removed twice.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (!checkedPositions.containsKey(position)) {
								checkedGroups.add(groups.get(position));
								checkedPositions.put(position, true);
							}
						} else {
							if (checkedPositions.containsKey(position)) {
								checkedGroups.remove(groups.get(position));
								checkedPositions.remove(position);
							}
						}
					}
				});
				// Taking the state from checkedPositions makes a recycled check box show this
				// row's state and not whatever it held before.
				checkBox.setChecked(checkedPositions.containsKey(position));
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public int getCount() {
			return groups.size();
		}
	};

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// The delete request is sent only from the positive button, and the negative button sends
		// nothing.
		new DialogBuilder(getActivity()).setTitle(getString(R.string.tip))
				.setMessage(getString(R.string.makesure_delete_group))
				.setPositiveButton(new ButtonClickListener() {
					@Override
					public boolean onButtonClick(View v) {
						HashMap<String, String> map = new HashMap<String, String>();
						// The group id is sent as the form field myGroup.id.
						map.put("myGroup.id", groups.get(position).getId());
						HttpSender httpSender = new HttpSender(getActivity(), HttpClientManager
								.getInstance().getHttpClient(),
								getString(R.string.action_delete_group), ParamEncoder.encode(map),
								null, false, true,
								new EventRecorder() {
									@Override
									public void recordEvent(String event, int... mark) {
										if (action == Action.Select) {
											checkedGroups.remove(groups.get(position));
											// Positions after the deleted row move up by one, so
											// the map keeps matching the list once the row is
											// removed. For example, checked keys {0, 2, 4} with
											// position 2 deleted become {0, 3}.
											HashMap<Integer, Boolean> shifted = new HashMap<Integer, Boolean>();
											for (Integer key : checkedPositions.keySet()) {
												if (key < position) {
													shifted.put(key, true);
												} else if (key > position) {
													shifted.put(key - 1, true);
												}
											}
											checkedPositions = shifted;
										}
										// The local row is removed only after the server reports a
										// successful delete.
										groups.remove(position);
										groupAdapter.notifyDataSetChanged();
										ToastUtil.showToast(getString(R.string.delete_success), false);
									}

									@Override
									public void recordError(String error, int... mark) {
										ToastUtil.showToast(error, false);
									}
								}, new int[]{0});
						HttpClientManager.init(getActivity()).sendRequestWithProgress(httpSender);
						return false;
					}
				}).setNegativeButton(new ButtonClickListener() {
					@Override
					public boolean onButtonClick(View v) {
						return false;
					}
				}).show();
		// Returning true consumes the long press, so it is not also handled as an item click.
		return true;
	}

}
