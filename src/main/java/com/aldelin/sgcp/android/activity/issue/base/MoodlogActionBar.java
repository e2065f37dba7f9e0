/*
 * A custom support action bar with a title, an optional back button, a primary button that acts as
 * add, submit or process, and a secondary button for search or cancel. The Builder's constructor
 * inflates the bar layout into the activity's support ActionBar; its with* and set* calls choose
 * the visible buttons and listeners, and build passes everything to the constructor. The
 * constructor copies those choices, sets icons and visibility, and registers itself as click
 * listener; onClick then dispatches by view id to the listener matching the visible role.
 */
package com.aldelin.sgcp.android.activity.issue.base;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldelin.sgcp.R;

public class MoodlogActionBar implements View.OnClickListener {
		
		public MoodlogActionBar(Builder builder) {
			View rootView = builder.actionBarView;
			// With no support ActionBar the builder has no view, so the bar stays unconfigured
			// with no buttons wired.
			if (rootView == null) {
				return;
			}

			addListener = builder.addListener;
			submitListener = builder.submitListener;
			backListener = builder.backListener;
			cancelListener = builder.cancelListener;
			searchListener = builder.searchListener;
			processListener = builder.processListener;

			// Each of these ids must exist in the inflated layout: every lookup is dereferenced
			// below without a null check.
			ImageButton backButton = (ImageButton) rootView.findViewById(R.id.moodlog_icon);
			titleView = (TextView) rootView.findViewById(R.id.moodlog_title);
			ImageButton primaryActionButton = (ImageButton) rootView.findViewById(R.id.moodlog_addId);
			ImageButton searchActionButton = (ImageButton) rootView.findViewById(R.id.moodlog_searchId);
			backVisible = builder.backVisible;
			if (backVisible) {
				backButton.setImageResource(R.drawable.icon_back);
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(this);
			} else {
				backButton.setVisibility(View.GONE);
			}

			addVisible = builder.addVisible;
			submitVisible = builder.submitVisible;
			processVisible = builder.processVisible;
			// One button serves three roles; the builder's with* methods clear the other two
			// flags, so at most one is set and the last call wins, e.g.
			// withAddButton().withSubmitButton() shows the submit icon.
			if (addVisible || submitVisible || processVisible) {
				primaryActionButton.setVisibility(View.VISIBLE);
				primaryActionButton.setOnClickListener(this);
				if (addVisible) {
					primaryActionButton.setImageResource(R.drawable.add);
				} else if (submitVisible) {
					primaryActionButton.setImageResource(R.drawable.sumbit);
				}else if(processVisible){
					primaryActionButton.setImageResource(R.drawable.issue_process);
				}
			} else {
				primaryActionButton.setVisibility(View.GONE);
			}

			cancelVisible = builder.cancelVisible;
			searchVisible = builder.searchVisible;
			// The secondary slot shows the cancel icon if cancel is set, otherwise search.
			if (cancelVisible || searchVisible) {
				searchActionButton.setVisibility(View.VISIBLE);
				searchActionButton.setOnClickListener(this);
				if (cancelVisible) {
					searchActionButton.setImageResource(R.drawable.cancel);
				} else {
					searchActionButton.setImageResource(R.drawable.ic_menu_search);
				}
			} else {
				searchActionButton.setVisibility(View.GONE);
			}

			title = builder.title;
			refreshTitle();
		}
		
		private void refreshTitle(){
			// An empty title leaves the view's visibility as the layout defines it; a non-empty
			// one also makes it visible.
			if(!TextUtils.isEmpty(title)){
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			}
			titleView.setText(title);
		}

		@Override
		public void onClick(View v) {
			// Clicks come only from buttons given this listener in the constructor, so hidden
			// buttons never reach here.
			switch (v.getId()) {
			case R.id.moodlog_icon: {
				if (backListener != null) {
					backListener.onBack();
				}
				break;
			}
			case R.id.moodlog_addId: {
				handlePrimaryAction();
				break;
			}
			case R.id.moodlog_searchId: {
				handleSearchAction();
				break;
			}
			}
		}

		private void handlePrimaryAction() {
			// Submit is checked before add here while the constructor picks the add icon first;
			// because the builder keeps the flags exclusive both orders agree. A role whose
			// listener is null makes the click do nothing.
			if (submitVisible && submitListener != null) {
				submitListener.onSubmit();
			} else if (addVisible && addListener != null) {
				addListener.onAdd();
			}else if(processVisible && processListener != null){
				processListener.onProcess();
			}
		}

		private void handleSearchAction() {
			if (cancelVisible && cancelListener != null) {
				cancelListener.onCancel();
			} else if (searchVisible && searchListener != null) {
				searchListener.onSearch();
			}
		}

		public static interface SubmitListener {
			public void onSubmit();
		}

		public static interface AddListener {
			public void onAdd();
		}
		public static interface ProcessListener{
			public void onProcess();
		}

		public static interface BackListener {
			public void onBack();
		}

		public static interface CancelListener {
			public void onCancel();
		}

		public static interface SearchListener {
			public void onSearch();
		}

		private AddListener addListener;
		private SubmitListener submitListener;
		private BackListener backListener;
		private CancelListener cancelListener;
		private SearchListener searchListener;
		private ProcessListener processListener;
		
		private TextView titleView;
		private boolean addVisible;
		private boolean submitVisible;
		private boolean backVisible;
		private boolean cancelVisible;
		private boolean searchVisible;
		private boolean processVisible;
		private String title;

		/**
		 * Collects flags, listeners and title; every flag starts false, so a bar built without
		 * with* calls shows only the title.
		 */
		public static final class Builder {
			private View actionBarView = null;
			private boolean submitVisible = false;
			private boolean backVisible = false;
			private boolean cancelVisible = false;
			private boolean addVisible = false;
			private boolean searchVisible = false;
			private boolean processVisible = false;
			/**
			 * Defaults to empty, so without setTitle the title view keeps its layout visibility.
			 */
			private String title = "";

			private SubmitListener submitListener;
			private AddListener addListener;
			private BackListener backListener;
			private CancelListener cancelListener;
			private SearchListener searchListener;
			private ProcessListener processListener;
			public Builder(AppCompatActivity activity) {
				ActionBar actionBar = activity.getSupportActionBar();
				if (actionBar != null) {
					// Clearing the default title and home icon and enabling the custom view leaves
					// only the inflated bar visible.
					actionBar.setTitle("");
					actionBar.setDisplayShowHomeEnabled(false);
					actionBar.setDisplayShowCustomEnabled(true);
					LayoutInflater inflater = LayoutInflater.from(activity);
					View rootView = inflater.inflate(R.layout.activity_moodlog_actionbar, null);
					// -1 is MATCH_PARENT, so the bar fills the action bar in both directions.
					actionBar.setCustomView(rootView, new ActionBar.LayoutParams(-1, -1));
					actionBarView = rootView;
				}
			}

			public Builder withSubmitButton() {
				submitVisible = true;
				addVisible = false;
				processVisible = false;
				return this;
			}

			public Builder withAddButton() {
				addVisible = true;
				submitVisible = false;
				processVisible = false;
				return this;
			}

			public Builder withProcessButton(){
				addVisible = false;
				submitVisible = false;
				processVisible = true;
				return this;
			}

			/**
			 * Independent of the other buttons; it clears no other flag.
			 */
			public Builder withBackButton() {
				backVisible = true;
				return this;
			}

			/**
			 * Also clears cancel, so the secondary slot shows the search icon.
			 */
			public Builder withSearchButton() {
				searchVisible = true;
				cancelVisible = false;
				return this;
			}

			public Builder setSubmitListener(SubmitListener listener) {
				submitListener = listener;
				return this;
			}

			public Builder setAddListener(AddListener listener) {
				addListener = listener;
				return this;
			}

			public Builder setBackListener(BackListener listener) {
				backListener = listener;
				return this;
			}

			public Builder setSearchListener(SearchListener listener) {
				searchListener = listener;
				return this;
			}

			public Builder setProcessListener(ProcessListener listener){
				processListener = listener;
				return this;
			}

			public Builder setTitle(String title) {
				this.title = title;
				return this;
			}

			public MoodlogActionBar build() {
				return new MoodlogActionBar(this);
			}
		}
	}
