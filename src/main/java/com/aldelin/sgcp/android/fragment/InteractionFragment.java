package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lists the message modules read from a raw XML resource. Tapping a row opens that module's
 * activity, and the first row shows a badge with the unread personnel message count.
 */
public class InteractionFragment extends Fragment {
	private View rootView;
	private ModuleAdapter adapter;
	private ListView listView;
	private List<Moudle> modules = new ArrayList<Moudle>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered here and unregistered in onDestroy. Keep the pair matched, or the receiver
		// stays registered with the activity.
		registerMsgReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fills modules before the adapter is attached, so the first layout already has rows.
		loadModules();
		rootView = inflater.inflate(R.layout.fragment_interaction, null);
		adapter = new ModuleAdapter(getActivity());
		listView = (ListView) rootView.findViewById(R.id.interaction_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), modules.get(position)
						.getmClass());
				// The target activity receives the module name under "name".
				intent.putExtra("name", modules.get(position).getName());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.plateform_message));
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Refreshes the list whenever a "com.getMsgNum" broadcast arrives. Needs an attached activity.
	 */
	public void registerMsgReceiver() {
		IntentFilter iF = new IntentFilter();
		iF.addAction("com.getMsgNum");
		getActivity().registerReceiver(msgReceiver, iF);
	}

	/**
	 * 从原始资源读取各模块信息
	 */
	private void loadModules() {
		modules.clear();
		try {
			XmlParser xmlParser = new XmlParser(getResources().openRawResource(
					R.raw.news_moudles));
			Document document = xmlParser.getDocument();
			NodeList xmlMenus = document.getElementsByTagName("Module");
			for (int i = 0; i < xmlMenus.getLength(); i++) {
				Node menuNode = xmlMenus.item(i);
				if (menuNode.getNodeType() == Node.ELEMENT_NODE) {
					Element menuElement = (Element) menuNode;
					String attr = menuElement.getAttribute("permission");
					if (attr == null || attr.equals("access")) {
						Moudle module = new Moudle();
						String name = menuElement.getAttribute("name"), className = menuElement
								.getAttribute("class"), icon = menuElement
								.getAttribute("icon"), path = menuElement
								.getAttribute("path");
						Class<?> moduleClass = null;
						// The literal text "null", or a class that cannot be found, leaves the
						// module without a target class.
						if (!className.equals("null") && ToastUtil.classExists(className)) {
							moduleClass = Class.forName(className);
						}
						module.setIconRes(ToastUtil.getDrawableResId(icon));
						module.setName(name);
						module.setPath(path);
						if (moduleClass != null) {
							module.setClass(moduleClass);
						}
						modules.add(module);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Redrawing makes getView re-read CommonVariable.msgNum for the badge.
			adapter.notifyDataSetChanged();
			ToastUtil.updateMessageCount(getActivity());
		}
	};

	private class ModuleAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public ModuleAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return modules.size();
		}

		@Override
		public Object getItem(int position) {
			return modules.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just list positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_interaction_item,
						null);
				// Side padding is 5% of the first getScreenSize() value, rounded to nearest. For
				// example, 1080 gives 54 and 1090 gives 55.
				int width = (int) (0.5f + 0.05f * ToastUtil.getScreenSize()[0].intValue());
				convertView.setPadding(width, 0, width, 0);
				holder = new ItemViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.interaction_item_picture);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.interaction_item_name);
				holder.newsView = (TextView) convertView
						.findViewById(R.id.interaction_item_news);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			holder.icon.setImageResource(modules.get(position).getIconRes());
			holder.nameView.setText(modules.get(position).getName());
			// Only row 0 gets a badge, and only when the count is above zero. Both branches set
			// visibility so recycled rows drop a stale badge.
			if (position == 0 && CommonVariable.msgNum != null
					&& CommonVariable.msgNum.getPersonnelMessageNum() > 0) {
				holder.newsView.setVisibility(View.VISIBLE);
				holder.newsView.setText(CommonVariable.msgNum
						.getPersonnelMessageNum() + "");
			} else {
				holder.newsView.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ItemViewHolder {
			ImageView icon;
			TextView nameView;
			TextView newsView;
		}
	}
}
