/*
 * Shows the user's mood-log list in one of three modes picked from an action-bar spinner (own
 * logs, own comments, subordinate logs), and opens an edit fragment to add, view or edit an entry.
 * Each mode switch goes through getListTitle, which clears the adapter's request parameters and
 * returns the list URL; the adapter's mode is then set and the pull-to-refresh list reset. Viewing
 * or editing first fetches the entry over HTTP, parses it with Gson, then replaces the content
 * frame with MoodLogEditFragment. A mode name delivered through onActivityResult is kept in
 * selectAction and applied on the next onResume, and onAttach snapshots the global organization
 * list so onResume can restore it.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.MoodLogAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.moodlog.PeopleLog;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.widget.DatePickerHelper;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.dialog.DialogHelper;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

public class MoodLogFragment extends Fragment implements MoodLogAdapter.MoodLogListener {

  // List modes: own logs, own comments, subordinate logs
  private static final int MODE_MY_LOG = 83;
  /**
   * The three mode values are only tags: they are compared in getListTitle and
   * updateMenuVisibility and passed to the adapter, so any three distinct ints would behave the
   * same.
   */
  private static final int MODE_MY_COMMENT = 2345;
  private static final int MODE_SUB_LOG = 1234;

  private View rootView = null;
  private PullToRefreshListView listView = null;
  private MoodLogAdapter listAdapter = null;
  private MoodLogEditFragment editFragment;
  private GridActivity gridActivity;
  /**
   * selectedType and listAction change together in the spinner listener, and listAction is what
   * showEditFragment hands to the edit fragment as select_action.
   */
  private int selectedType = MODE_MY_LOG;
  private Menu menu;
  private Spinner spinner;
  private String listAction = "myLoglist";
  /**
   * Snapshot of the global organization list taken in onAttach; onResume uses it to put the global
   * list back.
   */
  private OrganizationList organization;
  private boolean needRefresh = true;
  /**
   * Set from the select_action extra in onActivityResult and cleared by onResume once applied;
   * null means nothing is pending.
   */
  private String selectAction;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast throws ClassCastException unless the host is a GridActivity, whose action bar and
    // drawer this fragment uses.
    gridActivity = (GridActivity) activity;
    // A new OrganizationList takes the child list and current org from the global one, so
    // reassigning CommonVariable.CURRENTORGLIST later leaves this snapshot as it was.
    organization = new OrganizationList();
    organization.setChildOrgList(CommonVariable.CURRENTORGLIST.getChildOrgList());
    organization.setCurrentOrg(CommonVariable.CURRENTORGLIST.getCurrentOrg());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @SuppressWarnings("deprecation")
  private View inflateActionBarView(int layout) {
    // Returns null and changes nothing when the activity has no support action bar; otherwise the
    // custom view replaces the title and home icon and fills the bar.
    ActionBar bar = gridActivity.getSupportActionBar();
    if (bar != null) {
      bar.setTitle("");
      bar.setDisplayShowHomeEnabled(false);
      bar.setDisplayShowCustomEnabled(true);
      LayoutInflater inflater =
        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(layout, null);
      ActionBar.LayoutParams params =
        new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
          ActionBar.LayoutParams.FILL_PARENT);
      bar.setCustomView(view, params);
      return view;
    }
    return null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_moodlog, container, false);
    listView = (PullToRefreshListView) rootView.findViewById(R.id.moodlog_list);
    // A pull refreshes the adapter and ends the refresh indicator at once, without waiting for any
    // load the adapter starts.
    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
      @Override
      public void onRefresh(boolean isFirstTime) {
        listAdapter.refresh();
        listView.onRefreshComplete();
      }
    });
    // The adapter gets its mode and URL before it is attached; getListTitle needs listAdapter to
    // exist because it clears and fills listAdapter.params.
    listAdapter =
      new MoodLogAdapter(listView.getRefreshableView());
    listAdapter.setListener(this);
    listAdapter.setMode(selectedType);
    listAdapter.setUrl(getListTitle(selectedType));
    ((ListView) listView.getRefreshableView()).setAdapter(listAdapter);
    // Runs last because the spinner listener it installs uses both listAdapter and listView.
    initActionBar();
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  private void initActionBar() {
    // Spinner entries come from R.array.moodlog_title; positions 0, 1 and 2 map to the three modes
    // in onItemSelected.
    final ArrayAdapter<String> spinnerAdapter =
      new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
        android.R.id.text1, getActivity().getResources().getStringArray(R.array.moodlog_title));
    // The title text is hidden and the add button shown; the icon, add and search buttons each get
    // a ToolbarClickListener, which dispatches on view id.
    View mView = inflateActionBarView(R.layout.activity_moodlog_actionbar);
    mView.findViewById(R.id.moodlog_title).setVisibility(View.GONE);
    mView.findViewById(R.id.moodlog_addId).setVisibility(View.VISIBLE);
    ImageView mImageView = (ImageView) mView.findViewById(R.id.moodlog_icon);
    mImageView.setImageResource(R.drawable.org_normal);
    mImageView.setOnClickListener(new ToolbarClickListener());
    mView.findViewById(R.id.moodlog_addId).setOnClickListener(new ToolbarClickListener());
    mView.findViewById(R.id.moodlog_searchId).setOnClickListener(new ToolbarClickListener());
    spinner = (Spinner) mView.findViewById(R.id.moodlog_spinner);
    spinner.setVisibility(View.VISIBLE);
    spinner.setAdapter(spinnerAdapter);
    spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Any other position keeps the previous listAction and selectedType, but the list is still
        // reloaded below in the current mode.
        switch (position) {
          case 0:
            listAction = "myLoglist";
            selectedType = MODE_MY_LOG;
            break;
          case 1:
            listAction = "myCommentlist";
            selectedType = MODE_MY_COMMENT;
            needRefresh = false;
            break;
          case 2:
            listAction = "mySubLoglist";
            selectedType = MODE_SUB_LOG;
            needRefresh = false;
            break;
          default:
            break;
        }
        // Order matters: getListTitle clears search parameters and, in sub-log mode, adds orgId
        // and isPeer before the URL is set and the list is reset.
        listAdapter.setUrl(getListTitle(selectedType));
        listAdapter.setMode(selectedType);
        listView.reset();
        updateMenuVisibility(selectedType);
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // selectAction is cleared once it has been handled, so a later resume keeps the current mode.
    // An unrecognised value changes nothing.
    if (getSelectAction() != null) {
      if (getSelectAction().equals("myLoglist")) {
        spinner.setSelection(0);
        selectedType = MODE_MY_LOG;
        listAdapter.setUrl(getListTitle(selectedType));
        listAdapter.setMode(selectedType);
        listView.reset();
        updateMenuVisibility(selectedType);
      }
      else if (getSelectAction().equals("myCommentlist")) {
        spinner.setSelection(1);
        selectedType = MODE_MY_COMMENT;
        listAdapter.setUrl(getListTitle(selectedType));
        listAdapter.setMode(selectedType);
        listView.reset();
        updateMenuVisibility(selectedType);
      }
      else if (getSelectAction().equals("mySubLoglist")) {
        spinner.setSelection(2);
        selectedType = MODE_SUB_LOG;
        listAdapter.setUrl(getListTitle(selectedType));
        listAdapter.setMode(selectedType);
        listView.reset();
        updateMenuVisibility(selectedType);
      }
      setSelectAction(null);
    }
    else {
      // With nothing pending, the current mode is reapplied and the list reloaded, so each return
      // to this fragment fetches the list again.
      listAdapter.setUrl(getListTitle(selectedType));
      listAdapter.setMode(selectedType);
      listView.reset();
      updateMenuVisibility(selectedType);
    }
    // If the global current organization id differs from the snapshot taken in onAttach, the
    // global list is replaced by the snapshot and the activity's organization views are cleared.
    if (!TextUtils.equals(organization.getCurrentOrg().getId(), CommonVariable.CURRENTORGLIST.getCurrentOrg()
      .getId())) {
      CommonVariable.CURRENTORGLIST = organization;
      ((GridActivity) getActivity()).clearOrgViews();
    }
    ((GridActivity) getActivity()).setDrawerToggle(new ActionBarDrawerToggle(getActivity(),
      ((GridActivity) getActivity()).getDrawerLayout(), R.drawable.login_logo, R.string.pass,
      R.string.cancel) {

      @Override
      public void onDrawerOpened(View drawerView) {
      }

      // Closing the drawer recomputes the URL, which in sub-log mode rereads the current
      // organization id, then reloads the list without changing the mode.
      @Override
      public void onDrawerClosed(View view) {
        listAdapter.setUrl(getListTitle(selectedType));
        listView.reset();
      }
    });
  }

  private class ToolbarClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      FragmentManager fm = getActivity().getSupportFragmentManager();
      final FragmentTransaction trans = fm.beginTransaction();
      switch (v.getId()) {
        // The icon toggles the host GridActivity's start drawer.
        case R.id.moodlog_icon:
          if (((GridActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.START))
            ((GridActivity) getActivity()).drawerLayout.closeDrawer(Gravity.START);
          else
            ((GridActivity) getActivity()).drawerLayout.openDrawer(Gravity.START);
          break;
        // Add opens MoodLogEditFragment with the publish URL, no log and R.string.moodlog_add as
        // its mode, on the back stack so Back returns to this list.
        case R.id.moodlog_addId:
          needRefresh = true;
          String publishUrl = getString(R.string.action_moodlog_add);
          editFragment = new MoodLogEditFragment(publishUrl, null, R.string.moodlog_add);
          trans.replace(R.id.content_frame, editFragment);
          trans.addToBackStack(null);
          trans.commit();
          break;
        case R.id.moodlog_searchId:
          LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
          final View dialogView =
            layoutInflater.inflate(R.layout.dialog_layout_moodlog_search, null);
          // The helper writes the chosen date string into whichever view it was bound to, and
          // clears that view to an empty string.
          final DatePickerHelper datePicker = new DatePickerHelper(getActivity()) {

            @Override
            public void onDateSelected(String dateString, View view) {
              EditText text = (EditText) view;
              text.setText(dateString);
            }

            @Override
            public void clearView(View view) {
              ((EditText) view).setText("");
            }
          };
          final InputView titleInput = (InputView) dialogView.findViewById(R.id.dialog_moodlog_title);
          final InputView dateInput = (InputView) dialogView.findViewById(R.id.dialog_moodlog_publishDate);
          final InputView addressInput = (InputView) dialogView.findViewById(R.id.dialog_moodlog_address);
          final InputView belongerInput = (InputView) dialogView.findViewById(R.id.dialog_moodlog_belonger);
          final DialogHelper.DialogBuilder searchDialog =
            new DialogHelper.DialogBuilder(getActivity()).showCloseIcon()
              .setCustomView(dialogView).setTitleResource(R.string.search);

          Button btnOk = (Button) dialogView.findViewById(R.id.ok);
          Button btnCancel = (Button) dialogView.findViewById(R.id.cancel);
          btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              // getListTitle runs first because it clears listAdapter.params; the search fields
              // put after it survive, alongside orgId and isPeer in sub-log mode.
              String url = getListTitle(selectedType);
              listAdapter.params.put("searchPeopleLogVo.title", titleInput.getText());
              listAdapter.params.put("searchPeopleLogVo.endDate", dateInput.getText());
              listAdapter.params.put("searchPeopleLogVo.address", addressInput.getText());
              listAdapter.params.put("searchPeopleLogVo.belonger", belongerInput.getText());
              listAdapter.setUrl(url);
              listAdapter.setMode(selectedType);
              listAdapter.refresh();
              searchDialog.hideKeyboardAndDismiss();
            }
          });
          btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              searchDialog.hideKeyboardAndDismiss();
            }
          });
          searchDialog.show();
          // Set after show(); each tap binds the picker to the tapped date field before showing
          // it.
          dialogView.findViewById(R.id.dialog_moodlog_publishDate).setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                datePicker.bindView(view).show();
              }
            });
          break;
        default:
          break;
      }
    }
  }

  /**
   * Fetches one entry from url and opens it in the edit fragment; mode goes both to the sender as
   * its type and to the edit fragment as its mode number, and title fills the constructor slot
   * that holds the publish URL when adding.
   */
  private void loadPeopleLog(final String url, final int mode, final String title) {
    HttpSender sender =
      new HttpSender(getActivity(), HttpClientManager.getInstance().getHttpClient(), url, null,
        null, false, false, new EventRecorder() {
        @Override
        public void recordEvent(String event, int... type) {
          // Dates in the response are parsed in yyyy-MM-dd form.
          Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
          PeopleLog peopleLog = null;
          try {
            TypeToken<PeopleLog> typeToken = new TypeToken<PeopleLog>() {
            };
            // On a JSON syntax error a toast is shown and the raw response logged, peopleLog stays
            // null, and the edit fragment below still opens with no log.
            peopleLog = gson.fromJson(event, typeToken.getType());
          } catch (JsonSyntaxException e) {
            ToastUtil.showToast(R.string.error_response_data_invalid, false);
            ErrorLogger.log(event);
          }
          showEditFragment(peopleLog, title, mode);
        }

        @Override
        public void recordError(String error, int... type) {
          // A request error only shows a toast; no fragment opens.
          ToastUtil.showToast(R.string.error_msg_invalid, false);
        }
      }, new int[]{ mode });
    HttpClientManager.init(getActivity()).sendRequestWithProgress(sender);
  }

  @Override
  public void onEdit(final String id) {
    String title = getString(R.string.action_moodlog_update);
    final String view = getString(R.string.action_moodlog_view);
    // R.string.moodlog_edit is a resource id used here as the mode number; the entry id is
    // appended as the peopleLog.id query parameter.
    loadPeopleLog(view + "?peopleLog.id=" + id, R.string.moodlog_edit, title);
  }

  private void showEditFragment(PeopleLog peopleLog, String title, int modeNum) {
    needRefresh = true;
    editFragment = new MoodLogEditFragment(title, peopleLog, modeNum);
    FragmentManager fm = getActivity().getSupportFragmentManager();
    final FragmentTransaction trans = fm.beginTransaction();
    // The current listAction goes to the edit fragment as select_action, and this fragment is set
    // as its target so a result sent back reaches onActivityResult, which stores the mode for
    // onResume.
    Bundle rt = new Bundle();
    rt.putString("select_action", listAction);
    editFragment.setArguments(rt);
    editFragment.setTargetFragment(MoodLogFragment.this, 0);
    trans.replace(R.id.content_frame, editFragment);
    trans.addToBackStack(null);
    trans.commit();
  }

  /**
   * Returns the list URL for a mode. It always clears listAdapter.params first, so calling it
   * drops any search criteria; an unknown type returns null with empty params, and MODE_SUB_LOG
   * adds the current global organization id and isPeer=true.
   */
  private String getListTitle(int type) {
    String url = null;
    listAdapter.params.clear();
    switch (type) {
      case MODE_MY_LOG:
        url = getString(R.string.action_moodlog_list);
        break;
      case MODE_MY_COMMENT:
        url = getString(R.string.action_commentlog_list);
        break;
      case MODE_SUB_LOG:
        url = getString(R.string.action_sublog_list);
        listAdapter.params.put("orgId", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId() + "");
        listAdapter.params.put("searchPeopleLogVo.isPeer", "true");
        break;
    }
    return url;
  }

  @Override
  public void onItemClick(String id) {
    String view = getString(R.string.action_moodlog_view);
    // Viewing passes R.string.moodlog_view as the mode and a null title.
    loadPeopleLog(view + "?peopleLog.id=" + id, R.string.moodlog_view, null);
  }

  private void updateMenuVisibility(int mode) {
    // Does nothing while menu is null; otherwise the first menu item is shown only in own-log mode
    // and hidden in the other two.
    if (menu == null) return;
    if (mode == MODE_MY_LOG) {
      menu.getItem(0).setVisible(true);
    } else {
      menu.getItem(0).setVisible(false);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result other than RESULT_OK leaves selectAction as it was, and data is read only for an
    // OK result.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }
    selectAction = data.getStringExtra("select_action");
     setSelectAction(selectAction);
  }

  public String getSelectAction() {
    return selectAction;
  }

  public void setSelectAction(String selectAction) {
    this.selectAction = selectAction;
  }
}
