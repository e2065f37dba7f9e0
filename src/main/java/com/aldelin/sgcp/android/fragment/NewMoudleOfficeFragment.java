/*
 * Shows the Office_moudle group from the newmoudles raw resource as a list and keeps that list's
 * unread instant-message count current. onCreateView builds the list through initView. The count,
 * read from CommonVariable.INSTANT_MSG_COUNT, is pushed to the adapter when the visibility hint
 * changes and when a "com.getMsgNum" broadcast arrives. The receiver is registered on the host
 * activity in onAttach and unregistered in onDestroy.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.ModuleListAdapter;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.CommonVariable;

import java.util.ArrayList;
import java.util.List;

public class NewMoudleOfficeFragment extends NewMoudleBaseFragment {
	private View newMoudleView = null;
	private ListView newMoudle_listView = null;
	private ModuleListAdapter moudle_office_adapter = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration happens before any view exists; a broadcast arriving early is harmless
		// because notifyInstantMsgCount checks the adapter for null.
		activity.registerReceiver(msgReceiver, new IntentFilter("com.getMsgNum"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		newMoudleView = inflater.inflate(R.layout.newmoudle_main_layout,
				container, false);
		initView();
		return newMoudleView;
	}

	private void initView() {
		newMoudle_listView = (ListView) newMoudleView
				.findViewById(R.id.newmoudle_listView);
		moudle_office_adapter = new ModuleListAdapter(getActivity(),
				moudleInfo(), this);
		newMoudle_listView.setAdapter(moudle_office_adapter);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.e("sgpc_Messge", "setUserVisibleHint: " + isVisibleToUser);
		// setUserVisibleHint can run before onCreateView, so the adapter null check matters here
		// too.
		notifyInstantMsgCount();
	}

	public void notifyInstantMsgCount() {
		// 更新未读消息数量
		if (moudle_office_adapter != null)
			moudle_office_adapter
					.updateUnreadCount(CommonVariable.INSTANT_MSG_COUNT);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onAttach on the same activity.
		getActivity().unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyInstantMsgCount();
		}
	};

	private List<Moudle> moudleInfo() {
		List<Moudle> list = new ArrayList<Moudle>();
		list = prepareData(R.raw.newmoudles, "Office_moudle");
		return list;
	}

}
