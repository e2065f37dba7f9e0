/*
 * Shows the organization's contacts in three tabs, the previous, current and next grid, each
 * fetched from the server by a grid type and an organization id. The user can filter the list by
 * name or pinyin prefix and jump to a first letter from the side bar. Arguments read in onCreate
 * decide whether the screen is a plain address book, with dial and SMS buttons on each row, or a
 * picker (Action.Select), where rows carry check boxes and the action bar gets a confirm icon. The
 * outer field contacts is the list the inner adapter draws, and allContacts is the full tab list
 * the filter reads; a finished load replaces both. In picker mode, ticks are kept per tab and
 * merged by confirmSelection with earlier picks and group picks into the activity result, while
 * missing avatars are downloaded in the background and the list is then redrawn.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.MyGroupActivity;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.file.HttpDownloader;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.image.ImageLoader;
import com.aldelin.sgcp.widget.ClearEditText;
import com.aldelin.sgcp.widget.ContactMobileComparator;
import com.aldelin.sgcp.widget.LetterBar;
import com.aldelin.sgcp.widget.PinyinHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录栏目
 */
@SuppressLint("UseSparseArrays")
public class ContactFragment extends BaseFragment implements
        LetterBar.LetterTouchListener {
    /**
     * The list the adapter reads for its count, rows and letter index; it is reassigned by
     * ContactAdapter.setContacts and by initData, never copied.
     */
    private List<ContactMobileManage> contacts;// 当前要显示的列表
    /**
     * The full list of the open tab, which filterContacts searches; it is replaced when a load
     * answers, so a filter always applies to the latest tab.
     */
    private List<ContactMobileManage> allContacts;// 所有的联系人列表
    private ListView listView;
    private LetterBar letterBar;
    private TextView letterHint;
    private ContactAdapter adapter;
    private ImageView backButton;// 对应moodlog_actionbar，返回
    private Spinner spinner;// 对应moodlog_actionbar
    private TextView titleView;// 对应moodlog_actionbar，标题
    private ImageView addButton;
    private ImageView searchButton;
    // 通讯录上面三个网格
    private Button currentButton = null;// 当前
    private Button nextButton = null;// 下级
    private Button prevButton = null;// 上级

    /**
     * Base path for avatar files; row images are looked up as this prefix plus the contact's image
     * name, and resolveImageFile keeps them inside it.
     */
    private static final String imageDir = StoragePaths.IMAGE_ATTACHMENT_DIR;

    private ClearEditText filterEdit;// 对应fragment_contact_header_layout
    private View rootView;

    /**
     * Open tab: 0 previous, 1 current, 2 next; it picks which checked map and list getView and the
     * check box listener use.
     */
    private int currentTab = 1;// 默认设定为当前网格
    // 是否选择人员的的模式标识。如果为false：为我的通讯录模式；为true:选择人员模式。根据actionbar里面是否添加完成图标区分。
    private boolean selectMode = false;

    /**
     * Read from the fragment arguments in onCreate, so it is set before the adapter and views are
     * built in onCreateView.
     */
    private Action action = null;// 进入模式，为Select时是选择人员模式
    // 存放选好的人员
    private List<ContactMobileManage> selectResult = new ArrayList<ContactMobileManage>();
    /**
     * Contacts chosen before this screen opened, passed in as "hasSelectedContacts"; null when the
     * caller passed none.
     */
    private List<ContactMobileManage> selectedContacts;
    // 选中的人员来自组织机构
    private List<ContactMobileManage> checkedPrevContacts = new ArrayList<ContactMobileManage>();// 存放选中的来自上级组织机构的联系人
    /**
     * The three tab lists hold the ticked contact objects in tick order and stay in step with the
     * matching maps below; getCheckedContacts joins them.
     */
    private List<ContactMobileManage> checkedCurrentContacts = new ArrayList<ContactMobileManage>();// 存放选中的来自本级组织机构的联系人
    private List<ContactMobileManage> checkedNextContacts = new ArrayList<ContactMobileManage>();// 存放选中的来自下级组织机构的联系人
    private List<ContactMobileManage> selectedGroupContacts;// 已选的群组联系人
    /**
     * Keyed by the contact's id within that tab. Presence of a key means checked.
     */
    private Map<String, Boolean> checkedPrevMap = new HashMap<String, Boolean>();// 记录用户选中状态，key:联系人id，value:checkedBox的值
    private Map<String, Boolean> checkedCurrentMap = new HashMap<String, Boolean>();// 记录用户选中状态，key:联系人id，value:checkedBox的值
    private Map<String, Boolean> checkedNextMap = new HashMap<String, Boolean>();// 记录用户选中状态，key:联系人id，value:checkedBox的值

    /**
     * Read from "isFromGroup"; when true, initViews hides the entry that opens the group picker.
     */
    private boolean fromGroup = false;// 为true时从群组进入，隐藏“群组”入口
    private ContactMobileComparator contactComparator = new ContactMobileComparator();// 联系人排序

    private TextView selectView;// “群组”
    private EditText searchEdit;// 隐藏状态
    private PinyinHelper pinyinHelper;// 搜索匹配时用

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four values are optional; without arguments the fragment stays in address book mode
        // with nothing preselected.
        Bundle fBundle = this.getArguments();
        if (fBundle != null) {
            action = (Action) fBundle.getSerializable("action");
            selectedContacts = (List<ContactMobileManage>) fBundle
                    .getSerializable("hasSelectedContacts");
            selectedGroupContacts = (ArrayList<ContactMobileManage>) fBundle
                    .getSerializable("hasSelectedGroupContacts");
            fromGroup = fBundle.getBoolean("isFromGroup");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter is built before initViews because initViews hands it to the list view; its
        // constructor already reads action, which onCreate has set.
        adapter = new ContactAdapter(getActivity());
        rootView = inflater.inflate(R.layout.fragment_contact, null);

        // initData points contacts at the shared contact list right after, so this empty list only
        // covers the gap until then.
        contacts = new ArrayList<ContactMobileManage>();
        initViews();
        initData();
        return rootView;

    }

    // 跳转到我的群组模块
    private void openGroupSelect() {
        // Opens the group picker in select mode with the groups chosen so far, so it can show them
        // ticked.
        Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("selectGroup", Action.Select);
        if (selectedGroupContacts != null) {
            bundle.putSerializable("hasSelectedGroupContacts",
                    (Serializable) selectedGroupContacts);
        }
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MyGroupActivity.class);
        // Request code 101 is the one onActivityResult checks to take the returned group picks.
        startActivityForResult(intent, 101);
    }

    /**
     * Runs on every onResume and inflates a fresh action bar view, so the listeners and visibility
     * set here are redone each time; onResume then shows the confirm icon in select mode.
     */
    private void initActionBar() {
        View al = inflateActionBarView(R.layout.activity_moodlog_actionbar);
        titleView = (TextView) al.findViewById(R.id.moodlog_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.contact);
        titleView.setOnClickListener(new ActionClickListener());

        addButton = (ImageView) al.findViewById(R.id.moodlog_addId);
        addButton.setImageResource(R.drawable.sumbit);
        addButton.setOnClickListener(new ActionClickListener());
        // Hidden by default; only select mode makes this confirm icon visible, and a click on it
        // reaches confirmSelection through ActionClickListener.
        addButton.setVisibility(View.GONE);

        searchButton = (ImageView) al.findViewById(R.id.moodlog_searchId);
        searchButton.setImageResource(R.drawable.issue_edit);
        searchButton.setOnClickListener(new ActionClickListener());
        searchButton.setVisibility(View.GONE);
        spinner = (Spinner) al.findViewById(R.id.moodlog_spinner);
        spinner.setVisibility(View.GONE);

        backButton = (ImageView) al.findViewById(R.id.moodlog_icon);
        backButton.setImageResource(R.drawable.icon_back);
        backButton.setOnClickListener(new ActionClickListener());
    }

    /**
     * The three tab buttons share the handling in ActionClickListener, which tells them apart by
     * view id.
     */
    private void initViews() {
        prevButton = (Button) rootView.findViewById(R.id.pre_commId);
        nextButton = (Button) rootView.findViewById(R.id.next_commId);
        currentButton = (Button) rootView.findViewById(R.id.cur_commId);
        prevButton.setOnClickListener(new ActionClickListener());
        nextButton.setOnClickListener(new ActionClickListener());
        currentButton.setOnClickListener(new ActionClickListener());

        listView = (ListView) rootView.findViewById(R.id.contacts_list);
        listView.setAdapter(adapter);

        letterBar = (LetterBar) rootView.findViewById(R.id.letter_list);
        letterBar.setShowString(getResources().getStringArray(R.array.letters));
        letterBar.setOnLetterTouchListener(this);
        letterHint = (TextView) rootView.findViewById(R.id.letter_text);

        filterEdit = (ClearEditText) rootView.findViewById(R.id.filter_edit);
        pinyinHelper = PinyinHelper.getInstance();
        filterEdit.addTextChangedListener(searchWatcher);

        // Picker mode shows the selection bar, with the group picker entry unless the screen was
        // opened from a group.
        if (action == Action.Select) {// 选择人员模式
            selectMode = true;
            LinearLayout layout = (LinearLayout) rootView
                    .findViewById(R.id.layout_select);
            layout.setVisibility(View.VISIBLE);
            searchEdit = (EditText) rootView.findViewById(R.id.edit_search);
            searchEdit.setVisibility(View.GONE);
            selectView = (TextView) rootView.findViewById(R.id.tv_select);
            if (fromGroup) {// 从群组进入时不显示“群组”；否则可以进入群组
                selectView.setVisibility(View.GONE);
            } else {
                selectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGroupSelect();
                    }
                });

            }
            ToastUtil.setupLayout(layout);
        }

    }

    /**
     * Must run after initViews, since it changes the tab buttons found there.
     */
    private void initData() {
        // The contact list kept in CommonVariable is created on first use, so later screens share
        // the same instance.
        if (CommonVariable.CONTACTLIST == null) {
            CommonVariable.CONTACTLIST = new ArrayList<ContactMobileManage>();
        }
        // Both fields alias the shared list, so the rows it holds show at once, before the server
        // answers the load below.
        contacts = CommonVariable.CONTACTLIST;
        allContacts = CommonVariable.CONTACTLIST;

        // 控制 判断上级和下级网格
        if (CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel()
                .getInternalId() == 0) {
            // When the current organization's level id is 0 the next tab is disabled and greyed;
            // at 60 the previous tab is; the tab handlers then skip restyling a disabled button.
            nextButton.setEnabled(false);
            nextButton.setClickable(false);
            setButtonState(nextButton, "unUse");
        }
        if (CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel()
                .getInternalId() == 60) {
            prevButton.setEnabled(false);
            prevButton.setClickable(false);
            setButtonState(prevButton, "unUse");
        }
        // The current tab opens first, matching the default currentTab of 1.
        setButtonState(currentButton, "selected");// 默认显示当前组织机构

        // Loads the current grid for the signed-in user's organization; the answer replaces the
        // shared rows shown meanwhile.
        loadContacts("currentGrid", CommonVariable.currentUser
                .getOrganization().getId());

    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is rebuilt on each resume, so the select mode changes below are applied
        // again after it.
        initActionBar();
        if (action == Action.Select) {
            addButton.setVisibility(View.VISIBLE);
            titleView.setText(R.string.checked_contacts);
        }
        // Outside picker mode a drawer toggle is installed on the hosting GridActivity; in picker
        // mode the hosting activity is not cast to GridActivity here.
        if (!selectMode) {
            ((GridActivity) getActivity())
                    .setDrawerToggle(new ActionBarDrawerToggle(getActivity(),
                            ((GridActivity) getActivity()).getDrawerLayout(),
                            R.drawable.login_logo, R.string.pass,
                            R.string.cancel) {

                        @Override
                        public void onDrawerOpened(View drawerView) {

                        }

                        @Override
                        public void onDrawerClosed(View drawerView) {
                            // Closing the drawer reloads the next grid only while the next tab is
                            // open and enabled, using the organization now set in CURRENTORGLIST
                            // rather than the user's own.
                            if (nextButton.isEnabled()) {
                                if (currentTab == 2) {
                                    loadContacts(
                                            "nextGrid",
                                            CommonVariable.CURRENTORGLIST
                                                    .getCurrentOrg().getId());
                                }
                            }
                        }
                    });

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts the tab back to the current grid for the next instance of this view.
        currentTab = 1;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must be an AppCompatActivity, or this cast throws.
        this.appCompatActivity = (AppCompatActivity) activity;
    }

    /**
     * Each text change re-runs the filter on the whole text, so deleting characters widens the
     * list again without a reload.
     */
    public TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            filterContacts(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Builds the rows for a filter text from allContacts and hands them to the adapter, which also
     * rebuilds its letter index.
     */
    private void filterContacts(String filterStr) {
        List<ContactMobileManage> filteredList = new ArrayList<ContactMobileManage>();
        // Empty text shows the whole tab list; that list itself is then sorted in place below, not
        // a copy.
        if (TextUtils.isEmpty(filterStr)) {
            filteredList = allContacts;
        } else {
            filteredList.clear();
            // A contact matches when its name contains the text anywhere or its pinyin starts with
            // it; for example the text "li" matches a name whose pinyin begins with "li".
            for (ContactMobileManage contact : allContacts) {
                String name = contact.getName();
                if (name.indexOf(filterStr.toString()) != -1
                        || pinyinHelper.getPinyin(name).startsWith(
                        filterStr.toString())) {
                    filteredList.add(contact);
                }
            }
        }
        // A failure while sorting is swallowed, leaving the list in its current order rather than
        // aborting the filter.
        try {
            Collections.sort(filteredList, contactComparator);
        } catch (Exception e) {
        }

        // Rows from a load are shown in server order; only this path sorts them with the contact
        // comparator.
        adapter.setContacts(filteredList);
    }

    @Override
    public void showLetterHint(String letter, int letterIndex) {
        // Shows the touched letter over the list while the finger stays on the letter bar;
        // hideLetterHint hides it again.
        letterHint.setText(letter);
        letterHint.bringToFront();
        letterHint.setVisibility(View.VISIBLE);
        // Jumps to the first row under that letter; getLetterPosition gives -1 when no contact
        // starts with it.
        int lp = adapter.getLetterPosition(letter);
        listView.setSelection(lp);
    }

    @Override
    public void hideLetterHint() {
        letterHint.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only answers to openGroupSelect's request code 101 that came back with OK are taken; a
        // cancelled picker keeps the earlier group choice.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = new Bundle();
            // The groups ticked in the picker come back under "checkedGroupList" and replace the
            // earlier group choice whole.
            bundle = data.getExtras();
            // 来自群组回传过来的值
            selectedGroupContacts = (ArrayList<ContactMobileManage>) bundle
                    .getSerializable("checkedGroupList");

        }

    }

    /**
     * Ends picking: the group picks and the merged person picks are set as the OK result and the
     * hosting activity is finished.
     */
    public void confirmSelection() {
        Intent intent = new Intent();
        final Bundle bundleToMain = new Bundle();
        // The group picks are added only when some exist, so a caller reading "checkedGroup" gets
        // no entry for an empty choice.
        if (selectedGroupContacts != null && selectedGroupContacts.size() > 0) {
            bundleToMain.putSerializable("checkedGroup",
                    (Serializable) selectedGroupContacts);
        }
        List<ContactMobileManage> selectedResult = new ArrayList<ContactMobileManage>();
        // Starts from the contacts ticked in the three tabs; the returned list can be one of the
        // tab lists itself, so the additions below land in it.
        selectedResult = getCheckedContacts();
        // Earlier picks that never showed on a row are kept as they came; those that did are
        // already judged by their tick. For example, with earlier picks A and B where only A was
        // shown, B is always added and A only if still ticked.
        if (selectedContacts != null) {
            for (ContactMobileManage c : selectedContacts) {
                if (!selectResult.contains(c)) {
                    selectedResult.add(c);
                }
            }
        }
        bundleToMain.putSerializable("checkedList",
                (Serializable) selectedResult);
        intent.putExtras(bundleToMain);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Styles a tab button as "selected", "unSelect" or "unUse"; any other state string leaves it
     * as it is.
     */
    private void setButtonState(View view, String state) {
        if (state.equals("selected")) {
            Button button = (Button) view;
            button.setTextColor(getResources().getColor(R.color.Red));
            button.setBackgroundResource(R.drawable.contact_drawable_button_selected);
        } else if (state.equals("unSelect")) {
            Button button = (Button) view;
            button.setTextColor(getResources()
                    .getColor(R.color.Unselect_contact));
            button.setBackgroundResource(R.drawable.contact_drawable_button_default);
        } else if (state.equals("unUse")) {
            Button button = (Button) view;
            button.setTextColor(getResources().getColor(R.color.Ray_contact));
            button.setBackgroundResource(R.drawable.contact_drawable_button_unuse);
        }
    }

    /**
     * Asks the contact action for one grid type ("previousGrid", "currentGrid" or "nextGrid") of
     * one organization; the answer replaces both the tab list and the rows shown.
     */
    private void loadContacts(String gridType, String orgId) {
        final List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        list.add(new BasicNameValuePair("contacterVo.gridType", gridType));
        list.add(new BasicNameValuePair("contacterVo.organization.id", orgId));
        // The request is sent with a progress display; its answer arrives in recordEvent and a
        // failure in recordError.
        HttpClientManager.init(getActivity()).sendRequestWithProgress(new HttpSender(
                getActivity(),
                HttpClientManager.getInstance().getHttpClient(),
                getString(R.string.action_contact_info),
                list,
                null,
                false,
                true,
                new EventRecorder() {

                    @Override
                    public void recordEvent(String event, int... codes) {
                        // Starts empty so that an empty reply or "{}" clears the list instead of
                        // keeping the previous tab's rows.
                        List<ContactMobileManage> dataContacts = new ArrayList<ContactMobileManage>();

                        // A non-empty reply is read as a page of contacts, and its rows become the
                        // new list.
                        if (event != null && !event.equals("") && !event.equals("{}")) {

                            final GridPage<ContactMobileManage> page = new Gson().fromJson(
                                    event,
                                    new TypeToken<com.aldelin.sgcp.bean.GridPage<ContactMobileManage>>() {
                                    }.getType());

                            ToastUtil.handleLoaded(getActivity());
                            dataContacts = page.getRows();

                        }
                        // Replaces the filter source too, so later filtering searches the newly
                        // loaded tab.
                        allContacts = dataContacts;
                        adapter.setContacts(dataContacts);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void recordError(String message, int... codes) {
                        // A failed load only shows a toast; the rows on screen stay as they were.
                        Toast.makeText(getActivity(),
                                "请求失败!原因：" + message, Toast.LENGTH_SHORT)
                                .show();
                    }
                }, new int[]{0}));
    }

    /**
     * One handler for the tab buttons and the action bar icons, told apart by view id.
     */
    class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clearing the filter first fires the watcher, so the old tab's full list shows until
            // the new load answers and the new tab opens unfiltered.
            filterEdit.setText("");
            switch (v.getId()) {
                // Each tab branch loads its grid, sets currentTab and restyles the buttons,
                // leaving disabled ones in their greyed "unUse" style.
                case R.id.pre_commId:
                    currentTab = 0;
                    loadContacts("previousGrid", CommonVariable.currentUser
                            .getOrganization().getId());
                    if (prevButton.isEnabled()) {
                        setButtonState(prevButton, "selected");
                    }
                    if (nextButton.isEnabled()) {
                        setButtonState(nextButton, "unSelect");
                    }
                    setButtonState(currentButton, "unSelect");
                    break;
                case R.id.cur_commId:
                    currentTab = 1;
                    loadContacts("currentGrid", CommonVariable.currentUser
                            .getOrganization().getId());
                    if (prevButton.isEnabled()) {
                        setButtonState(prevButton, "unSelect");
                    }
                    if (nextButton.isEnabled()) {
                        setButtonState(nextButton, "unSelect");
                    }
                    setButtonState(currentButton, "selected");
                    break;
                // The tabs load with the signed-in user's organization id, unlike the drawer close
                // reload, which uses the organization in CURRENTORGLIST.
                case R.id.next_commId:
                    loadContacts("nextGrid", CommonVariable.currentUser
                            .getOrganization().getId());
                    currentTab = 2;
                    if (prevButton.isEnabled()) {
                        setButtonState(prevButton, "unSelect");
                    }
                    if (nextButton.isEnabled()) {
                        setButtonState(nextButton, "selected");
                    }
                    setButtonState(currentButton, "unSelect");

                    break;
                // Both the back icon and the title close the hosting activity without setting a
                // result.
                case R.id.moodlog_icon:
                    getActivity().finish();
                    break;
                case R.id.moodlog_title:
                    getActivity().finish();
                    break;
                // The confirm icon, shown only in select mode, hands back the picks.
                case R.id.moodlog_addId:
                    confirmSelection();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Draws the rows of the outer contacts list and keeps a first-letter index over it for the
     * letter bar.
     */
    private class ContactAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        // 用map记录已选中的人员
        private Map<Integer, Boolean> checkedMap;
        /**
         * Maps each first letter to the position of its first row, as Integer values.
         */
        private Map<String, Object> letterIndex;

        /**
         * contacts can still be null when this runs, in which case the index stays empty until
         * setContacts fills it.
         */
        public ContactAdapter(Context context) {
            letterIndex = new HashMap<String, Object>();
            this.inflater = LayoutInflater.from(context);
            if (action == Action.Select) {
                checkedMap = new HashMap<Integer, Boolean>();
            }
            buildLetterIndex();
        }

        /**
         * Swaps the outer list the rows read from, then rebuilds the letter index before redrawing
         * so jumps match the new rows.
         */
        public void setContacts(List<ContactMobileManage> contacts) {
            ContactFragment.this.contacts = contacts;
            letterIndex.clear();
            buildLetterIndex();
            notifyDataSetChanged();
        }

        /**
         * 建立首字母索引 letterIndex 即：map<首字母，该字母第一个人的位置>
         */
        private void buildLetterIndex() {
            // A null list leaves the index empty, so every letter lookup returns -1.
            if (contacts == null) {
                return;
            }
            // Keeps only the first position for each letter; for first letters A, A, B the index
            // is A to 0 and B to 2, so it is only right when the list is grouped by letter.
            for (int i = 0; i < contacts.size(); i++) {
                String firstLetter = contacts.get(i).getFirstZm();
                if (!letterIndex.containsKey(firstLetter)) {
                    letterIndex.put(firstLetter, i);
                }
            }
        }

        /**
         * 返回首字母所在的位置，没有时返回-1
         */
        public int getLetterPosition(String letter) {
            // Unknown letters give -1, which showLetterHint passes on to the list view as is.
            if (letterIndex.containsKey(letter)) {
                return (Integer) letterIndex.get(letter);
            }
            return -1;
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they change whenever the list is replaced or filtered.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // Rows read the outer contacts field on each call, so they follow whatever list was
            // last set.
            final ContactMobileManage contact = contacts.get(position);
            final ViewHolder holder;
            if (convertView == null) {
                // New rows are padded left and right by 5 percent of the screen width, rounded
                // down; for a width of 720 this is 36.5 truncated to 36 pixels.
                convertView = inflater.inflate(R.layout.fragment_contact_item,
                        null);
                // 左右段边距
                convertView.setPadding(
                        (int) (ToastUtil.getScreenSize()[0].intValue() * 0.05f + 0.5f), 0,
                        (int) (ToastUtil.getScreenSize()[0].intValue() * 0.05f + 0.5f), 0);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.contants_profile_picture);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.contacts_item_nick);
                holder.catalogView = (TextView) convertView
                        .findViewById(R.id.contacts_item_catalog);
                holder.divider = convertView
                        .findViewById(R.id.contacts_item_catalog_line);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.contacts_check);
                holder.callButton = (ImageView) convertView.findViewById(R.id.action_call);
                holder.smsButton = (ImageView) convertView.findViewById(R.id.action_message);
                // In select mode the check box shows and the dial and SMS icons hide; this is set
                // only when a row is first inflated, which is enough since the mode does not
                // change while the list exists.
                if (action == Action.Select) {
                    holder.checkBox.setVisibility(View.VISIBLE);// 选择人员时显示
                    holder.callButton.setVisibility(View.GONE);// 选择人员时隐藏
                    holder.smsButton.setVisibility(View.GONE);// 选择人员时隐藏

                }
                // The holder is stored on the row so recycled rows skip the view lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Clearing the tag first keeps a recycled row from receiving a late bitmap meant for
            // its previous contact.
            holder.avatar.setTag(null);
            // Contacts with no image name always get the default picture.
            if (contacts.get(position).getImgName() != null) {
                String urlTag = imageDir
                        + contacts.get(position).getImgName();
                // Null here means the name points outside the image directory or the path could
                // not be resolved; such rows keep the default picture and start no download.
                File file = resolveImageFile(contacts.get(position).getImgName());
                if (file != null && file.exists()) {
                    // The tag marks which image this row is waiting for; the callback below finds
                    // the row by that tag.
                    holder.avatar.setTag(urlTag);
                    // The loader may return a bitmap at once, or null and call back later with it.
                    Bitmap bitmap = ImageLoader.getInstance().loadBitmap(
                            urlTag,
                            null,
                            new ImageLoader.LoadCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap,
                                                           String url) {
                                    // Looks the image view up by its URL tag within the list, so a
                                    // late bitmap lands only on a row that still shows that
                                    // contact and is dropped if the row was reused.
                                    ImageView imageView = (ImageView) parent
                                            .findViewWithTag(url);
                                    if (bitmap != null && imageView != null) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            });
                    // Until a late bitmap arrives the row shows the default picture.
                    if (bitmap != null) {
                        holder.avatar.setImageBitmap(bitmap);
                    } else {
                        holder.avatar
                                .setImageResource(R.drawable.contacts_profile_picture);
                    }
                } else if (file != null) { // 如果本地图片不存在则开始下载图片
                    // No file on disk yet: the default picture shows and a download starts; when
                    // it finishes the list is redrawn and this row then finds the file.
                    holder.avatar
                            .setImageResource(R.drawable.contacts_profile_picture);
                    new HeaderDownloadTask(contact).execute(new Integer[]{position});
                } else {
                    holder.avatar
                            .setImageResource(R.drawable.contacts_profile_picture);
                }
            } else {
                holder.avatar
                        .setImageResource(R.drawable.contacts_profile_picture);
            }
            // Pre-ticking and the check box logic run only in picker mode; in address book mode
            // the check box stays hidden.
            if (action == Action.Select) {
                // Ticks rows whose id matches a contact chosen before this screen opened, in the
                // current tab's map and list that the check box and getCheckedContacts read.
                // selectResult applies each earlier pick once, so a row unticked later stays so.
                if (selectedContacts != null && selectedContacts.size() > 0) {
                    for (ContactMobileManage c : selectedContacts) {
                        if (c.getId().equals(contacts.get(position).getId())) {
                            if (!selectResult.contains(c)) {
                                selectResult.add(c);// 添加选取的人员
                                (currentTab == 0 ? checkedPrevMap : currentTab == 1 ? checkedCurrentMap : checkedNextMap).put(contact.getId(), true);
                                (currentTab == 0 ? checkedPrevContacts : currentTab == 1 ? checkedCurrentContacts : checkedNextContacts).add(contacts.get(position));
                            }
                        }
                    }
                }
                // Checked state is kept per tab and keyed by the contact's id, so each tab
                // remembers its own ticks through a filter. currentTab picks the map: 0 previous,
                // 1 current, 2 next.
                if (currentTab == 0) {// 选中状态
                    // The box shows the open tab's stored state for this contact, so recycled rows
                    // never carry over another contact's tick.
                    holder.checkBox.setChecked(checkedPrevMap
                            .containsKey(contact.getId()));
                } else if (currentTab == 1) {
                    holder.checkBox.setChecked(checkedCurrentMap
                            .containsKey(contact.getId()));
                } else if (currentTab == 2) {
                    holder.checkBox.setChecked(checkedNextMap
                            .containsKey(contact.getId()));
                }
                /**
                 * 复选框被选中，添加该联系人
                 */
                holder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The box's new state after the click decides between adding and removing
                        // in the open tab's list and map; the map check stops a contact being
                        // added twice.
                        if (((CheckBox) view).isChecked()) {
                            if (currentTab == 0) {
                                if (!checkedPrevMap.containsKey(contact.getId())) {
                                    checkedPrevContacts.add(contacts
                                            .get(position));
                                    checkedPrevMap.put(contact.getId(), true);
                                }
                            } else if (currentTab == 1) {
                                if (!checkedCurrentMap.containsKey(contact.getId())) {
                                    checkedCurrentContacts.add(contacts
                                            .get(position));
                                    checkedCurrentMap.put(contact.getId(), true);
                                }
                            } else if (currentTab == 2) {
                                if (!checkedNextMap.containsKey(contact.getId())) {
                                    checkedNextContacts.add(contacts
                                            .get(position));
                                    checkedNextMap.put(contact.getId(), true);
                                }
                            }
                        } else {// 取消选择该联系人
                            if (currentTab == 0) {
                                if (checkedPrevMap.containsKey(contact.getId())) {
                                    // Unticking drops the contact from the tab's list and map;
                                    // earlier picks already applied stay in selectResult, so they
                                    // are not re-added at confirm.
                                    checkedPrevContacts.remove(contacts
                                            .get(position));
                                    checkedPrevMap.remove(contact.getId());
                                }
                            } else if (currentTab == 1) {
                                if (checkedCurrentMap.containsKey(contact.getId())) {
                                    checkedCurrentContacts.remove(contacts
                                            .get(position));
                                    checkedCurrentMap.remove(contact.getId());
                                }
                            } else if (currentTab == 2) {
                                if (checkedNextMap.containsKey(contact.getId())) {
                                    checkedNextContacts.remove(contacts
                                            .get(position));
                                    checkedNextMap.remove(contact.getId());
                                }
                            }
                        }
                    }
                });
            }
            holder.nameView.setText(contact.getName());
            String firstLetter = contact.getFirstZm();
            if (position == 0) {
                holder.divider.setVisibility(View.VISIBLE);
                holder.catalogView.setVisibility(View.VISIBLE);
                holder.catalogView.setText(firstLetter);
            } else if (firstLetter.equals(contacts.get(position - 1)
                    .getFirstZm())) {
                // A letter header shows on the first row and wherever the first letter differs
                // from the row above; for first letters A, A, B rows 0 and 2 get headers.
                holder.divider.setVisibility(View.GONE);
                holder.catalogView.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
                holder.catalogView.setVisibility(View.VISIBLE);
                holder.catalogView.setText(firstLetter);
            }
            // Opens the dialer with the contact's mobile number filled in; ACTION_DIAL lets the
            // user confirm before calling.
            holder.callButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + contact.getMobile()));
                    getActivity().startActivity(intent);
                }
            });

            holder.smsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    // Opens a message screen addressed to the contact's mobile number.
                    intent.setData(Uri.parse("smsto:" + contact.getMobile()));
                    getActivity().startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Caches one row's views so getView looks them up only when a row is first inflated.
         */
        private class ViewHolder {
            ImageView avatar;
            TextView nameView;
            View divider;
            TextView catalogView;
            CheckBox checkBox;
            ImageView callButton;
            ImageView smsButton;
        }

    }

    /**
     * Downloads one contact's avatar off the UI thread and redraws the list once the file is
     * saved.
     */
    private class HeaderDownloadTask extends AsyncTask<Integer, Integer, File> {
        /**
         * Kept from the start of the download because the row that asked may show another contact
         * by the time it finishes.
         */
        private final ContactMobileManage contact;// 启动下载时该行的联系人

        HeaderDownloadTask(ContactMobileManage contact) {
            this.contact = contact;
        }

        @Override
        protected File doInBackground(Integer... params) {
            // Runs on a background thread; the result is handed to onPostExecute on the UI thread.
            return downloadHeader(params);
        }

        @Override
        protected void onPostExecute(File file) {
            onImageDownloaded(file);
        }

        protected File downloadHeader(Integer... params) {
            // The row position is only checked for null and not used further; a missing position
            // means no download.
            if (params[0] == null || params[0].equals("")) {
                return null;
            }

            // The target file is checked again to stay inside the image directory before anything
            // is written.
            File photoFile = resolveImageFile(contact.getImgName());
            if (photoFile == null) {
                return null;
            }

            InputStream inputStream;
            // The image is read from the contact's header URL; no stream means no file and nothing
            // is redrawn.
            inputStream = HttpDownloader.openStream(contact
                    .getHeaderUrl());
            if (inputStream == null) {
                return null;
            }
            // Copies the stream into the file in 1024-byte chunks until the stream ends.
            byte[] buffer = new byte[1024];
            FileOutputStream fos = null;
            boolean complete = false;
            try {
                // The image directory may not exist yet, so its folders are created before
                // writing.
                photoFile.getParentFile().mkdirs();
                fos = new FileOutputStream(photoFile);
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
                // complete is set only after the whole stream has been written and flushed.
                fos.flush();
                complete = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A failed or partial download is deleted so getView does not later show a broken file
            // as present.
            if (!complete) {
                photoFile.delete();
                return null;
            }
            return photoFile;
        }

        protected void onImageDownloaded(File file) {
            // Only a saved file triggers a redraw; the rebound rows then load the new avatar from
            // disk.
            if (file != null && file.exists()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 返回头像在本地图片目录下的文件，路径不在该目录内时返回null
     */
    private static File resolveImageFile(String imgName) {
        // Joins the image directory and name as given, so names containing ".." or separators can
        // point elsewhere until checked below.
        File file = new File(imageDir + imgName);
        // With a trailing separator the directory itself is the base; otherwise the path ends in a
        // file prefix, so its parent directory is used.
        File base = (imageDir.endsWith(File.separator) || imageDir.endsWith("/"))
                ? new File(imageDir)
                : new File(imageDir).getAbsoluteFile().getParentFile();
        try {
            // Canonical paths resolve ".." and links before comparing; with an image directory of
            // /data/img/ the name "../x.png" becomes /data/x.png and is refused.
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is added before comparing so that a sibling folder such as /data/img2
            // does not pass as being inside /data/img.
            if (!filePath.startsWith(basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so no image is read or
            // downloaded for it.
            return null;
        }
        return file;
    }

    /**
     * Joins the ticked contacts of the three tabs in previous, current, next order, using
     * whichever lists are non-empty.
     */
    public List<ContactMobileManage> getCheckedContacts() {

        // With nothing ticked in any tab the result stays this new empty list.
        List<ContactMobileManage> resultHashMap = new ArrayList<ContactMobileManage>();
        // The joins add into checkedPrevContacts or checkedCurrentContacts themselves, so
        // confirmSelection calls this once, just before the activity finishes.
        if (checkedPrevContacts.size() > 0 && checkedCurrentContacts.size() > 0
                && checkedNextContacts.size() > 0) {
            checkedPrevContacts.addAll(checkedCurrentContacts);
            checkedPrevContacts.addAll(checkedNextContacts);
            resultHashMap = checkedPrevContacts;
        }

        if (checkedPrevContacts.size() > 0
                && checkedCurrentContacts.size() == 0
                && checkedNextContacts.size() == 0) {
            resultHashMap = checkedPrevContacts;
        }
        if (checkedPrevContacts.size() == 0
                && checkedCurrentContacts.size() > 0
                && checkedNextContacts.size() == 0) {
            resultHashMap = checkedCurrentContacts;
        }
        if (checkedPrevContacts.size() == 0
                && checkedCurrentContacts.size() == 0
                && checkedNextContacts.size() > 0) {
            resultHashMap = checkedNextContacts;
        }

        // For example, with one previous and two current ticks and no next ticks, only this case
        // matches, and the previous list grows to three and is returned.
        if (checkedPrevContacts.size() > 0 && checkedCurrentContacts.size() > 0
                && checkedNextContacts.size() == 0) {
            checkedPrevContacts.addAll(checkedCurrentContacts);
            resultHashMap = checkedPrevContacts;
        }
        if (checkedPrevContacts.size() > 0
                && checkedCurrentContacts.size() == 0
                && checkedNextContacts.size() > 0) {
            checkedPrevContacts.addAll(checkedNextContacts);
            resultHashMap = checkedPrevContacts;
        }
        if (checkedPrevContacts.size() == 0
                && checkedCurrentContacts.size() > 0
                && checkedNextContacts.size() > 0) {
            checkedCurrentContacts.addAll(checkedNextContacts);
            resultHashMap = checkedCurrentContacts;
        }
        // Each mix of empty and non-empty lists matches exactly one case, so no join is applied
        // twice in one call.
        return resultHashMap;
    }

}
