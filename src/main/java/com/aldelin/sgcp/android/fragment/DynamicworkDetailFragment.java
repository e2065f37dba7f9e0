/*
 * Read-only detail screen for one job-content record, passed in the fragment arguments under
 * "content" together with a "moduleType" string. onAttach takes both from the arguments, and
 * onCreateView finds the input views, fills them through fillData, then puts a custom layout into
 * the host's action bar. In that bar, moduleType picks the title text and every other control is
 * hidden. The menu's return item pops the back stack and goes back to whatever pushed this
 * fragment.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.JobContent;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.AttachmentView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作动态详情信息
 */
public class DynamicworkDetailFragment extends Fragment {
	private View rootView;
	private InputView orgInput, titleInput, editorInput, endTimeInput,
			contentInput, editTimeInput;
	private AttachmentView attachmentView;
	private JobContent content;
	/**
	 * Formats the record's edit date as year-month-day for display.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private TextView titleText;
	/**
	 * Host cast to GridActivity so the support action bar can be reached in inflateActionBarView.
	 */
	private GridActivity activity;
	private String moduleType;

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = (GridActivity) act;
		Bundle bundle = getArguments();
		// Arguments must be set before attach; with none, bundle is null and this line throws.
		content = (JobContent) bundle.get("content");
		moduleType = bundle.getString("moduleType");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dynamicwork_detail, null);
		orgInput = ((InputView) rootView.findViewById(R.id.dynamicwork_org));
		titleInput = (InputView) rootView.findViewById(R.id.dynamicwork_title);
		editorInput = (InputView) rootView
				.findViewById(R.id.dynamicwork_editor);
		endTimeInput = (InputView) rootView
				.findViewById(R.id.dynamicwork_endtime);
		contentInput = (InputView) rootView
				.findViewById(R.id.dynamicwork_content);
		editTimeInput = (InputView) rootView
				.findViewById(R.id.dynamicwork_edittime);
		attachmentView = (AttachmentView) rootView
				.findViewById(R.id.dynamicwork_attachment_view);
		// Runs only after every input view and the attachment view have been found, since fillData
		// writes into all of them.
		fillData();
		// Needs a support action bar on the host; the title and buttons below are looked up only
		// in the returned custom view.
		View actionBarView = inflateActionBarView(R.layout.activity_moodlog_actionbar);
		titleText = (TextView) actionBarView
				.findViewById(R.id.moodlog_title);
		titleText.setVisibility(View.VISIBLE);
		// Only these two module values set a title; any other value keeps the layout's own text.
		if (moduleType.equals("info_progress")) {
			titleText.setText(getString(R.string.view_info_progress));
		}
		if (moduleType.equals("dynmaic_work")) {
			titleText.setText(getString(R.string.view_dynamic_work));
		}
		// The add, drafts, search, spinner and icon controls of the shared action-bar layout are
		// all hidden, so only the title shows.
		ImageButton addButton = (ImageButton) actionBarView
				.findViewById(R.id.moodlog_addId);
		addButton.setVisibility(View.GONE);

		ImageButton drafts = (ImageButton) actionBarView
				.findViewById(R.id.moodlog_processId);
		drafts.setVisibility(View.GONE);

		ImageButton searchButton = (ImageButton) actionBarView
				.findViewById(R.id.moodlog_searchId);
		searchButton.setImageResource(R.drawable.cancel);
		searchButton.setVisibility(View.GONE);

		Spinner spinner = (Spinner) actionBarView
				.findViewById(R.id.moodlog_spinner);
		spinner.setVisibility(View.GONE);

		ImageView iconView = (ImageView) actionBarView
				.findViewById(R.id.moodlog_icon);
		iconView.setImageResource(R.drawable.org_normal);
		iconView.setVisibility(View.GONE);

		return rootView;
	}

	/**
	 * Copies the record's organization name, title, body, overdue text, editor and formatted edit
	 * date into the input views, then hands the attachments to the attachment view.
	 */
	public void fillData() {
		orgInput.setContent(content.getOrganization().getOrgName());
		titleInput.setContent(content.getJobContentTitle());
		contentInput.setContent(content.getJobContentMatter());
		endTimeInput.setContent(content.getIsoverdate());
		editorInput.setContent(content.getWorkEditor());
		editTimeInput.setContent(dateFormat.format(content.getEditorDate()));
		// Each work file is copied into a new AttachFile carrying only its file name and actual
		// url; with no files an empty list is still passed on.
		int size = content.getWorkFiles().size();
		List<AttachFile> list = new ArrayList<AttachFile>();
		if (content.getWorkFiles().size() > 0) {
			for (int i = 0; i < size; i++) {
				AttachFile att = new AttachFile();
				att.setFileName(content.getWorkFiles().get(i).getFileName());
				att.setFileActualUrl(content.getWorkFiles().get(i)
						.getFileActualUrl());
				list.add(att);
			}
		}
		attachmentView.addAttachFiles(list);
	}

	/**
	 * Clears the title, hides the home icon and installs the inflated layout as a custom view
	 * filling the bar; returns null when the host has no action bar.
	 */
	private View inflateActionBarView(int viewResource) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {

			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			LayoutInflater layoutInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customNav = layoutInflater.inflate(viewResource, null);
			actionBar.setCustomView(customNav,
					new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
							ActionBar.LayoutParams.MATCH_PARENT));
			return customNav;
		}
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dispute_static, menu);
		// Hides the second menu item, leaving the return item visible.
		menu.getItem(1).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.dispute_menu_return:
			// Popping the back stack returns to the list fragment instead of finishing the
			// activity.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
