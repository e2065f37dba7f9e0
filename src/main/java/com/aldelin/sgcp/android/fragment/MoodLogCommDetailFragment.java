/*
 * Lists the comments passed in the arguments under "commentInfo" through a CommentAdapter, under a
 * custom action bar. onAttach takes the list and keeps the host as a GridActivity, whose support
 * action bar inflateActionBarView fills with the shared layout. The back and add icons are hidden;
 * the search slot shows a cancel icon that finishes the activity, and the title shows comm_title.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.CommentAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.moodlog.CommentLog;

import java.util.ArrayList;
import java.util.List;

public class MoodLogCommDetailFragment extends Fragment{
	
	private View rootView = null;
	private ListView listView = null;
	/**
	 * Replaced in onAttach by the list from the arguments, so this empty list matters only if that
	 * never runs.
	 */
	private List<CommentLog> comments = new ArrayList<CommentLog>();
	private CommentAdapter adapter;
	/**
	 * Host kept for its support action bar; the cast in onAttach requires a GridActivity.
	 */
	private GridActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (GridActivity) activity;
		Bundle arguments = getArguments();
		// Arguments are read at attach time, so the caller must set them before adding the
		// fragment; a missing Bundle throws here.
		comments = (List<CommentLog>) arguments.getSerializable("commentInfo");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View actionBarView = inflateActionBarView(R.layout.activity_moodlog_actionbar);
		ImageView backImageView = (ImageView)actionBarView.findViewById(R.id.moodlog_icon);
		backImageView.setVisibility(View.GONE);
		ImageView addImageView = (ImageView)actionBarView.findViewById(R.id.moodlog_addId);
		addImageView.setVisibility(View.GONE);
		// The variable is reused for the search slot, which becomes the only visible button, a
		// cancel that closes the activity.
		addImageView = (ImageView)actionBarView.findViewById(R.id.moodlog_searchId);
		addImageView.setImageResource(R.drawable.cancel);
		addImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		TextView textView = (TextView)actionBarView.findViewById(R.id.moodlog_title);
		textView.setVisibility(View.VISIBLE);
		textView.setText(getResources().getString(R.string.comm_title));
		// Inflated against the container without attaching, so the layout params of the layout
		// file apply.
		rootView = inflater.inflate(R.layout.fragment_moodlog_detail_layout, container, false);
		listView = (ListView) rootView.findViewById(R.id.moodlogdetailListId);
		adapter = new CommentAdapter(getActivity(), comments);
		listView.setAdapter(adapter);
		return rootView;
	}

	/**
	 * Clears the title, hides the home icon and installs the given layout as a custom view filling
	 * the bar; returns null when the activity has no action bar.
	 */
	private View inflateActionBarView(int resId) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(resId, null);
			ActionBar.LayoutParams param = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(view, param);
			return view;
		}
		return null;
	}
}
