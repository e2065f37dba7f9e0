/*
 * Sets up a custom action bar with a back icon, one right-hand action button and one search-slot
 * button, and routes their clicks to listener callbacks. The nested builder inflates the layout
 * into the activity's support action bar and collects flags, listeners and a title. build passes
 * the builder to the constructor, which shows or hides each button, picks its icon and registers
 * this object as the click handler. The same enable flags are read again on each click to choose
 * which callback runs.
 */
package com.aldelin.sgcp.widget;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldelin.sgcp.R;

public class MoodlogActionBar implements View.OnClickListener {

	private TextView titleView;

	private AddListener addListener;

	private SearchListener searchListener;

	private BackListener backListener;
	
	private SubmitListener submitListener;
	
	private CancelListener cancelListener;

	private IssueListener issueListener;

	/**
	 * Copied from the builder so each click is routed by the same flags that chose the icons.
	 */
	private boolean addEnabled;

	private boolean submitEnabled;

	private boolean searchEnabled;

	private boolean backEnabled;

	private boolean cancelEnabled;

	private boolean issueEnabled;

	private String title;

	public MoodlogActionBar(final MoodlogActionBarBuilder builder) {
		View customNav = builder.actionBarView;

		// With no support action bar the builder holds no view, so the bar stays inert with no
		// listeners and no click handlers registered.
		if (customNav == null) {
			return;
		}
		addListener = builder.addListener;
		submitListener = builder.submitListener;
		backListener = builder.backListener;
		cancelListener = builder.cancelListener;
		searchListener = builder.searchListener;
		issueListener = builder.issueListener;

		ImageButton icon = (ImageButton) customNav.findViewById(R.id.moodlog_icon);
		titleView = (TextView) customNav.findViewById(R.id.moodlog_title);
		ImageButton addId = (ImageButton) customNav.findViewById(R.id.moodlog_addId);
		ImageButton searchId = (ImageButton) customNav.findViewById(R.id.moodlog_searchId);

		// 左侧图标的点击事件使能
		this.backEnabled = builder.backEnabled;
		if (backEnabled) {
			icon.setImageResource(R.drawable.icon_back);
			icon.setVisibility(View.VISIBLE);
			icon.setOnClickListener(this);
		} else {
			icon.setVisibility(View.GONE);
		}

		// 加号的点击事件使能
		this.addEnabled = builder.addEnabled;
		this.submitEnabled = builder.submitEnabled;
		this.issueEnabled = builder.issueEnabled;
		// One button serves add, submit and issue; the icon prefers add, then submit, then issue,
		// while onAddAction prefers submit. withSubmit clears add and issue, so the builder never
		// sets submit together with them.
		if (addEnabled || submitEnabled || issueEnabled) {
			addId.setVisibility(View.VISIBLE);
			addId.setOnClickListener(this);
			if (addEnabled) {
				addId.setImageResource(R.drawable.add);
			} else if (submitEnabled) {
				addId.setImageResource(R.drawable.sumbit);
			} else if (issueEnabled){
				addId.setImageResource(R.drawable.issue_process);
			}
		} else {
			addId.setVisibility(View.GONE);
		}

		// 放大镜图标点击事件使能
		this.searchEnabled = builder.searchEnabled;
		this.cancelEnabled = builder.cancelEnabled;
		// The search slot shows the cancel icon when cancel is enabled and the search icon
		// otherwise; onSearchAction gives cancel the same priority.
		if (searchEnabled || cancelEnabled) {
			searchId.setVisibility(View.VISIBLE);
			searchId.setOnClickListener(this);
			if (cancelEnabled) {
				searchId.setImageResource(R.drawable.cancel);
			} else {
				searchId.setImageResource(R.drawable.ic_menu_search);
			}
		} else {
			searchId.setVisibility(View.GONE);
		}

		// 标题
		this.title = builder.title;
		refreshTitle();
	}

	/**
	 * 刷新标题
	 */
	private void refreshTitle() {
		// A null or empty title leaves the title view's visibility as the layout defines it.
		if (!TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
		titleView.setText(title);
	}

	public interface BackListener {
		public void onBackIconClick();
	}
	
	public interface SubmitListener{
		public void onSubmit();
	}

	public interface AddListener {
		public void onAdd();
	}

	public interface SearchListener {
		public void onSearch();
	}

	public interface CancelListener {
		public void onCancel();
	}

	public interface IssueListener {
		public void onIssue();
	}

	/**
	 * Dispatch is by view id; the back icon only gets this handler when back is enabled, so its
	 * case needs just a non-null listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.moodlog_icon:
			if (backListener != null) {
				backListener.onBackIconClick();
			}
			break;
		case R.id.moodlog_addId:
			onAddAction();
			break;
		case R.id.moodlog_searchId:
			onSearchAction();
			break;
		}
	}

	/**
	 * 点击“+”触发
	 */
	private void onAddAction() {
		// A flag without its listener, or a listener without its flag, makes the click do nothing.
		if (submitEnabled && submitListener != null){
			submitListener.onSubmit();
		}else if (addEnabled && addListener != null) {
			addListener.onAdd();
		} else if (issueEnabled && issueListener != null) {
			issueListener.onIssue();
		}
	}

	/**
	 * 点击“放大镜”触发
	 */
	private void onSearchAction() {
		// Cancel wins over search when both are enabled, matching the icon chosen in the
		// constructor.
		if (cancelEnabled && cancelListener != null) {
			cancelListener.onCancel();
		} else if (searchEnabled && searchListener != null) {
			searchListener.onSearch();
		}
	}

	/**
	 * Defaults leave every button hidden, every listener null and the title empty.
	 */
	public static final class MoodlogActionBarBuilder {
		private View actionBarView = null;

		private SubmitListener submitListener;
		
		private AddListener addListener;

		private SearchListener searchListener;

		private BackListener backListener;

		private CancelListener cancelListener;

		private IssueListener issueListener;

		private boolean submitEnabled = false;
		
		private boolean addEnabled = false;

		private boolean searchEnabled = false;

		private boolean backEnabled = false;

		private boolean cancelEnabled = false;

		private boolean issueEnabled = false;

		private String title = "";

		/**
		 * Hides the stock title and home icon and installs the inflated layout filling the bar;
		 * without a support action bar actionBarView stays null and build yields an inert bar.
		 */
		public MoodlogActionBarBuilder(AppCompatActivity activity) {
			ActionBar mActionBar = activity.getSupportActionBar();
			if (mActionBar != null) {
				mActionBar.setTitle("");
				mActionBar.setDisplayShowHomeEnabled(false);
				mActionBar.setDisplayShowCustomEnabled(true);

				LayoutInflater mInflater = LayoutInflater.from(activity);
				View customNav = mInflater.inflate(R.layout.activity_moodlog_actionbar, null);
				mActionBar.setCustomView(customNav, new ActionBar.LayoutParams(
						ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
				this.actionBarView = customNav;
			}
		}
		
		/**
		 * Clears add and issue because they share the right-hand button with submit.
		 */
		public MoodlogActionBarBuilder withSubmit() {
			this.submitEnabled = true;
			this.addEnabled = false;
			this.issueEnabled = false;
			return this;
		}

		/**
		 * Shows the back icon; its click goes to the listener given to setBackListener, if any.
		 */
		public MoodlogActionBarBuilder withBack() {
			this.backEnabled = true;
			return this;
		}

		public MoodlogActionBarBuilder setSubmitListener(SubmitListener listener){
			this.submitListener = listener;
			return this;
		}

		public MoodlogActionBarBuilder setBackListener(BackListener listener) {
			this.backListener = listener;
			return this;
		}

		public MoodlogActionBarBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Flags, listeners and title are copied now, so later builder calls do not change the
		 * built bar.
		 */
		public MoodlogActionBar build() {
			return new MoodlogActionBar(this);
		}
	}

}
