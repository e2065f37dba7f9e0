/*
 * Builds the home screen as a pager of module grids, twelve modules per page in three columns,
 * from an XML raw resource read once in onCreate. loadMoudles walks the parsed document through
 * the recursive parseMoudles and keeps permitted leaf elements as Moudle objects. It also sets
 * pageCount, which both the pager adapter and the dot indicator read, so it has to run before
 * onCreateView. Tapping a cell maps the page and cell back to a module, then either opens the
 * statistics activity or shows a dialog for the module's subset.
 */
package com.aldelin.sgcp.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.BasicDataMoudleStatisticsActivity;
import com.aldelin.sgcp.android.adapter.ModuleAdapter;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.XmlParser;
import com.aldelin.sgcp.widget.WidgetConstants;
import com.aldelin.sgcp.widget.dialog.MoudleGridDialog;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HomeFragment extends Fragment {
	private ViewPager moudlePager;
	private LinearLayout navigatorContainer;
	private View rootView;
	private Context context;
	/**
	 * Number of pager pages, set by loadMoudles from the module count.
	 */
	private int pageCount;
	private List<Moudle> moudles = new ArrayList<Moudle>();
	private WidgetConstants pageIndicator = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		moudles = loadMoudles(R.raw.moudles, "Module");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home, null);
		moudlePager = (ViewPager) rootView.findViewById(R.id.home_moudles);
		moudlePager.setAdapter(new MoudlePagerAdapter());
		navigatorContainer = (LinearLayout) rootView.findViewById(R.id.navigatororder);
		// Each page change redraws the dot indicator, and the other two callbacks do nothing.
		moudlePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateNavigator(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		moudlePager.setCurrentItem(0);
		// The indicator is drawn directly for page 0 once, before any page change has happened.
		updateNavigator(0);
		return rootView;
	}

	/**
	 * Rebuilds the indicator from scratch, with one dot per page and the dot at index drawn as
	 * pressed. An index outside 0 to pageCount - 1 leaves every dot in the default image.
	 */
	public void updateNavigator(final int index) {
		navigatorContainer.removeAllViews();
		for (int i = 0; i < pageCount; i++) {
			ImageView dst = new ImageView(context);
			dst.setPadding(6, 0, 6, 0);
			dst.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			dst.setImageResource(R.drawable.navigator_default);
			if (i == index) {
				dst.setImageResource(R.drawable.navigator_press);
			}
			navigatorContainer.addView(dst);
		}
	}

	private class MoudlePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int pageIndex) {
			// Each page is a fresh GridView whose ModuleAdapter receives the page index and the
			// full module list.
			GridView moudleGrid = new GridView(context);
			moudleGrid.setVerticalScrollBarEnabled(false);
			moudleGrid.setSelector(new ColorDrawable(0));
			final ModuleAdapter adapter = new ModuleAdapter(context, moudles, pageIndex);
			moudleGrid.setAdapter(adapter);
			// sqrt(12.0) is about 3.46 and truncates to 3 columns, so a full page of 12 fills four
			// rows.
			moudleGrid.setNumColumns((int) Math.sqrt(12.0));
			moudleGrid.setPadding(40, 50, 40, 0);
			moudleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Maps the cell back to the full list. For example, page 1, cell 4 gives 1 *
					// 12 + 4 = 16.
					int index = pageIndex * 3 * 4 + position;
					// An empty or "0" subset count opens the statistics screen directly, and any
					// other value shows the subset dialog built from subsetname and name.
					if (moudles.get(index).getSubsetnum().equals("")) {
						openStatistics(moudles.get(index));
					} else if (moudles.get(index).getSubsetnum().equals("0")) {
						openStatistics(moudles.get(index));
					} else {
						showPromptDialog(moudles.get(index).getSubsetname(), moudles.get(index)
								.getName());
					}
				}

			});
			// The page view itself is returned as the key object, which isViewFromObject compares
			// by identity and destroyItem removes.
			container.addView(moudleGrid, 0);
			return moudleGrid;
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

	public List<Moudle> loadMoudles(int rawId, String selector) {
		List<Moudle> moudles = new ArrayList<Moudle>();
		try {
			XmlParser parser = new XmlParser(getResources().openRawResource(rawId));
			Document doc = parser.parse();
			NodeList list = doc.getElementsByTagName(selector);
			parseMoudles(list, moudles);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is a round-up to whole pages: 12 modules give 11 / 12 + 1 = 1 page and 13 give 2.
		// With no modules, -1 / 12 truncates to 0, so one page remains. A parse exception is
		// printed, and whatever was collected before it is kept.
		pageCount = (moudles.size() - 1) / 12 + 1;
		return moudles;
	}

	private void showPromptDialog(String subsetName, String name) {
		MoudleGridDialog moudleGridDialog = new MoudleGridDialog(getActivity(), subsetName, name);
		moudleGridDialog
				.setWidth((int) (ToastUtil.getScreenSize()[0] * 0.99));
		// Both sizes come from the first entry of getScreenSize, which makes the dialog square.
		moudleGridDialog.setHeight((int) (ToastUtil.getScreenSize()[0] * 0.99));
		moudleGridDialog.show();
	}

	private void openStatistics(Moudle moudle) {
		Intent intent = new Intent(getActivity(), BasicDataMoudleStatisticsActivity.class);
		intent.putExtra("moudle", moudle);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	private void parseMoudles(NodeList list, List<Moudle> moudles) {
		try {
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				// Only elements without child nodes become modules. Any other node, including text
				// nodes and container elements, is searched recursively, so modules nested at any
				// depth are found.
				if (node.getNodeType() == Document.ELEMENT_NODE && !(node.hasChildNodes())) {
					Element elem = (Element) node;
					String authority = elem.getAttribute("permission");
					// An element is kept when its permission attribute reads access or
					// getAttribute yields null.
					if (authority == null || authority.equals("access")) {
						Moudle moudle = new Moudle();
						String moudleName = elem.getAttribute("name");
						String moudleClassName = elem.getAttribute("class");
						String mImage = elem.getAttribute("icon");
						String mPath = elem.getAttribute("path");
						String requestMoudleName = elem.getAttribute("request_moudlename");
						String subsetNum = "";
						String subsetName = "";
						// subsetnum and subsetname default to empty strings when absent, and an
						// empty subsetnum sends a tap straight to the statistics screen.
						if (elem.hasAttribute("subsetnum")) {
							subsetNum = elem.getAttribute("subsetnum");
						}
						if (elem.hasAttribute("subsetname")) {
							subsetName = elem.getAttribute("subsetname");
						}
						Class<?> moudleClass = null;
						// A class is resolved only when the class attribute is not the literal
						// text null and ToastUtil.classExists accepts it. Otherwise the module is
						// left without a class.
						if (!(moudleClassName.equals("null")) && ToastUtil.classExists(moudleClassName)) {
							moudleClass = Class.forName(moudleClassName);
						}
						moudle.setIconRes(ToastUtil.getDrawableId(mImage));
						moudle.setName(moudleName);
						moudle.setPath(mPath);
						moudle.setSubsetname(subsetName);
						moudle.setSubsetnum(subsetNum);
						moudle.setmRequestMoudleName(requestMoudleName);
						if (moudleClass != null) {
							moudle.setClass(moudleClass);
						}
						moudles.add(moudle);
					}
				} else {
					parseMoudles(node.getChildNodes(), moudles);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
