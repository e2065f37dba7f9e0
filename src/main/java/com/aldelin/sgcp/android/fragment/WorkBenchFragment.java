/*
 * Builds the workbench screen: a list of regions, each with a grid of module icons, read once from
 * the raw XML resource moudles_new. loadRegions keeps WorkBenchRegion elements and Module elements
 * whose permission is "access". It resolves each module's class by reflection and its icon through
 * ToastUtil.getDrawableId. RegionAdapter draws each row and gives its grid a fresh MoudleAdapter.
 * Tapping a module either opens BasicDataMoudleStatisticsActivity or shows a MoudleGridDialog of
 * its subset. A receiver registered in onAttach for "com.getMsgNum" refreshes the list so the
 * first module's pending-count badge updates; onDestroy unregisters it.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.BasicDataMoudleStatisticsActivity;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.bean.WorkBenchRegion;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ImageLoader;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.XmlParser;
import com.aldelin.sgcp.widget.dialog.MoudleGridDialog;
import com.aldelin.sgcp.widget.tab.WorkBenchMoudleGridView;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 工作台
 */
public class WorkBenchFragment extends Fragment {

	private ListView regionListView;

	private Context context;

	/**
	 * Filled once by loadRegions and passed to RegionAdapter as the same list object, so the
	 * adapter shows whatever was loaded.
	 */
	private List<WorkBenchRegion> regions = new ArrayList<WorkBenchRegion>();

	private RegionAdapter regionAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Loading happens in onCreate, so the list is parsed once per fragment instance and every
		// later onCreateView reuses it.
		loadRegions();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered after super.onAttach so getActivity returns the host. onDestroy holds the
		// matching unregister.
		registerMsgReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.fragment_work_bench, container, false);
		regionListView = (ListView) view.findViewById(R.id.work_bench_region);
		regionAdapter = new RegionAdapter(context, regions);
		regionListView.setAdapter(regionAdapter);
		return view;
	}

	/**
	 * Any exception, whether from reading or parsing the resource or from Class.forName, ends the
	 * whole load and is printed. Regions finished before the failure stay in the list, and the one
	 * being built and all later ones are dropped.
	 */
	private void loadRegions() {
		try {
			XmlParser parser = new XmlParser(getResources().openRawResource(
					R.raw.moudles_new));

			NodeList regionNodes = parser.parse().getElementsByTagName("WorkBenchRegion");
			for (int i = 0; i < regionNodes.getLength(); i++) {
				Node regionNode = regionNodes.item(i);
				if (regionNode.getNodeType() == Node.ELEMENT_NODE) {
					Element regionElement = (Element) regionNode;
					String permission = regionElement.getAttribute("permission");
					if (permission==null || permission.equals("access")) {

						WorkBenchRegion region = new WorkBenchRegion();
						String name = regionElement.getAttribute("name");
						String icon = regionElement.getAttribute("icon");

						List<Moudle> moudles = new ArrayList<Moudle>();
						NodeList moudleNodes = regionElement
								.getElementsByTagName("Module");
						for (int j = 0; j < moudleNodes.getLength(); j++) {
							Node moudleNode = moudleNodes.item(j);
							if (moudleNode.getNodeType() == Node.ELEMENT_NODE) {
								Element moudleElement = (Element) moudleNode;
								String permissions= moudleElement.getAttribute("permission");
								if (permissions==null || permissions.equals("access")) {
									Moudle moudle = new Moudle();
									String moudleName = moudleElement.getAttribute("name");
									String moudleClass = moudleElement.getAttribute("class");
									String moudleIcon = moudleElement.getAttribute("icon");
									String path = moudleElement.getAttribute("path");
									String request_moudlename = moudleElement.getAttribute("request_moudlename");
									// Both default to "" when the attribute is absent; the click
									// handler treats an empty subsetnum as a module with no
									// subset.
									String subsetnum ="";
									String subsetname ="";
									if(moudleElement.hasAttribute("subsetnum"))
										subsetnum = moudleElement.getAttribute("subsetnum");	
									if(moudleElement.hasAttribute("subsetname"))
										subsetname = moudleElement.getAttribute("subsetname");
									Class<?> className = null;
									// A class attribute of "null" or one that ToastUtil.isNotEmpty
									// rejects leaves the module without a target class. Any other
									// name must load, or ClassNotFoundException stops the whole
									// load.
									if (!moudleClass.equals("null")&& ToastUtil.isNotEmpty(moudleClass)) {
										className = Class.forName(moudleClass);
									}
									moudle.setIconRes(ToastUtil.getDrawableId(moudleIcon));
									moudle.setName(moudleName);
									moudle.setPath(path);

									moudle.setSubsetname(subsetname);
									moudle.setSubsetnum(subsetnum);
									moudle.setmRequestMoudleName(request_moudlename);
									if (className != null) {
										moudle.setClass(className);
									}
									moudles.add(moudle);
								}
							}
						}

						region.setmIconRes(ToastUtil.getDrawableId(icon));
						region.setmName(name);
						region.setmMoudles(moudles);
						// A region is added only after all its modules are built, so a failure
						// inside one region leaves that region out.
						regions.add(region);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a view holder kept in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class RegionAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<WorkBenchRegion> regions;

		public RegionAdapter(Context context, List<WorkBenchRegion> regions) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.regions = regions;
		}

		@Override
		public int getCount() {
			return regions.size();
		}

		@Override
		public Object getItem(int position) {
			return regions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class RegionViewHolder {
			ImageView iconView;
			TextView nameView;
			WorkBenchMoudleGridView moudleGrid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RegionViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.fragment_work_bench_item, null);
				// Sizes are fractions of ToastUtil.getScreenSize(), rounded by adding 0.5 before
				// truncating. With index 0 at 1080 and index 1 at 1920, side padding is (int)54.5
				// = 54 and top padding is (int)38.9 = 38. The same rule gives a column width of
				// (int)324.5 = 324.
				convertView.setPadding(
						(int) (ToastUtil.getScreenSize()[0] * 0.05f + 0.5f),
						(int) (ToastUtil.getScreenSize()[1] * 0.02f + 0.5f),
						(int) (ToastUtil.getScreenSize()[0] * 0.05f + 0.5f), 0);
				viewHolder = new RegionViewHolder();
				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.work_bench_icon);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.work_bench_name);
				viewHolder.moudleGrid = (WorkBenchMoudleGridView) convertView
						.findViewById(R.id.work_bench_moudles);
				// 动态设置图标列宽(宽度的3/10)
				viewHolder.moudleGrid.setColumnWidth((int) (ToastUtil.getScreenSize()[0] * 0.3f + 0.5f));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (RegionViewHolder) convertView.getTag();
			}

			viewHolder.iconView.setImageResource(regions.get(position)
					.getmIconRes());
			viewHolder.nameView.setText(regions.get(position).getmName());

			// A new MoudleAdapter is built on every call, recycled rows included, so each grid
			// shows its own region's modules and rereads the badge count when the list is
			// refreshed.
			MoudleAdapter adapter = new MoudleAdapter(context, regions
					.get(position).getmMoudles());
			viewHolder.moudleGrid.setAdapter(adapter);
			return convertView;
		}

	}

	private class MoudleAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Moudle> moudles;
		private Context context;

		public MoudleAdapter(Context context, List<Moudle> moudles) {
			inflater = LayoutInflater.from(context);
			this.moudles = moudles;
			this.context = context;
		}

		@Override
		public int getCount() {
			return moudles.size();
		}

		@Override
		public Object getItem(int position) {
			return moudles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class MoudleViewHolder {
			ImageView iconView;
			TextView promptView;
			TextView nameView;
			RelativeLayout iconBackground;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MoudleViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.fragment_work_bench_moudle_item, null);
				viewHolder = new MoudleViewHolder();
				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.moudle_icon1);
				viewHolder.promptView = (TextView) convertView
						.findViewById(R.id.moudle_icon_prompt);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.moudle_name);
				viewHolder.iconBackground = (RelativeLayout) convertView
						.findViewById(R.id.moudle_icon_background);

				// The icon background is a square 27% of index 0 wide, and the icon inside is a
				// centred square 23% wide. At 1080 that is (int)292.1 = 292 and (int)248.9 = 248;
				// the badge is 5%, or 54.
				RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
						(int) (ToastUtil.getScreenSize()[0] * 0.27f + 0.5f),
						(int) (ToastUtil.getScreenSize()[0] * 0.27f + 0.5f));
				viewHolder.iconBackground.setLayoutParams(backgroundParams);

				RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
						(int) (ToastUtil.getScreenSize()[0] * 0.23f + 0.5f),
						(int) (ToastUtil.getScreenSize()[0] * 0.23f + 0.5f));
				// -1 is the value RelativeLayout uses for a true rule.
				iconParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

				RelativeLayout.LayoutParams promptParams = new RelativeLayout.LayoutParams(
						(int) (ToastUtil.getScreenSize()[0] * 0.05f + 0.5f),
						(int) (ToastUtil.getScreenSize()[0] * 0.05f + 0.5f));
				// Lines up the badge's right edge with the icon background's right edge.
				promptParams.addRule(RelativeLayout.ALIGN_RIGHT,
						viewHolder.iconBackground.getId());
				viewHolder.promptView.setLayoutParams(promptParams);

				viewHolder.iconView.setLayoutParams(iconParams);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MoudleViewHolder) convertView.getTag();
			}

			viewHolder.iconView.setImageResource(moudles.get(position)
					.getIconRes());
			viewHolder.nameView.setText(moudles.get(position).getName());

			// Only the first module in each grid can show a badge. It shows getMyNeedDoNum() as
			// text, for example "3", and is hidden when msgNum is null or the count is 0 or less.
			if (position == 0) {
				viewHolder.promptView.setVisibility(View.VISIBLE);
				if (CommonVariable.msgNum != null
						&& CommonVariable.msgNum.getMyNeedDoNum() > 0) {
					viewHolder.promptView.setText(CommonVariable.msgNum
							.getMyNeedDoNum() + "");
				} else {
					viewHolder.promptView.setVisibility(View.GONE);
				}
			}

			ImageLoader.apply(viewHolder.iconView);
			viewHolder.iconView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A subsetnum of "" or "0" opens the statistics screen for the module. Any
					// other value, such as "2", opens a dialog built from the module's subsetname
					// and name.
					if(moudles.get(position).getSubsetnum().equals("")||moudles.get(position).getSubsetnum().equals("0")){
						openStatisticsActivity(moudles.get(position));
					}else{
						showInfoDialog(moudles.get(position).getSubsetname(),moudles.get(position).getName());
					}
				}
			});
			return convertView;
		}
		/**
		 * Passes the whole Moudle under the "moudle" extra, which this putExtra overload accepts
		 * only for Serializable or Parcelable types. It then plays a slide-in-from-right
		 * transition.
		 */
		private void openStatisticsActivity(Moudle moudle) {
			Intent statisticsIntent = new Intent(getActivity(),
					BasicDataMoudleStatisticsActivity.class);
			statisticsIntent.putExtra("moudle", moudle);
			startActivity(statisticsIntent);
			getActivity().overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		}

	}

	/**
	 * notifyDataSetChanged redraws every row and rebuilds each MoudleAdapter, which is how the
	 * first module's badge picks up a new CommonVariable.msgNum.
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			regionAdapter.notifyDataSetChanged();
		}
	};

	public void registerMsgReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.getMsgNum");
		getActivity().registerReceiver(msgReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy while getActivity still returns the host, pairing
		// with the register in onAttach.
		getActivity().unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	/**
	 * The first argument is the module's subsetname. The dialog is a square 99% of index 0 on each
	 * side; for example, 1080 gives (int)1069.2 = 1069.
	 */
	private void showInfoDialog(String humanClass,String moduleName) {
		final MoudleGridDialog MoudleGridDialogMoudles = new MoudleGridDialog(getActivity(),humanClass,moduleName);
		MoudleGridDialogMoudles.setWidth((int)(ToastUtil.getScreenSize()[0]*0.99));
		MoudleGridDialogMoudles.setHeight((int)(ToastUtil.getScreenSize()[0]*0.99));
		MoudleGridDialogMoudles.show();
	}

}
