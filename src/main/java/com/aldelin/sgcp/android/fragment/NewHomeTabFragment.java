/*
 * Abstract base for a tabbed home screen: a subclass fills the tab arrays in initContent, then
 * initTabs builds one equally weighted bottom tab per title, creates one pager fragment per class
 * name and starts loading contacts. Tapping a tab or swiping a page both go through selectTab,
 * which recolours every tab and keeps the tab and page positions in step; swiping also sets the
 * host activity's title from tabUrls. ContactLoadTask posts the current user's organization id,
 * stores the parsed rows in CommonVariable.CONTACTLIST, and is tied to a loading dialog whose
 * dismissal cancels it.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.GuidanceByTabActivity;
import com.aldelin.sgcp.android.adapter.MainActivityPagerAdapter;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

import java.util.ArrayList;
import java.util.List;

public abstract class NewHomeTabFragment extends Fragment {
	protected LinearLayout tabContainer;
	private View rootView;
	private ViewPager viewPager;
	private Dialog loadingDialog;
	protected NewMoudleOfficeFragment officeFragment;
	private ContactLoadTask loadTask = null;
	/**
	 * All five arrays are read by the same position index; the tab count comes from tabTitles and
	 * the page count from tabFragmentNames.
	 */
	protected String[] tabTitles = null,//图标下方的文字说明
			tabFragmentNames = null;//图标对应的Fragment页面名称集合
	protected TypedArray tabIcons = null;//底部图标数组
	protected String[] tabUrls = null;//头部标题文字
	protected TypedArray tabSelectedIcons = null;//底部选中图标数组

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_guidance_main_layout, container, false);
		// initContent has to run before initTabs, which reads the arrays it fills.
		initContent();
		initTabs();
		// Inflating with attachToRoot false leaves rootView without a parent, so this branch only
		// clears a parent if the view has been attached elsewhere.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeAllViewsInLayout();
		}
		return rootView;
	}

	/**
	 * 初始化view相关内容，获得文字、ICON、标题栏等一些数据
	 */
	protected abstract void initContent();

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog here also cancels a running contact task through the dismiss
		// listener set in its constructor.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private void initTabs() {
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPagerId);
		tabContainer = (LinearLayout) rootView.findViewById(R.id.bottomHostLayoutId);
		for (int i = 0; i < tabTitles.length; i++) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout
					.layout_home_tab_text, null);
			TextView title = (TextView) view.findViewById(R.id.tv_tab_title);
			ImageView icon = (ImageView) view.findViewById(R.id.iv_tab_icon);
			title.setText(tabTitles[i]);
			icon.setImageDrawable(tabIcons.getDrawable(i));
			// Width 0 with weight 1 gives every tab an equal share of the bar.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup
					.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 5, 0, 0);
			lp.weight = 1;
			// The first tab starts highlighted in red with a fixed home icon, not with the colour
			// and tabSelectedIcons entry that selectTab uses.
			if (i == 0) {
				title.setTextColor(Color.RED);
				icon.setImageResource(R.drawable.tabbar_home_selected);
			}
			view.setOnClickListener(new TabClickListener());
			tabContainer.addView(view, lp);
		}
		initPages();
		//加载联系人
		loadTask = new ContactLoadTask(getActivity());
		loadTask.execute((Void) null);
	}

	/**
	 * Matches by equality against each child, so a view not in tabContainer marks every tab
	 * unselected and leaves the page unchanged.
	 */
	private void selectTab(View tab) {
		for (int i = 0; i < tabContainer.getChildCount(); i++) {
			View innerView = tabContainer.getChildAt(i);
			TextView title = (TextView) innerView.findViewById(R.id.tv_tab_title);
			ImageView icon = (ImageView) innerView.findViewById(R.id.iv_tab_icon);
			if (tab.equals(innerView)) {
				title.setTextColor(getResources().getColor(R.color.work_bench_tab_title_selected));
				icon.setImageDrawable(tabSelectedIcons.getDrawable(i));
				viewPager.setCurrentItem(i);
			} else {
				title.setTextColor(getResources().getColor(R.color.msg_detail_sender));
				icon.setImageDrawable(tabIcons.getDrawable(i));
			}
		}
	}

	private void initPages() {
		List<Fragment> layoutViews = null;
		try {
			layoutViews = new ArrayList<>();
			for (int i = 0; i < tabFragmentNames.length; i++) {
				// Each name has to be a Fragment class with a public no-argument constructor; any
				// failure is logged and the pager is left without an adapter.
				Class cls = Class.forName(tabFragmentNames[i]);
				Fragment fragment = (Fragment) cls.newInstance();
				// If several pages are NewMoudleOfficeFragment instances, the last one is kept in
				// officeFragment.
				if (fragment instanceof NewMoudleOfficeFragment) {
					officeFragment = (NewMoudleOfficeFragment) fragment;
				}
				layoutViews.add(fragment);
			}
			MainActivityPagerAdapter adapter = new MainActivityPagerAdapter(
					getChildFragmentManager(), layoutViews);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new TabPageChangeListener());
			// ViewPager treats a limit below 1 as its default of 1.
			viewPager.setOffscreenPageLimit(0);
		} catch (Exception e) {
			GlobalApplication.getInstance().saveErrorLog(GlobalApplication.getInstance()
					.getCrashInfo(e));
			e.printStackTrace();
		}

	}


	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			selectTab(view);
		}
	}

	private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageSelected(int position) {
			((GuidanceByTabActivity) getActivity()).setTitleText(tabUrls[position]);
			selectTab(tabContainer.getChildAt(position));
		}

	}

	//加载所有的联系人
	public class ContactLoadTask extends AsyncTask<Void, Void, Boolean> {

		String result;

		public ContactLoadTask(Context context) {
			super();
			// Constructing the task creates the dialog, and dismissing it from anywhere cancels
			// the task with interruption.
			loadingDialog = ToastUtil.createLoadingDialog(context);
			loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					ContactLoadTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			postParams.add(new BasicNameValuePair("contacterVo.gridType", "currentGrid"));
			postParams.add(new BasicNameValuePair("contacterVo.organization.id", CommonVariable
					.currentUser.getOrganization().getId()));
			HttpSender sender = new HttpSender(getActivity(),
					HttpClientManager.getInstance().getHttpClient(), getString(R.string
					.action_contact_info), postParams, null, true, true, null, new
					int[]{0});
			// On failure the raw response is kept in result and false is returned; on success the
			// parsed rows replace CommonVariable.CONTACTLIST.
			String json = sender.doPost();
			if (sender.isFailed()) {
				result = json;
				return !sender.isFailed();
			}
			Gson gson = new Gson();
			GridPage<ContactMobileManage> pages = gson.fromJson(json, new TypeToken<GridPage
					<ContactMobileManage>>() {
			}.getType());
			ToastUtil.dismissLoadingDialog(getActivity());
			CommonVariable.CONTACTLIST = pages.getRows();
			return !sender.isFailed();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onContactsLoaded(success);
		}

		protected void onContactsLoaded(Boolean success) {
			// Dismissing the dialog fires the cancel listener, which has no effect once the task
			// has finished; a failure only shows a short toast.
			loadTask = null;
			loadingDialog.dismiss();
			if (!success) {
				Toast.makeText(getActivity(), "加载数据失败！", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the reference and dialog are cleaned up
			// here instead.
			loadTask = null;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
	}
}
