/*
 * Hosts a module fragment in a content frame beside a left drawer for browsing an organization
 * tree. The drawer lists the current organization's children sorted by initial, has a letter bar
 * for jumping, and shows a breadcrumb stack held in the shared AppHandlerHolder.leftContainer.
 * Picking a child or tapping a breadcrumb changes CommonVariable.CURRENTORGLIST's current
 * organization and calls refreshList. The refresh listener then loads children on a background
 * thread, from the server when none are stored locally and then from the DAO, and posts
 * updateUiRunnable back through handler. The static orgSwitched flag tells that runnable whether
 * to push a new breadcrumb.
 */
package com.aldelin.sgcp.android.framework;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.aldelin.sgcp.widget.AdanceDrawerLayout;
import com.aldelin.sgcp.widget.LetterBar;
import com.aldelin.sgcp.widget.organization.OrganizationAdapter;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GridActivity extends BaseActivity implements LetterBar.LetterTouchListener {
	/**
	 * Static, so it is shared by every instance of this activity; each onBack call reassigns it to
	 * the latest layout's list.
	 */
	protected static PullToRefreshListView orgListView;
	protected RelativeLayout leftOrgLayout;
	public String title;
	private ActionBarDrawerToggle drawerToggle;
	public List<Organization> organizations;
	protected LinearLayout leftSelectedLayout;
	/**
	 * Module index saved under "isFromLoginKey" and used to reselect that module after the
	 * activity is recreated.
	 */
	protected int fromLogin;
	private LetterBar letterBar;
	private TextView letterText;
	private TextView currentOrgText;
	public AdanceDrawerLayout drawerLayout;
	/**
	 * True when the next refresh must not push a breadcrumb: breadcrumb clicks, pull refreshes and
	 * clearOrgViews set it, and selectOrganization clears it.
	 */
	private static boolean orgSwitched;
	/**
	 * Set true in onCreate and false in onPause, so onResume rebuilds the drawer only when
	 * returning from a pause, not right after creation.
	 */
	private static boolean paused = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		paused = true;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.activity_base);
		// onBack later registers this toggle as the drawer listener.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.login_logo, R.string.pass,
				R.string.cancel) {
			// Both callbacks invalidate the menu so onPrepareOptionsMenu passes the new drawer
			// state to onDrawerMenuPrepared, and both hide the letter hint.
			@Override
			public void onDrawerClosed(View drawerView) {
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(title);
				}
				supportInvalidateOptionsMenu();
				letterText.setVisibility(View.GONE);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
				letterText.setVisibility(View.GONE);
			}
		};
		// A fresh start shows module 0, and a recreated activity shows the saved index;
		// selectModule ignores any index at or past modules.size().
		if (savedInstanceState == null) {
			selectModule(0);
		} else if (savedInstanceState.containsKey("isFromLoginKey")) {
			selectModule(savedInstanceState.getInt("isFromLoginKey"));
		}
		// Runs on the UI thread after a refresh has replaced CURRENTORGLIST, redrawing the header
		// and the child list from it.
		updateUiRunnable = new Runnable() {

			@Override
			public void run() {
				currentOrgText.setText(Html.fromHtml(String.format(getText(R.string.select_current_org)
						.toString(), CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName())));
				orgAdapter.setOrganizations(CommonVariable.CURRENTORGLIST.getChildOrgList());
				((ListView) orgListView.getRefreshableView()).setAdapter(orgAdapter);
				// When orgSwitched is false the user drilled into a child, so the new current
				// organization is appended as a breadcrumb; otherwise the trail is left as it is.
				if (!orgSwitched) {
					addOrgView(CommonVariable.CURRENTORGLIST.getCurrentOrg());
				}
				// Stops the pull indicator and re-enables the list that selectOrganization
				// disabled.
				orgListView.onRefreshComplete();
				((ListView) orgListView.getRefreshableView()).setEnabled(true);
			}
		};
		// Organizations passed in through setOrganizations before this point become breadcrumbs in
		// the shared container, which onBack then attaches.
		if (null != organizations && organizations.size() > 0) {
			for (int i = 0; i < organizations.size(); i++) {
				addOrgView(organizations.get(i));
			}
		}
		onBack();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause, onBack re-attaches the breadcrumb container that onPause detached and
		// looks up all drawer views again.
		if (!paused) {
			onBack();
		}
	}

	/**
	 * Needs drawerLayout, which is only set once onBack has run.
	 */
	public void setDrawerToggle(ActionBarDrawerToggle toggle) {
		drawerLayout.setDrawerListener(toggle);
	}

	/**
	 * Appends one breadcrumb row for the organization to the shared container, animated in from
	 * the left.
	 */
	private void addOrgView(Organization organization) {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_base_left_org, null);
		view.setTag(organization);
		AppHandlerHolder.leftContainer.addView(view);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
		view.setAnimation(animation);
		TextView line = (TextView) view.findViewById(R.id.select_current_org_line);
		// Clicks arrive on the text line, so the line carries its row view and the row carries the
		// organization.
		line.setTag(view);
		line.setText(organization.getOrgName());
		line.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				orgSwitched = true;
				View view = (View) v.getTag();
				Organization organzton = (Organization) view.getTag();
				OrganizationDao parentDao = new OrganizationDao(GridActivity.this);
				// The current organization becomes the parent of the clicked one, read from the
				// local store.
				CommonVariable.CURRENTORGLIST.setCurrentOrg(parentDao.findParentOrganization(organzton));
				parentDao.close();
				removeViewsFrom(view);
				orgListView.refreshList();
			}

			// Removes the clicked breadcrumb view and every view after it
			private void removeViewsFrom(View view) {
				// If the view is not found, index stays 0 and every breadcrumb is removed.
				// Example: with 4 breadcrumbs and the third clicked, index is 2 and the backward
				// loop removes children 3 then 2, leaving 0 and 1; going backward keeps the lower
				// indices valid.
				int index = 0;
				for (int i = 0; i < AppHandlerHolder.leftContainer.getChildCount(); i++) {
					if (AppHandlerHolder.leftContainer.getChildAt(i) == view) {
						index = i;
					}
				}
				for (int i = AppHandlerHolder.leftContainer.getChildCount() - 1; i > -1; i--) {
					if (i >= index) {
						AppHandlerHolder.leftContainer.removeViewAt(i);
					}
				}
			}
		});
	}

	public void setOrganizations(List<Organization> organizations) {
		this.organizations = organizations;
	}

	private OrganizationAdapter orgAdapter;
	private Runnable updateUiRunnable;
	protected Handler handler = new Handler();

	/**
	 * Looks up every drawer view in the activity_base layout and wires the letter bar, the adapter
	 * and the refresh listener, so it must follow setContentView.
	 */
	private void onBack() {

		leftSelectedLayout = (LinearLayout) findViewById(R.id.left_left_selected_layout);
		// Created once and kept in AppHandlerHolder so the breadcrumb trail outlives pauses and
		// activity instances; each call attaches it here again.
		if (AppHandlerHolder.leftContainer == null) {
			AppHandlerHolder.leftContainer = new LinearLayout(this);
			AppHandlerHolder.leftContainer.setOrientation(LinearLayout.VERTICAL);
			AppHandlerHolder.leftContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		leftSelectedLayout.addView(AppHandlerHolder.leftContainer);
		drawerLayout = (AdanceDrawerLayout) findViewById(R.id.base_layout);
		drawerLayout.setDrawerShadow(R.drawable.left_layout_shadow, Gravity.START);
		drawerLayout.setDrawerListener(drawerToggle);
		leftOrgLayout = (RelativeLayout) findViewById(R.id.left_org_layout);
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) leftOrgLayout.getLayoutParams();
		// The drawer takes two thirds of the screen width, divided first: width 1080 gives
		// 1080/3*2 = 720. A result of 0 keeps the layout's own width.
		params.width = ToastUtil.getScreenSize()[0] / 3 * 2 == 0 ? params.width : ToastUtil
				.getScreenSize()[0] / 3 * 2;
		leftOrgLayout.setLayoutParams(params);
		letterBar = (LetterBar) findViewById(R.id.left_letter_list);
		letterBar.setShowString(getResources().getStringArray(R.array.letters));
		letterBar.setOnLetterTouchListener(this);
		letterText = (TextView) findViewById(R.id.left_letter_text);
		currentOrgText = (TextView) findViewById(R.id.left_select_current_org);
		orgListView = (PullToRefreshListView) findViewById(R.id.left_list);
		// When the child list is null this first adapter is kept; otherwise it is replaced by one
		// over the sorted list.
		orgAdapter = new OrganizationAdapter(CommonVariable.CURRENTORGLIST.getChildOrgList(), this);
		List<Organization> currentOrgList = new ArrayList<Organization>();
		if (CommonVariable.CURRENTORGLIST.getChildOrgList() != null) {
			currentOrgList = CommonVariable.CURRENTORGLIST.getChildOrgList();
			// Sorts CURRENTORGLIST's own child list in place, since currentOrgList refers to that
			// same list.
			sortByInitial(currentOrgList);
			orgAdapter = new OrganizationAdapter(currentOrgList, this);
		}
		currentOrgText.setText(Html.fromHtml(String.format(getText(R.string.select_current_org)
				.toString(), CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName())));
		orgAdapter.setOnItemClickListener(new OrganizationAdapter.ItemClickListener() {

			@Override
			public void onItemClick(int position) {
				selectOrganization(position);
			}
		});
		((ListView) orgListView.getRefreshableView()).setAdapter(orgAdapter);

		orgListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(boolean isPull) {
				// A user pull sets orgSwitched so the reload does not push a duplicate breadcrumb.
				if (isPull) {
					orgSwitched = true;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						OrganizationDao organizationDao = new OrganizationDao(GridActivity.this);
						OrganizationList orgList = null;
						// Load the child organizations from the server when they are not stored locally yet
						if (CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel() != null
								&& CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel().getInternalId() != 0
								&& (organizationDao.findRecordId((Organization) null,
										CommonVariable.CURRENTORGLIST.getCurrentOrg()) == null || organizationDao
										.findRecordId((Organization) null, CommonVariable.CURRENTORGLIST.getCurrentOrg())
										.equals(""))) {
							// The request sends only orgId. The response body is parsed as an
							// OrganizationList, and its children are stored under its current
							// organization.
							final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("orgId", CommonVariable.CURRENTORGLIST.getCurrentOrg()
									.getId()));
							HttpSender httpSender = new HttpSender(GridActivity.this,
									HttpClientManager.getInstance().getHttpClient(),
									getString(R.string.action_org_info), params, null, false, false,
									null, new int[] { 0 });
							String orgsJson = httpSender.doPost();
							// On failure the thread returns without posting updateUiRunnable, but
							// still completes the refresh and re-enables the list.
							if (httpSender.isFailed()) {
								organizationDao.close();
								handler.post(new Runnable() {
									@Override
									public void run() {
										orgListView.onRefreshComplete();
										((ListView) orgListView.getRefreshableView()).setEnabled(true);
									}
								});
								return;
							}
							Gson gson = new Gson();
							orgList = gson.fromJson(orgsJson, new TypeToken<OrganizationList>() {
							}.getType());
							OrganizationDao organizationDao2 = new OrganizationDao(GridActivity.this);
							organizationDao2.insertOrganizations(orgList.getChildOrgList(),
									orgList.getCurrentOrg());
							organizationDao2.close();
						}
						// findChildOrganizations closes its DAO, so each call gets a new one.
						if (orgList == null) {
							orgList = new OrganizationDao(GridActivity.this)
									.findChildOrganizations(CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
						}
						// The list shown is read back from the DAO, so children fetched from the
						// server appear only after they are stored.
						final OrganizationList reloaded = new OrganizationDao(GridActivity.this)
								.findChildOrganizations(CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
						handler.post(new Runnable() {
							@Override
							public void run() {
								// CURRENTORGLIST is replaced on the UI thread before
								// updateUiRunnable reads it.
								CommonVariable.CURRENTORGLIST = reloaded;
								updateUiRunnable.run();
							}
						});
						organizationDao.close();
					}
				}).start();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ToastUtil.adjustWindow(this);
	}

	/**
	 * Inflates the given layout as a child of content_frame.
	 */
	protected void inflateContentLayout(int layoutRes) {
		final FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);
		LayoutInflater.from(this).inflate(layoutRes, frame);
	}

	/**
	 * Replaces content_frame with the chosen module's fragment, after prepareModuleArguments fills
	 * its arguments, and shows its name as the title.
	 */
	protected void selectModule(int position) {
		if (modules.size() <= position) {
			return;
		}
		final Moudle currentSelect = modules.get(position);

		final Bundle args = new Bundle();
		prepareModuleArguments(position, args);
		currentSelect.getMoudle().setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, currentSelect.getMoudle()).commit();
		title = currentSelect.getName();
		setTitle(title);
	}

	private List<Moudle> modules = new ArrayList<Moudle>();

	/**
	 * Hook for subclasses to adjust the menu, told whether the organization drawer is open.
	 */
	protected void onDrawerMenuPrepared(boolean isDrawerOpen, Menu menu) {
	}

	/**
	 * Hook for subclasses to fill the fragment arguments for the module at position.
	 */
	protected void prepareModuleArguments(int position, Bundle args) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("isFromLoginKey", fromLogin);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = drawerLayout.isDrawerOpen(leftOrgLayout);
		onDrawerMenuPrepared(drawerOpen, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens or closes the drawer instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			toggleDrawer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void toggleDrawer() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	@Override
	public void showLetterHint(String letter, int left) {
		letterText.setText(letter);
		letterText.bringToFront();
		letterText.setVisibility(View.VISIBLE);
		// The list scrolls only when getPositionForInitial returns an index of 0 or more;
		// otherwise it stays where it is.
		int index = orgAdapter.getPositionForInitial(letter);
		if (index > -1) {
			((ListView) orgListView.getRefreshableView()).setSelection(index);
		}

	}

	@Override
	public void hideLetterHint() {
		letterText.setVisibility(View.GONE);
	}

	/**
	 * Clears orgSwitched so the refresh appends a breadcrumb for the picked organization, and
	 * disables the list until updateUiRunnable or the failure path re-enables it.
	 */
	private synchronized void selectOrganization(int position) {
		orgSwitched = false;
		((ListView) orgListView.getRefreshableView()).setEnabled(false);
		// With no children the current organization is kept, and the refresh just reloads it.
		if (CommonVariable.CURRENTORGLIST.getChildOrgList().size() > 0) {
			CommonVariable.CURRENTORGLIST.setCurrentOrg(orgAdapter.getOrganization(position));
		}
		orgListView.refreshList();
	}

	/**
	 * Resets the drawer: the refresh skips adding a breadcrumb and the whole trail is removed.
	 */
	public void clearOrgViews() {
		orgSwitched = true;
		orgListView.refreshList();
		AppHandlerHolder.leftContainer.removeAllViews();

	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = false;
		// Detaches the shared breadcrumb container so onBack can add it to a parent again on
		// resume.
		leftSelectedLayout.removeAllViews();
		if (organizations != null) {
			// Clears the list object handed to setOrganizations, so the caller's list is emptied
			// too.
			organizations.clear();
		}

	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Sorts the given list in place by each organization's getInitial value, using an English
	 * Collator so the order follows English collation rather than raw character codes.
	 */
	public void sortByInitial(List<Organization> organizations) {
		Collections.sort(organizations, new Comparator<Object>() {

			@Override
			public int compare(Object org1, Object org2) {
				return compareByInitial((Organization) org1, (Organization) org2);
			}

			public int compareByInitial(Organization orgFirstObj, Organization orgSecondObj) {
				String initial1 = orgFirstObj.getInitial();
				String initial2 = orgSecondObj.getInitial();
				Comparator cmp = Collator.getInstance(Locale.ENGLISH);
				return cmp.compare(initial1, initial2);
			}
		});
	}

}
