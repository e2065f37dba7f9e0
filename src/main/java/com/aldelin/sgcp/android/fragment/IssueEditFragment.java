/*
 * Drives a form for adding, editing or viewing an issue, then sends it with its attachments to the
 * server or saves it as a local JSON draft. onCreate reads the Action and the optional IssueCheck
 * from the arguments and works out the type text and ids of an existing issue. onCreateView builds
 * the action bar and then binds the form, and buildFieldValues supplies the starting values. Type
 * selection takes two requests: the domain (big type) list, then the small types of the chosen
 * domain, whose ids end up in selectedTypes. submitIssue gathers and checks the form map, renames
 * attachments to URL-encoded names for the upload and renames them back afterwards.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.MainPartiesAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.PropertyDictSimple;
import com.aldelin.sgcp.bean.issue.IssueBase;
import com.aldelin.sgcp.bean.issue.IssueCheck;
import com.aldelin.sgcp.bean.issue.IssueLogNew;
import com.aldelin.sgcp.bean.issue.IssueNew;
import com.aldelin.sgcp.bean.issue.IssueType;
import com.aldelin.sgcp.bean.issue.IssueTypeBase;
import com.aldelin.sgcp.bean.issue.IssueTypeDomain;
import com.aldelin.sgcp.bean.issue.MainParties;
import com.aldelin.sgcp.bean.issue.NewIssueTypeDomain;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.field.FieldAnnotations.ActionItem;
import com.aldelin.sgcp.util.binding.widget.MultiOptionalBinder;
import com.aldelin.sgcp.util.binding.widget.OptionalFieldBinder.OptionSelectListener;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.aldelin.sgcp.widget.DatePickerHelper;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.SettingCheckView;
import com.aldelin.sgcp.widget.attachments.AttachmentView;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder.ButtonClickListener;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder.ItemClickListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is its own listener for clicks, multi-option changes, form-field binding and
 * attachment deletes, so the bound views call back into onClick, onSelectionChanged, onBind,
 * canSelect and onPostDelete below.
 */
@SuppressLint("SimpleDateFormat")
public class IssueEditFragment extends Fragment implements View.OnClickListener,
        MultiOptionalBinder.SelectionListener, FormBinder.FieldListener,
        AttachmentView.PostDeleteListener, InputViewWithMP3Recorder.PostDeleteRequestListener {
    private InputView nameInput;
    private InputView positionInput;
    private InputView peopleCountInput;
    private InputView orgInput;
    private InputView mediateTimeInput;
    private InputView mediateDeptInput;
    private InputView mediatePersonInput;
    private InputView mediationWayInput;
    private InputView mediationSuccessInput;
    private InputView mediatorPhoneInput;
    private InputView mediateDescInput;
    /**
     * Its checked state decides whether submitIssue requires and sends the mediation fields; the
     * check event in initViews and onSelectionChanged both show or hide the related layouts.
     */
    private SettingCheckView mediateCheck;
    /**
     * mobile1Edit holds a mobile or a landline number depending on the mediator phone type;
     * mobile2Edit is made visible only when the third phone-type option (position 2) is picked.
     */
    private EditText mobile1Edit;
    private EditText mobile2Edit;
    /**
     * These three lists are set by onSelectionChanged for the dispute, safe and livelihood option
     * fields; saveDraft maps them to types under domain ids "1", "2" and "3".
     */
    private ArrayList<PropertyDictSimple> disputeList;
    private ArrayList<PropertyDictSimple> safeList;
    private ArrayList<PropertyDictSimple> livelihoodList;
    /**
     * The party being built by the add-party dialog; a fresh instance is made each time that
     * dialog opens in add mode and is handed to addParty on OK.
     */
    private MainParties mainParties;
    /**
     * Read from the "action" argument in onCreate and stays null when the fragment has no
     * arguments; it selects titles, menus, enabled state and the submit endpoint.
     */
    private Action action;
    private InputViewWithMP3Recorder contentInput;
    private AttachmentView attachmentView;
    /**
     * Filled by collectAttachments and kept in step by index with fileNames, so the renames can
     * later be undone entry by entry.
     */
    private ArrayList<File> attachmentFiles = new ArrayList<File>();
    private FragmentTransaction fragmentTransaction;
    /**
     * Holds the itemText of the last certificate-type selection in the party dialog; it starts as
     * "" and is not reset between dialogs.
     */
    private String certifyTypeId = "";
    /**
     * A non-blank value means the form was opened from a saved draft: it becomes the title, and a
     * successful submit then deletes that draft.
     */
    private String draftTitle = null;
    /**
     * After showBigTypeDialog this refers to the same list as domainList; requestSmallTypes looks
     * up the chosen domain's id in it.
     */
    private List<NewIssueTypeDomain> domainListCopy;
    private List<IssueType> smallTypeList;
    private TextView typeContentText;
    private GridActivity gridActivity;
    private TextView titleText;
    private View rootView;
    private InputView timeInput;
    private InputView peopleInput;
    private InputView serialNumInput;
    private LinearLayout personLayout;
    private LinearLayout mediateLayout;
    private LinearLayout mediationOrgLayout;
    private GridView mainPartiesGrid;
    private List<NewIssueTypeDomain> domainList;
    private MainPartiesAdapter partyAdapter;
    private DatePickerHelper issueTimePicker;
    private DatePickerHelper mediateTimePicker;
    /**
     * Rebuilt from scratch on every buildFieldValues call.
     */
    private SparseArray<Object> fieldValues;
    private FormBinder formHelper;
    /**
     * Original file names per attachment index; an entry stays null for a zero-length file, which
     * is neither renamed nor uploaded.
     */
    private String[] fileNames;
    /**
     * Directory prefix of the attachment most recently processed by collectAttachments, including
     * the trailing separator.
     */
    private String filePath;
    private IssueBase issue;
    private IssueCheck issueCheck;

    /**
     * smallTypeName is the comma-joined type names of the loaded issue; it is shown in the
     * read-only type dialog in View mode.
     */
    private String smallTypeName;
    private String domainId;
    /**
     * "domainId,typeId,typeId" for an existing issue; Edit sends it when the user left the type
     * text unchanged.
     */
    private String editTypeIds;

    /**
     * Captured in Edit from the issue's occurrence org; submitIssue keeps them when the current
     * org's level id is above 20.
     */
    private String occurOrgId = null;
    private String occurOrgName = null;

    /**
     * Sent as issue.centerLat and issue.centerLon; they stay at 0.0 unless assigned elsewhere.
     */
    private double longitude;
    private double latitude;
    private Location location;

    private InputView bigTypeInput;
    private InputView smallTypeInput;
    private String bigTypeName;
    private Button typeSelectButton;
    /**
     * Rebuilt on each confirm of the small-type dialog as "id," pairs; the last comma is trimmed
     * when selectedTypes is built.
     */
    private StringBuffer selectedTypeIdsBuffer = new StringBuffer();
    private StringBuffer typeIdsBuffer = new StringBuffer();
    private StringBuffer typeNamesBuffer = new StringBuffer();
    /**
     * Domain id taken from the last small type whose name matched a selected name.
     */
    private String selectedDomainId = null;
    /**
     * The "domainId,id,id" string sent for Add, and for Edit when the type text changed; picking a
     * new big type resets it to "".
     */
    private String selectedTypes = null;
    private String pendingTypeIds = null;
    private String pendingTypeNames = null;
    private List<String> smallTypeNames;
    private List<String> smallTypeNameList = new ArrayList<String>();
    private FragmentActivity listActivity;
    private SmallTypeAdapter smallTypeAdapter;
    /**
     * Maps a list position to its checkbox state for the small-type dialog; cleared each time that
     * dialog opens.
     */
    private Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
    /**
     * These are public and recomputed from checkedStates on every checkbox click; the positive
     * button of the small-type dialog reads them.
     */
    public List<Integer> selectedPositions = new ArrayList<Integer>();
    public StringBuffer selectedNamesBuffer = new StringBuffer();
    public List<String> selectedNameList = new ArrayList<String>();
    /**
     * Always ends with a comma when set, e.g. "A,B,", which is why the dialog trims the last
     * character.
     */
    public String selectedNamesText = null;
    private String mediationWay;
    /**
     * Formats today's date as yyyy-MM-dd to cap the issue date and to set the earliest mediation
     * date.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private InputView urgencyInput;
    private ImageButton searchButton;
    private ImageButton processButton;
    private ImageButton cancelButton;
    private ImageButton addPeopleButton;
    private Spinner titleSpinner;

    /**
     * Only reads state; no views exist yet, so the derived strings are stored in fields for
     * initViews to show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // issueDetailBean is absent for a new issue. A draft keeps its issue as issueNew.
        Bundle arguments = getArguments();
        if (arguments != null) {
            action = (Action) arguments.getSerializable("action");
            issueCheck = (IssueCheck) arguments.getSerializable("issueDetailBean");
            // getIssue() is preferred, and getIssueNew() is the fallback, which is where saveDraft
            // stores a draft's issue.
            issue = issueCheck == null ? null
                    : issueCheck.getIssue() != null ? issueCheck.getIssue() : issueCheck.getIssueNew();
            draftTitle = arguments.getString("draftTitle");
            // Edit and View expect issueDetailBean to carry an issue, since issue.getIssueTypes()
            // is called with no null check.
            if (action == Action.Edit || action == Action.View) {
                List<IssueTypeBase> issueNewList = new ArrayList<IssueTypeBase>();
                issueNewList = issue.getIssueTypes();
                // The buffers are fields, so they are emptied first; a second run on the same
                // instance would otherwise append to old text.
                if (typeNamesBuffer.length() != 0) {
                    typeNamesBuffer.setLength(0);
                }
                if (typeIdsBuffer.length() != 0) {
                    typeIdsBuffer.setLength(0);
                }
                if (issueNewList != null && issueNewList.size() > 0) {
                    // The domain comes from the first type and names and ids get a trailing comma
                    // each. Example: types 7 "A" and 9 "B" in domain 3 "D" give smallTypeName
                    // "A,B", editTypeIds "3,7,9" and typeDisplayText "D-A,B".
                    for (int i = 0; i < issueNewList.size(); i++) {
                        bigTypeName = issueNewList.get(0).getIssueTypeDomain().getDomainName();
                        domainId = issueNewList.get(0).getIssueTypeDomain().getId();
                        typeNamesBuffer.append(issueNewList.get(i).getIssueTypeName() + ",");
                        typeIdsBuffer.append(issueNewList.get(i).getId() + ",");
                    }
                    if (typeNamesBuffer.length() > 0) {
                        smallTypeName = typeNamesBuffer.substring(0, typeNamesBuffer.length() - 1);
                    }
                    if (typeIdsBuffer.length() > 0 && domainId != null) {
                        editTypeIds = domainId + "," + typeIdsBuffer.substring(
                                0, typeIdsBuffer.length() - 1);
                    }
                    typeDisplayText = bigTypeName + "-" + smallTypeName;
                }
            }
        }
        // Begins a transaction on the host's support fragment manager and keeps it in a field;
        // getActivity() must be non-null here.
        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
    }

    /**
     * "bigType-smallTypes" text of the loaded issue; submitIssue compares it with the shown type
     * text to tell whether the user changed the types.
     */
    private String typeDisplayText;

    /**
     * Reverse-geocodes latitude and longitude and returns the first address line of at most one
     * result; an IOException, no result or a null line all give "".
     */
    private String getAddressFromLocation() {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> result = null;
        try {
            result = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (result != null && result.size() > 0) {
            String addressLine = result.get(0).getAddressLine(0);
            if (addressLine != null) {
                return addressLine;
            }
        }
        return "";
    }

    /**
     * The host must be a GridActivity, since the cast throws otherwise; the reference is used for
     * the action bar and for hiding the keyboard.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        gridActivity = (GridActivity) activity;
    }

    /**
     * Inflates with no parent and sets the host's title field; initActionBar runs before initViews
     * because initViews writes into titleText, which initActionBar looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_issue_edit, null);
        ((GridActivity) getActivity()).title = getActivity().getString(R.string.issue_add);
        initActionBar();
        initViews();
        return rootView;
    }

    /**
     * Installs a custom action-bar view; createActionBarView returns null without a support action
     * bar, and the findViewById calls here would then throw. Each button gets its own
     * ActionBarClickListener, which switches on the view id.
     */
    private void initActionBar() {
        View customView = createActionBarView(R.layout.activity_moodlog_actionbar);

        titleText = (TextView) customView.findViewById(R.id.moodlog_title);
        titleText.setVisibility(View.VISIBLE);

        searchButton = (ImageButton) customView.findViewById(R.id.moodlog_addId);
        searchButton.setOnClickListener(new ActionBarClickListener());
        processButton = (ImageButton) customView.findViewById(R.id.moodlog_processId);
        processButton.setOnClickListener(new ActionBarClickListener());
        cancelButton = (ImageButton) customView.findViewById(R.id.moodlog_searchId);
        cancelButton.setOnClickListener(new ActionBarClickListener());
        cancelButton.setImageResource(R.drawable.cancel);
        titleSpinner = (Spinner) customView.findViewById(R.id.moodlog_spinner);
        titleSpinner.setVisibility(View.GONE);
        ImageView moodlogIcon = (ImageView) customView.findViewById(R.id.moodlog_icon);
        moodlogIcon.setImageResource(R.drawable.org_normal);
        moodlogIcon.setVisibility(View.GONE);
        moodlogIcon.setOnClickListener(new ActionBarClickListener());
        // View shows the process-log button and hides submit; Add and Edit hide the log button and
        // give the moodlog_addId button the submit icon, while moodlog_searchId serves as cancel.
        if (action == Action.View) {
            processButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
        } else {
            processButton.setVisibility(View.GONE);
            searchButton.setImageResource(R.drawable.sumbit);
        }
    }

    /**
     * Must run after onCreate and initActionBar, since it reads action, draftTitle,
     * typeDisplayText and titleText. Binding the form last lets buildFieldValues find
     * contentInput, urgencyInput and the other views already looked up.
     */
    public void initViews() {
        rootView.findViewById(R.id.issue_type_layout).setAnimation(
                AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter));
        typeSelectButton = (Button) rootView.findViewById(R.id.issue_type_select);
        typeContentText = (TextView) rootView.findViewById(R.id.tv_type_content);
        urgencyInput = (InputView)rootView.findViewById(R.id.issue_urgency_degree);
        // In Add mode a blank or whitespace-only draftTitle falls back to the default add title.
        if (action == Action.Add) {
            if (draftTitle == null || draftTitle.trim().equals("")) {
                titleText.setText(R.string.issue_add);
            } else {
                titleText.setText(draftTitle);
            }
            typeSelectButton.setText(getString(R.string.select_issue_type));
        } else if (action == Action.View) {
            titleText.setText(R.string.issue_check);
            typeSelectButton.setText(getString(R.string.view_issue_type));
            // typeDisplayText may be null here if the loaded issue had no types.
            typeContentText.setText(typeDisplayText);
            urgencyInput.setVisibility(View.VISIBLE);
        } else if (action == Action.Edit) {
            titleText.setText(R.string.issue_edit);
            typeSelectButton.setText(getString(R.string.select_issue_type));
            typeContentText.setText(typeDisplayText);
        }
        timeInput = (InputView) rootView.findViewById(R.id.issue_time);
        contentInput = (InputViewWithMP3Recorder) rootView.findViewById(R.id.issue_content);
        attachmentView = (AttachmentView) rootView.findViewById(R.id.issue_attachment_view);
        attachmentView.setFragment(this);
        attachmentView.setPostDeleteRequestListener(this);
        contentInput.setRecorderPostDeleteRequestListener(this);
        addPeopleButton = (ImageButton) rootView.findViewById(R.id.add_people);
        peopleInput = (InputView) rootView.findViewById(R.id.issue_people);
        personLayout = (LinearLayout) rootView.findViewById(R.id.layout_addperson);
        nameInput = (InputView) rootView.findViewById(R.id.issue_name);
        positionInput = (InputView) rootView.findViewById(R.id.issue_position);
        peopleCountInput = (InputView) rootView.findViewById(R.id.issue_people_count);
        // A length filter of 6 characters caps the count at 999999.
        peopleCountInput.getEditText().setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(6)
        });
        orgInput = (InputView) rootView.findViewById(R.id.issue_org);
        ((TextView) rootView.findViewById(R.id.tv_people)).setCompoundDrawablesWithIntrinsicBounds(
                ToastUtil.requiredIconDrawable(getResources().getDimensionPixelSize(
                        R.dimen.requiredicon_height)), null, null, null);
        serialNumInput = (InputView) rootView.findViewById(R.id.issue_serialNum);
        ((TextView) rootView.findViewById(R.id.tv_type)).setCompoundDrawablesWithIntrinsicBounds(
                ToastUtil.requiredIconDrawable(getResources().getDimensionPixelSize(
                        R.dimen.requiredicon_height)), null, null, null);
        mediateCheck = (SettingCheckView) rootView.findViewById(R.id.is_mediate);
        mediateTimeInput = (InputView) rootView.findViewById(R.id.mediate_time);
        mediateLayout = (LinearLayout) rootView.findViewById(R.id.layout_mediate);
        mediateLayout.setVisibility(View.VISIBLE);

        mainPartiesGrid = (GridView) rootView.findViewById(R.id.mainparties);
        // Items exist only after addParty has created partyAdapter; tapping one opens the
        // read-only party details.
        mainPartiesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPartyDialog(partyAdapter.getParties().get(position));
            }
        });
        mediateDeptInput = (InputView) rootView.findViewById(R.id.mediate_department);
        mediatePersonInput = (InputView) rootView.findViewById(R.id.mediate_person);
        mediationWayInput = (InputView) rootView.findViewById(R.id.mediation_way);
        mediationSuccessInput = (InputView) rootView.findViewById(R.id.mediation_success);
        mediatorPhoneInput = (InputView) rootView.findViewById(R.id.mediator_phone);
        mediateDescInput = (InputView) rootView.findViewById(R.id.mediate_description);
        mobile1Edit = (EditText) rootView.findViewById(R.id.mobile1);
        mobile2Edit = (EditText) rootView.findViewById(R.id.mobile2);
        mediationOrgLayout = (LinearLayout) rootView.findViewById(R.id.mediation_organization_layout);
        mobile1Edit.setInputType(InputType.TYPE_CLASS_PHONE);
        mobile2Edit.setInputType(InputType.TYPE_CLASS_PHONE);

        mediatorPhoneInput.setOnClickListener(this);
        mediationWayInput.setOnClickListener(this);
        mediationSuccessInput.setOnClickListener(this);
        typeSelectButton.setOnClickListener(this);
        mediateTimeInput.setOnClickListener(this);
        orgInput.setOnClickListener(this);
        addPeopleButton.setOnClickListener(this);
        timeInput.setOnClickListener(this);
        // Fires on both gaining and losing focus and only warns; submitIssue is what blocks a name
        // with special characters.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (ToastUtil.isSpecialCharacter(nameInput.getContent())) {
                    ToastUtil.showToast(
                            getString(R.string.tip_issue_name_special_character), false);
                }
            }
        });

        // Both pickers write the chosen date into the bound EditText and clear it on clearView;
        // onClick sets a maximum date of today for issue time and a minimum of today for mediation
        // time.
        issueTimePicker = new DatePickerHelper(getActivity()) {
            @Override
            public void onDateSelected(String date, View view) {
                super.onDateSelected(date, view);
                ((EditText) view).setText(date);
            }

            @Override
            public void clearView(View view) {
                super.clearView(view);
                ((EditText) view).setText("");
            }
        };
        mediateTimePicker = new DatePickerHelper(getActivity()) {
            @Override
            public void onDateSelected(String date, View view) {
                super.onDateSelected(date, view);
                ((EditText) view).setText(date);
            }

            @Override
            public void clearView(View view) {
                super.clearView(view);
                ((EditText) view).setText("");
            }
        };

        // The binder takes its starting values from buildFieldValues through createTagValues.
        formHelper = new FormBinder() {
            @Override
            protected SparseArray<Object> createTagValues() {
                return buildFieldValues();
            }
        };
        // Registers this fragment on MultiOptionalBinder through a static setter, so option
        // changes reach onSelectionChanged.
        MultiOptionalBinder.setListener(this);
        formHelper.setChangeListener(this);
        formHelper.setListener(typeSelectListener);
        // "Issue" is the key passed to the binder for this form; the party dialog uses
        // "addPerson".
        formHelper.bindFields(rootView, "Issue");
        // Only these views are disabled here; fields bound by the form are disabled one by one in
        // onBind.
        if (action == Action.View) {
            orgInput.setEnabled(false);
            mediateCheck.setEnabled(false);
            mediateDeptInput.setEnabled(false);
            mediateTimeInput.setEnabled(false);
            mediatePersonInput.setEnabled(false);
            mediateDeptInput.setEnabled(false);
            mediationSuccessInput.setEnabled(false);
            mediatorPhoneInput.setEnabled(false);
            mobile1Edit.setEnabled(false);
            mobile2Edit.setEnabled(false);
        }
        // Checked hides and clears the main-characters input and shows the mediation time and org
        // fields. Unchecked does the reverse and marks four mediation fields as skipped in
        // formHelper. Both branches hide personLayout.
        mediateCheck.setOnCheckEvent(new SettingCheckView.OnCheckEventListener() {
            @Override
            public void onCheckEvent(View view, Boolean isCheck) {
                if (isCheck) {
                    personLayout.setVisibility(View.GONE);
                    peopleInput.setVisibility(View.GONE);
                    peopleInput.getEditText().getText().clear();
                    mediateTimeInput.setVisibility(View.VISIBLE);
                    mediationOrgLayout.setVisibility(View.VISIBLE);
                } else {
                    personLayout.setVisibility(View.GONE);
                    peopleInput.setVisibility(View.VISIBLE);
                    mediateTimeInput.setVisibility(View.GONE);
                    mediationOrgLayout.setVisibility(View.GONE);
                    formHelper.skipFieldAt(R.id.mediate_department);
                    formHelper.skipFieldAt(R.id.mediation_way);
                    formHelper.skipFieldAt(R.id.mediate_description);
                    formHelper.skipFieldAt(R.id.mediate_person);
                }
            }
        });
        // location is tested for Add; when it is null and an issue exists, the issue's stored
        // location is used instead.
        if (action == Action.Add && location != null) {
            positionInput.setText(getAddressFromLocation());
        } else if (issue != null) {
            positionInput.setText(issue.getOccurLocation());
        }
    }

    /**
     * The menu is cleared first so the resource for the current action replaces any earlier items;
     * View hides the second item of the handle menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (action == Action.View) {
            inflater.inflate(R.menu.menu_issue_handle, menu);
            menu.getItem(1).setVisible(false);
        } else if (action == Action.Add) {
            inflater.inflate(R.menu.menu_issue_add, menu);
        } else if (action == Action.Edit) {
            inflater.inflate(R.menu.menu_issue_edit, menu);
        }
    }

    /**
     * Submit and edit differ only in the endpoint string resource passed on; return and cancel
     * finish the whole activity, and the superclass result is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.issue_menu_submit:
                submitIssue(R.string.action_issue_add);
                break;
            case R.id.issue_menu_edit:
                submitIssue(R.string.action_issue_edit);
                break;
            case R.id.issue_menu_return:
            case R.id.issue_menu_cancel:
                getActivity().finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * fileList is an output list: recordings are added under their own names, then each non-empty
     * attachment is renamed in place to its URL-encoded name and added. Edit uses the update lists
     * of both views and Add the full lists; any other action adds nothing.
     */
    private void collectAttachments(List<File> fileList) {
        attachmentFiles.clear();
        if (action == Action.Edit) {
            attachmentFiles.addAll(attachmentView.getAttachmentsListForUpdate());
            for (AudioRecordPlayer recorder : contentInput.getRecordersForUpdate()) {
                fileList.add(recorder.getOutputFile());
            }
        } else if (action == Action.Add) {
            attachmentFiles.addAll(attachmentView.getAttachmentsList());
            for (AudioRecordPlayer recorder : contentInput.getRecorders()) {
                fileList.add(recorder.getOutputFile());
            }
        }
        // One slot per attachment; slots left null mark zero-length files, which
        // restoreAttachmentNames and the success callback then skip.
        fileNames = new String[attachmentFiles.size()];
        for (int i = 0; i < attachmentFiles.size(); i++) {
            File f = attachmentFiles.get(i);
            if (f.length() != 0) {
                fileNames[i] = f.getName();
                // The directory prefix is taken from each file and used for its own rename. For
                // example "/sdcard/x/a b.jpg" gives "/sdcard/x/", and the file becomes
                // "/sdcard/x/a+b.jpg".
                filePath = f.getPath().substring(0,
                        f.getPath().length() - f.getName().length());
                try {
                    // Java requires every platform to support UTF-8, so the catch branch only
                    // logs.
                    String encodeName = URLEncoder.encode(f.getName(), "utf-8");
                    // If the rename fails, the File keeps its original name and that File is added
                    // to the upload list.
                    if (f.renameTo(new File(filePath + encodeName))) {
                        f = new File(filePath + encodeName);
                    }
                } catch (UnsupportedEncodingException e) {
                    ErrorLogger.log(e);
                }
                fileList.add(f);
            }
        }
    }

    /**
     * Undoes collectAttachments by renaming each encoded file back to the path held in
     * attachmentFiles; the boolean result of renameTo is not checked. It runs on the oversize and
     * error paths of submitIssue.
     */
    private void restoreAttachmentNames() {
        for (int i = 0; i < attachmentFiles.size(); i++) {
            if (fileNames[i] != null) {
                File original = attachmentFiles.get(i);
                try {
                    new File(original.getParent(), URLEncoder.encode(fileNames[i], "utf-8"))
                            .renameTo(original);
                } catch (UnsupportedEncodingException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * Picking the major-event option at index 2 of issue_scale turns on both the important and the
     * urgency checks; other choices leave them as they are. For mediation_way the item text is
     * stored in mediationWay.
     */
    private OptionSelectListener typeSelectListener = new OptionSelectListener() {
        @Override
        public void onOptionSelected(String fieldName, int index, String itemText, String option) {
            if (fieldName.equals("issue_scale")
                    && getString(R.string.major_event).equals(option) && index == 2) {
                ((SettingCheckView) rootView.findViewById(R.id.issue_important)).setChecked(true);
                ((SettingCheckView) rootView.findViewById(R.id.issue_urgency)).setChecked(true);
            }
            if(fieldName.equals("mediation_way")){
                mediationWay = itemText;
            }
        }
    };

    /**
     * The positive id of issue_scale, mediation_way and papers_type always maps to a fixed literal
     * string, and the negated id carries the stored selection, as with the issue kind here. With
     * no issue only the two literals are returned.
     */
    @SuppressLint("SimpleDateFormat")
    public SparseArray<Object> buildFieldValues() {
        fieldValues = new SparseArray<Object>();
        fieldValues.put(R.id.issue_scale, "事件性质");
        fieldValues.put(R.id.mediation_way,"化解方式");
        // Besides returning values, this branch writes straight into views: content, urgency,
        // attachments, org name and serial number.
        if (issue != null) {
            fieldValues.put(R.id.issue_name, issue.getSubject());
            fieldValues.put(R.id.issue_position, issue.getOccurLocation());
            fieldValues.put(R.id.issue_time, issue.getOccurDate());
            fieldValues.put(R.id.issue_people_count, issue.getRelatePeopleCount());
            fieldValues.put(R.id.issue_people, issue.getMainCharacters());
            fieldValues.put(-R.id.issue_scale, issue.getIssueKind());
            fieldValues.put(R.id.issue_important, issue.isImportant());
            fieldValues.put(R.id.issue_urgency, issue.isEmergency());
            contentInput.setText(issue.getIssueContent());
            // Urgency 0, 1 and 2 each map to one fixed label; any other value hides the urgency
            // field.
            if(issue.getUrgency() == 0){
                urgencyInput.setContent("平急");
            }else if(issue.getUrgency() == 1){
                urgencyInput.setContent("紧急");
            }else if(issue.getUrgency() == 2){
                urgencyInput.setContent("特急");
            }else{
                urgencyInput.setVisibility(View.GONE);
            }
            // issueCheck is non-null here because issue is only set from it; the same attachment
            // list is handed to both the recorder input and the attachment view.
            if (issueCheck.getIssueAttachFiles() != null && issueCheck.getIssueAttachFiles().size() > 0) {
                contentInput.loadAttachFiles(issueCheck.getIssueAttachFiles());
                attachmentView.addAttachFiles(issueCheck.getIssueAttachFiles());
            }

            if (action == Action.View) {
                attachmentView.disableControls();
                contentInput.disableInput();
            }

            // Edit expects getOccurOrg() to be non-null here, while the following name lookup
            // checks it.
            if (action == Action.Edit) {
                occurOrgId = "" + issue.getOccurOrg().getId();
                occurOrgName = issue.getOccurOrg().getOrgName();
            }
            if(issue.getOccurOrg() != null){
                orgInput.setText(issue.getOccurOrg().getOrgName());
            }
            // A present serial number is shown read-only; Edit also sends it back as
            // issue.serialNumber.
            if (issue.getSerialNumber() != null) {
                serialNumInput.setContent(issue.getSerialNumber());
                serialNumInput.setVisibility(View.VISIBLE);
                serialNumInput.setEnabled(false);
            }
        }
        return fieldValues;
    }

    /**
     * Clicks on the type dialog's big and small inputs arrive here as well, because
     * showTypeSelectDialog registers this fragment on them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_people:
                showPartyDialog(null);
                break;
            // The small-type request needs a chosen big type, since requestSmallTypes finds the
            // domain id by the big type's name.
            case R.id.issue_smallType:
                if (bigTypeInput.getContent().equals("")) {
                    ToastUtil.showToast(getString(R.string.first_select_bigtype), false);
                    return;
                }
                requestSmallTypes();
                break;
            case R.id.issue_bigType:
                showBigTypeDialog();
                break;
            // Add and Edit load the domain list from the server each time and then open the
            // selection dialog; View only shows the stored names, read-only.
            case R.id.issue_type_select:
                if (action == Action.Add || action == Action.Edit) {
                    HttpClientManager.init(getActivity()).sendRequestWithProgress(
                            new HttpSender(
                                    getActivity(),
                                    HttpClientManager.getInstance().getHttpClient(),
                                    getActivity().getString(R.string.action_get_issue_bigtype),
                                    null,
                                    null,
                                    false,
                                    true,
                                    new EventRecorder() {
                                        @Override
                                        public void recordEvent(String result, int... statusCode) {
                                            Gson gson = new GsonBuilder()
                                                    .setDateFormat("yyyy-MM-dd").create();
                                            // The empty list is replaced at once by the parsed
                                            // result; Gson reads the JSON array into
                                            // NewIssueTypeDomain objects with yyyy-MM-dd dates.
                                            domainList = new ArrayList<NewIssueTypeDomain>();
                                            domainList = gson.fromJson(result,
                                                    new TypeToken<List<NewIssueTypeDomain>>() {
                                                    }.getType());
                                            showTypeSelectDialog();

                                        }

                                        @Override
                                        public void recordError(String error, int... statusCode) {
                                            ToastUtil.showToast(error, false);
                                        }
                                    }, new int[] {
                                        0
                                    }));
                }
                if (action == Action.View) {
                    View bigSmallTypeView = getActivity().getLayoutInflater().inflate(
                            R.layout.select_type_dialog, null);
                    bigTypeInput = (InputView)bigSmallTypeView.findViewById(R.id.issue_bigType);
                    smallTypeInput = (InputView)bigSmallTypeView.findViewById(R.id.issue_smallType);
                    bigTypeInput.setText(bigTypeName);
                    smallTypeInput.setText(smallTypeName);
                    bigTypeInput.setEnabled(false);
                    smallTypeInput.setEnabled(false);
                    new DialogBuilder(getActivity()).setCustomView(bigSmallTypeView).showCloseIcon()
                            .setTitle(getString(R.string.select_tip)).show();
                }
                break;
            // Sets the picker's maximum date to today before showing it bound to the clicked view.
            case R.id.issue_time:
                String today = dateFormat.format(new Date());
                issueTimePicker.setMaxDate(today);
                issueTimePicker.bindView(v).show();
                break;
            // Only opens or closes the drawer; the org name is copied into orgInput by the drawer
            // toggle installed in onResume when the drawer closes.
            case R.id.issue_org:
                ((GridActivity) getActivity()).toggleDrawer();
                break;
            // Writes the chosen entry of success_or_no into the field; submitIssue later compares
            // it with a fixed literal to set handleSuccessed.
            case R.id.mediation_success:
                final String[] success = getActivity().getResources().getStringArray(
                        R.array.success_or_no);
                new DialogBuilder(getActivity())
                        .setTitle(getString(R.string.dialog_tip))
                        .setItems(success, new ItemClickListener() {

                            @Override
                            public boolean onChoice(AdapterView<?> parent, View view, int position,
                                    boolean isChoosed) {
                                mediationSuccessInput.setText(success[position]);
                                return false;
                            }
                        }).show();
                break;
            case R.id.mediator_phone:
                final String[] type = getActivity().getResources().getStringArray(
                        R.array.mediator_phone_type);
                new DialogBuilder(getActivity())
                        .setTitle(getString(R.string.dialog_tip))
                        .setItems(type, new ItemClickListener() {

                            @Override
                            public boolean onChoice(AdapterView<?> parent, View view, int position,
                                    boolean isChoosed) {
                                // Position 2 reveals the second number field, which stays visible
                                // if another option is picked afterwards.
                                if (position == 2) {
                                    mobile2Edit.setVisibility(View.VISIBLE);
                                }
                                mediatorPhoneInput.setText(type[position]);
                                return false;
                            }
                        }).show();

                break;
            // Mediation dates start no earlier than today, the reverse of the issue-date limit.
            case R.id.mediate_time:
                String dateString = dateFormat.format(new Date());
                mediateTimePicker.setMinDate(dateString);
                mediateTimePicker.bindView(v).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * With null it opens an editable add dialog whose OK builds a new party; with a party it shows
     * that party's details with all inputs disabled and no buttons.
     */
    private void showPartyDialog(final MainParties party) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_layout_addperson,
                null);
        final InputView nameInputView = (InputView) view.findViewById(R.id.name);
        final InputView papersTypeInput = (InputView) view.findViewById(R.id.papers_type);
        final InputView papersNumberInput = (InputView) view.findViewById(R.id.papers_number);
        papersNumberInput.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        final InputView contactsInput = (InputView) view.findViewById(R.id.contacts);
        contactsInput.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        final InputView addressInput = (InputView) view.findViewById(R.id.address);
        final Button okButton = (Button) view.findViewById(R.id.ok);
        final Button cancelBtn = (Button) view.findViewById(R.id.cancel);
        final DialogBuilder dialogBuilder = new DialogBuilder(getActivity()).showCloseIcon()
                .setCustomView(view);
        // The binder's values put the fixed literal under papers_type and, for an existing party,
        // its certificate type under the negated id.
        FormBinder formBinder = new FormBinder() {
            @Override
            protected SparseArray<Object> createTagValues() {
                SparseArray<Object> fieldValus = new SparseArray<Object>();
                fieldValus.put(R.id.papers_type, "证件类型");
                if (party != null) {
                    fieldValus.put(R.id.name, party.getPartyName());
                    fieldValus.put(-R.id.papers_type, party.getCertifivateType());
                    fieldValus.put(R.id.papers_number, party.getCertifivateNumber());
                    fieldValus.put(R.id.contacts, party.getPartyLinkPattern());
                    fieldValus.put(R.id.address, party.getPartyAddress());
                }
                return fieldValus;
            }
        };
        // The fixed literal serves as the dialog title in add mode; details mode uses the
        // parties_detail string instead.
        String title = "添加当事人";
        if (party != null) {
            nameInputView.setEnabled(false);
            papersTypeInput.setEnabled(false);
            papersNumberInput.setEnabled(false);
            contactsInput.setEnabled(false);
            addressInput.setEnabled(false);
            okButton.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
            title = getString(R.string.parties_detail);
        } else {
            // A new MainParties is made each time the add dialog opens, so a party already added
            // is not changed by a later dialog.
            mainParties = new MainParties();
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first failing check in the order name, type, number, ID-card rule,
                    // contacts, address shows its toast. An ID-card type with a number that fails
                    // isValidIdCard shows nothing and adds no party.
                    if (nameInputView.getText().toString().trim().equals("")) {
                        ToastUtil.showToast(getString(R.string.input_name), false);
                    } else if (papersTypeInput.getText().toString().trim().equals("")) {
                        ToastUtil.showToast(getString(R.string.select_document_type), false);
                    } else if (papersNumberInput.getText().toString().trim().equals("")) {
                        ToastUtil.showToast(getString(R.string.input_idcard_number), false);
                    } else if (papersTypeInput.getText().toString().trim().equals(getString(R.string.idcard))
                            && !ToastUtil.isValidIdCard(papersNumberInput.getText().toString())) {
                    } else if (contactsInput.getText().toString().trim().equals("")) {
                        ToastUtil.showToast(getString(R.string.input_mobile_number), false);
                    } else if (addressInput.getText().toString().trim().equals("")) {
                        ToastUtil.showToast(getString(R.string.input_address), false);
                    } else {
                        mainParties.setPartyName(nameInputView.getText().toString());
                        mainParties.setCertifivateNumber(papersNumberInput.getText().toString());
                        PropertyDictSimple simpleDict = new PropertyDictSimple();
                        // The certificate type carries only an id, taken from certifyTypeId, the
                        // itemText of the last type selection.
                        simpleDict.setId(certifyTypeId);
                        mainParties.setCertifivateType(simpleDict);
                        mainParties.setPartyAddress(addressInput.getText().toString());
                        mainParties.setPartyLinkPattern(contactsInput.getText().toString());
                        addParty(mainParties);
                        dialogBuilder.hideKeyboardAndDismiss();
                    }

                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialogBuilder.hideKeyboardAndDismiss();
                }
            });
            // Only add mode records the chosen certificate type; details mode has no listener.
            formBinder.setListener(new OptionSelectListener() {
                @Override
                public void onOptionSelected(String fieldName, int index, String itemText,
                        String option) {
                    certifyTypeId = itemText;
                }
            });
        }
        formBinder.bindFields(view, "addPerson");
        dialogBuilder.setTitle(title);
        dialogBuilder.show();
    }

    /**
     * Request code 1092 with RESULT_OK turns every path in the "return_image_path" extra into an
     * AttachFile for the attachment view; a missing extra adds nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1092 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> attachmentPaths = data.getStringArrayListExtra("return_image_path");
            if (attachmentPaths != null) {
                ArrayList<AttachFile> attachFiles = new ArrayList<AttachFile>();
                for (String filePath : attachmentPaths) {
                    File newFile = new File(filePath);
                    AttachFile attach = new AttachFile();
                    attach.setAttachFileByFile(newFile);
                    attachFiles.add(attach);
                }
                attachmentView.addAttachFiles(attachFiles);
            }
        }
        // With request code 819 and RESULT_OK the attachment view adds its captured file itself;
        // the intent data is not read.
        if (requestCode == 819 && resultCode == Activity.RESULT_OK) {
            attachmentView.addCapturedFile();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignored unless canSelect() is true, so View mode never changes layouts or lists.
     */
    @Override
    public void onSelectionChanged(int itemIndex, ActionItem item,
            ArrayList<PropertyDictSimple> items) {
        if (canSelect()) {
            if (item.key.equals("issue_dispute")) {
                // Any dispute item index above 0 turns mediation on and shows the party layout
                // while hiding and clearing the main-characters input; index 0 turns mediation off
                // and clears the mediation time.
                if (itemIndex > 0) {
                    mediateLayout.setVisibility(View.VISIBLE);
                    mediateCheck.setChecked(true);
                    personLayout.setVisibility(View.VISIBLE);
                    peopleInput.setVisibility(View.GONE);
                    peopleInput.getEditText().getText().clear();
                    mediateTimeInput.setVisibility(View.VISIBLE);
                } else {
                    mediateCheck.setChecked(false);
                    mediateLayout.setVisibility(View.GONE);
                    mediateTimeInput.getEditText().getText().clear();
                    mediateTimeInput.setVisibility(View.GONE);
                    personLayout.setVisibility(View.GONE);
                    peopleInput.setVisibility(View.VISIBLE);
                }
                // The latest item list per key is kept for saveDraft; keys other than the three
                // listed are ignored.
                disputeList = items;
            } else if (item.key.equals("issue_safe")) {
                safeList = items;
            } else if (item.key.equals("issue_livelihood")) {
                livelihoodList = items;
            }
        }
    }

    /**
     * The adapter is created and attached on the first added party; before that partyAdapter is
     * null, which submitIssue and saveDraft check.
     */
    private void addParty(MainParties party) {
        if (partyAdapter == null) {
            partyAdapter = new MainPartiesAdapter(getActivity());
            mainPartiesGrid.setAdapter(partyAdapter);
        }
        partyAdapter.addParty(party);
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast or returns; only then are
     * attachments renamed and the request sent to the endpoint whose string resource is passed in.
     */
    private void submitIssue(int resourceId) {
        Map<String, String> formData = formHelper.collectValues();
        // This check runs before formHelper.validate, so a name with special characters never
        // reaches the draft prompt.
        if (ToastUtil.isSpecialCharacter(nameInput.getContent())) {
            ToastUtil.showToast(getString(R.string.isseuename_contain_special_characters), false);
            return;
        }
        // Edit sends editTypeIds when the shown type text still equals typeDisplayText, e.g.
        // "D-A,B" sends "3,7,9"; a changed text sends selectedTypes.
        if (action == Action.Edit) {
            formData.put("issue.id", "" + issue.getId());
            formData.put("issue.serialNumber", issue.getSerialNumber());
            // 选择分类
            if (typeContentText.getText().toString().equals(typeDisplayText)) {
                formData.put("selectedTypes", editTypeIds);
            } else {
                formData.put("selectedTypes", selectedTypes);
            }
        } 
        // Add always sends selectedTypes, which is null if no small type was ever confirmed and ""
        // right after a new big type was picked.
        if(action == Action.Add) {
            formData.put("selectedTypes", selectedTypes);
        }
        
        // A failed validation offers a local draft instead of submitting; "continue" just closes
        // the dialog and keeps the form.
        if (!formHelper.validate(formData)) {
            new AlertDialog.Builder(getActivity()).setMessage(
                    getString(R.string.save_issue_draft_tip)).setPositiveButton(
                    getString(R.string.save_draft), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            saveDraft();
                        }
                    }).setNegativeButton(getString(R.string.continue_fill_in),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    }).create().show();
            return;
        }
        // Add is refused when the current org's level id is above 20, e.g. 30; at 20 or below it
        // goes on.
        if (CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel().getInternalId() > 20
                && action == Action.Add) {
            ToastUtil.showToast(getString(R.string.select_street_organization), false);
            return;
        }
        
        // Edit under an org above level 20 keeps the issue's original occurrence org; every other
        // case sends the current org's id and name.
        if (action == Action.Edit
                && CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel().getInternalId() > 20) {
            formData.put("issue.occurOrg.id", occurOrgId);
            formData.put("selectOrgName", occurOrgName);
        } else {
            formData.put("issue.occurOrg.id",
                    "" + CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
            formData.put("selectOrgName", CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName());
        }

        // With mediation checked, the first empty field among department, person, way,
        // description, phone type, success and time stops the submit with its own toast.
        if (mediateCheck.isChecked() && mediateDeptInput.getContent().equals("")) {
            ToastUtil.showToast(getString(R.string.select_mediation_department), false);
            return;
        } else if (mediateCheck.isChecked() && mediatePersonInput.getContent().equals("")) {
            ToastUtil.showToast(getString(R.string.input_mediation_person), false);
            return;
        } else if (mediateCheck.isChecked() && mediationWayInput.getContent().equals("")) {
            ToastUtil.showToast(getString(R.string.input_mediation_type), false);
            return;
        } else if (mediateCheck.isChecked() && mediateDescInput.getContent().equals("")) {
            ToastUtil.showToast(getString(R.string.input_mediation_situation), false);
            return;
        } else if (mediateCheck.isChecked() && mediatorPhoneInput.getContent().equals("")) {
            ToastUtil.showToast(getString(R.string.input_mediation_person_mobile), false);
            return;
        } else if (mediateCheck.isChecked() && mediationSuccessInput.getContent().equals("")) {
            ToastUtil.showToast(getString(R.string.input_mediation_success_or_fail), false);
            return;
        } else if (mediateCheck.isChecked() && mediateTimeInput.getContent().equals("")) {
            ToastUtil.showToast(getString(R.string.input_mediation_time_limit), false);
            return;
        } else {
            if (mediateCheck.isChecked()) {
                formData.put("issue.mediate", "" + mediateCheck.isChecked());
                formData.put("issue.handleTime", mediateTimeInput.getContent());
                // Only an exact match of the fixed literal gives handleSuccessed true; any other
                // text gives false.
                if (mediationSuccessInput.getContent().equals("是")) {
                    formData.put("issue.handleSuccessed", String.valueOf(true));
                } else {
                    formData.put("issue.handleSuccessed", String.valueOf(false));
                }
                formData.put("issue.handleOrg", mediateDeptInput.getContent());
                formData.put("issue.handleOwner", mediatePersonInput.getContent());
                // The first literal type needs a valid mobile in mobile1; the telephone type sends
                // mobile1 as a landline unchecked; any other type needs a valid mobile1 and sends
                // mobile2 as the landline. An invalid mobile returns with no toast here.
                if (mediatorPhoneInput.getContent().equals("手机")) {
                    if(ToastUtil.isValidMobile(mobile1Edit.getText().toString())){
                        formData.put("issue.handleOwnerMobile", mobile1Edit.getText().toString());
                    }else{
                        return;
                    }
                } else if (mediatorPhoneInput.getContent().equals(getString(R.string.telephone))) {
                    formData.put("issue.handleOwnerPhone", mobile1Edit.getText().toString());
                } else {
                    if(ToastUtil.isValidMobile(mobile1Edit.getText().toString())){
                        formData.put("issue.handleOwnerMobile", mobile1Edit.getText().toString());
                    }else{
                        return;
                    }
                    formData.put("issue.handleOwnerPhone", mobile2Edit.getText().toString());
                }
                formData.put("issue.handleSituation", mediateDescInput.getContent());
            } else {
                formData.put("issue.mediate", "" + mediateCheck.isChecked());
            }
        }
        // Parties are required only when the party layout is visible and an adapter exists; with
        // no adapter yet there is no check.
        if (personLayout.getVisibility() == View.VISIBLE && partyAdapter != null
                && partyAdapter.getParties().size() == 0) {
            ToastUtil.showToast(getString(R.string.input_parties), false);
            return;
        }
        // Parties are sent as indexed keys, e.g. mainParties[0].partyName and
        // mainParties[1].partyName; certifivateType.id is read with no null check.
        if (partyAdapter != null && partyAdapter.getParties() != null) {
            for (int i = 0; i < partyAdapter.getParties().size(); i++) {
                MainParties party = partyAdapter.getParties().get(i);
                formData.put("mainParties[" + i + "].partyName", party.getPartyName());
                formData.put("mainParties[" + i + "].certifivateType.id", ""
                        + party.getCertifivateType().getId());
                formData.put("mainParties[" + i + "].certifivateNumber",
                        party.getCertifivateNumber());
                formData.put("mainParties[" + i + "].partyLinkPattern", party.getPartyLinkPattern());
                formData.put("mainParties[" + i + "].partyAddress", party.getPartyAddress());
            }
        }
        formData.put("issue.centerLat", "" + latitude);
        formData.put("issue.centerLon", "" + longitude);
        // From here on the attachments have been renamed, so the later failure paths must call
        // restoreAttachmentNames.
        List<File> fileList = new ArrayList<File>();
        collectAttachments(fileList);
        // The lengths are summed in an int. Example: files of 5,000,000 and 4,000,000 bytes give
        // 9,000,000, which is above 8,388,608, so the submit is refused.
        int total = 0;
        if (fileList.size() > 0) {
            for (File f : fileList) {
                total = (int) (total + f.length());
            }
        }
        // Recordings with empty text get a placeholder text, so the description check below
        // passes.
        if (contentInput.getRecorders().size() > 0
                && contentInput.getText().toString().trim().length() < 1) {
            contentInput.setText(getString(R.string.recording_attachment));
        }
        // Any total above 8 MiB (8,388,608 bytes) is refused.
        if (total > 8 * 1024 * 1024) {
            ToastUtil.showToast(getString(R.string.attachment_total_size), false);
            restoreAttachmentNames();
            return;
        }
        // With no files and no text the submit stops and asks for a description.
        if (fileList.size() < 1 && contentInput.getText().toString().trim().length() < 1) {
            ToastUtil.showToast(getString(R.string.input_event_description), false);
            return;
        }
        // The mobileAttach flag is added only in Edit.
        if (action == Action.Edit) {
            formData.put("mobileAttach", "true");
        }
        // The content is trimmed here, after the checks above read it.
        formData.put("issue.issueContent", contentInput.getText().toString().trim());
        final int id = resourceId;
        // The form map is encoded by ParamEncoder and sent with fileList to the endpoint named by
        // resourceId, with a progress display.
        HttpClientManager.init(getActivity()).sendRequestWithProgress(
                new HttpSender(
                        getActivity(),
                        HttpClientManager.getInstance().getHttpClient(),
                        getActivity().getString(id),
                        ParamEncoder.encode(formData),
                        fileList,
                        false,
                        true,
                        new EventRecorder() {
                            // The renames are undone for any reply that reaches this callback,
                            // success or not.
                            @Override
                            public void recordEvent(String result, int... statusCode) {
                                // restore the original names of the renamed attachment files
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // fileNames[i] lines up with attachmentFiles[i] and is
                                        // null for the empty files collectAttachments skipped. It
                                        // runs only in the success callback, on a background
                                        // thread.
                                        for (int i = 0; i < attachmentFiles.size(); i++) {
                                            if (fileNames[i] != null) {
                                                try {
                                                    File original = attachmentFiles.get(i);
                                                    new File(original.getParent(), URLEncoder.encode(fileNames[i], "utf-8"))
                                                            .renameTo(original);
                                                } catch (UnsupportedEncodingException e) {
                                                    ErrorLogger.log(e);
                                                }
                                            }
                                        }
                                    }
                                }).start();
                                // Only the exact reply "true" counts as success; any other reply
                                // leaves the screen open and shows nothing.
                                if (result != null && result.equals("true")) {
                                    // The draft row is deleted only when the form was opened from
                                    // a draft, that is, when draftTitle is non-blank. The draft id
                                    // is used as its key.
                                    if (draftTitle != null && !draftTitle.trim().equals("")) {
                                        OrganizationDao dao = new OrganizationDao(getActivity());
                                        dao.deleteIssueDraft(issueCheck.getId());
                                    }
                                    // Pops the back stack, returning to the screen that opened
                                    // this form.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }

                            // On error the renames are undone at once on the calling thread and
                            // the message is shown as a toast.
                            @Override
                            public void recordError(String error, int... statusCode) {
                                restoreAttachmentNames();
                                ToastUtil.showToast(error, false);
                            }
                        }, new int[] {
                            0
                        }));
    }

    /**
     * A new drawer toggle is installed on each resume; the closed callback fills the org field.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((GridActivity) getActivity()).setDrawerToggle(new ActionBarDrawerToggle(getActivity(),
                (((GridActivity) getActivity()).getDrawerLayout()), R.drawable.login_logo,
                R.string.pass, R.string.cancel) {
            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
                // When the toggle's onDrawerClosed callback runs, Add and Edit copy the current org name into
                // the org field, but only for level ids of 20 or below.
                if ((action == Action.Add || action == Action.Edit)
                        && CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel()
                                .getInternalId() <= 20) {
                    orgInput.setText(CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName());
                }
            }
        });
        super.onResume();
    }

    /**
     * Builds an IssueCheck holding an IssueNew from the current view values, stores it as JSON
     * through OrganizationDao and then pops the screen. Unlike submitIssue it runs no validation,
     * so partly filled forms can be saved.
     */
    private void saveDraft() {
        IssueCheck issueCheckitem = new IssueCheck();
        IssueNew item = new IssueNew();
        item.setSubject(nameInput.getEditText().getText().toString());
        item.setOccurLocation(positionInput.getEditText().getText().toString());
        item.setOccurDate(timeInput.getEditText().getText().toString());
        item.setIssueContent(contentInput.getText());
        item.setImportant(((SettingCheckView) rootView.findViewById(R.id.issue_important))
                .isChecked());
        item.setIsEmergency(((SettingCheckView) rootView.findViewById(R.id.issue_urgency))
                .isChecked());
        // Each selected item becomes an IssueType with its internal id, id and display name;
        // dispute, safe and livelihood items get domain ids "1", "2" and "3".
        List<IssueType> issueJSONList = new ArrayList<IssueType>();
        if (disputeList != null && disputeList.size() > 0) {
            for (PropertyDictSimple _dict : disputeList) {
                IssueType issueJSON = new IssueType();
                issueJSON.setIndexId(_dict.getInternalId());
                issueJSON.setId(_dict.getId());
                issueJSON.setIssueTypeName(_dict.getDisplayName());
                IssueTypeDomain issueTypeDomain = new IssueTypeDomain();
                issueTypeDomain.setId("1");
                issueJSON.setIssueTypeDomain(issueTypeDomain);
                issueJSONList.add(issueJSON);
            }
        }
        if (safeList != null && safeList.size() > 0) {
            for (PropertyDictSimple _dict : safeList) {
                IssueType issueJSON = new IssueType();
                issueJSON.setIndexId(_dict.getInternalId());
                issueJSON.setId(_dict.getId());
                issueJSON.setIssueTypeName(_dict.getDisplayName());
                IssueTypeDomain issueTypeDomain = new IssueTypeDomain();
                issueTypeDomain.setId("2");
                issueJSON.setIssueTypeDomain(issueTypeDomain);
                issueJSONList.add(issueJSON);
            }
        }
        if (livelihoodList != null && livelihoodList.size() > 0) {
            for (PropertyDictSimple _dict : livelihoodList) {
                IssueType issueJSON = new IssueType();
                issueJSON.setIndexId(_dict.getInternalId());
                issueJSON.setId(_dict.getId());
                issueJSON.setIssueTypeName(_dict.getDisplayName());
                IssueTypeDomain issueTypeDomain = new IssueTypeDomain();
                issueTypeDomain.setId("3");
                issueJSON.setIssueTypeDomain(issueTypeDomain);
                issueJSONList.add(issueJSON);
            }
        }
        item.setIssueTypes(issueJSONList);
        // The value is read from a fresh collectValues call and stored only when non-blank.
        String peopleName = formHelper.collectValues().get("issue.mainCharacters");

        if (peopleName != null && peopleName.trim().length() > 0) {
            item.setMainCharacters(peopleName);
        }
        // A count that fails Integer.valueOf is caught and left unset.
        if (peopleCountInput.getEditText().getText().toString().trim().length() > 0) {
            try {
                item.setRelatePeopleCount(Integer.valueOf(peopleCountInput.getEditText().getText()
                        .toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty or missing issueKind id leaves the issue kind unset.
        String issueKindId = formHelper.collectValues().get("issue.issueKind.id");
        if (issueKindId != null && issueKindId.length() > 0) {
            PropertyDict issueKind = new PropertyDict();
            try {
                issueKind.setId(issueKindId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.setIssueKind(issueKind);
        }
        // Parties are saved only while the party layout is visible and at least one exists.
        if (personLayout.getVisibility() == View.VISIBLE && partyAdapter != null
                && partyAdapter.getParties().size() > 0) {
            issueCheckitem.setMainPartieList(partyAdapter.getParties());
        }
        // Recordings are appended only when there is at least one attachment; with none, neither
        // kind is saved.
        List<AttachFile> attachFiles = attachmentView.getAttachFiles();
        if (attachFiles != null && attachFiles.size() > 0) {
            attachFiles.addAll(contentInput.getAttachFileRecorder());
            issueCheckitem.setIssueAttachFiles(attachFiles);
        }
        issueCheckitem.setIssueNew(item);
        // Gson serializes the whole IssueCheck; onCreate later reads the draft's issue back
        // through getIssueNew().
        String draftJson = new Gson().toJson(issueCheckitem);
        OrganizationDao dao = new OrganizationDao(getActivity());
        // A non-blank draft id updates the existing draft row; otherwise a new row is inserted.
        // The screen is popped whether or not the write succeeded.
        if (issueCheck != null && issueCheck.getId() != null && !issueCheck.getId().equals("")) {
            if (dao.updateIssueDraft(issueCheck.getId(), draftJson) > 0) {
                ToastUtil.showToast(getString(R.string.modify_success), false);
            }
        } else if (dao.saveIssueDraft(draftJson) > 0) {
            ToastUtil.showToast(getString(R.string.save_success), false);
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Called for each bound field; in View mode every bound view is disabled.
     */
    @Override
    public void onBind(View view, ActionItem item) {
        if (action == Action.View) {
            view.setEnabled(false);
        }
    }

    /**
     * True only for Add and Edit; onSelectionChanged uses it to ignore changes otherwise.
     */
    @Override
    public boolean canSelect() {
        return action == Action.Add || action == Action.Edit;
    }

    /**
     * Sends a GET for the deleted attachment's id, appended as is to the query, with no callback
     * and no progress display.
     */
    @Override
    public void onPostDelete(String attachmentId) {
        new HttpSender(getActivity(), HttpClientManager.getInstance().getHttpClient(),
                getString(R.string.action_issue_attachment_delete) + "?attachmentId="
                        + attachmentId, null, null, false, false, null,
                new int[] {
                    0
                }).doGet();
    }

    /**
     * The big and small inputs send clicks to onClick, which opens the domain list and the
     * small-type request. The positive button returns true while either input is empty, else
     * writes "big-small" into typeContentText and returns false.
     */
    private void showTypeSelectDialog() {
        View bigSmallTypeView = getActivity().getLayoutInflater().inflate(
                R.layout.select_type_dialog, null);
        bigTypeInput = (InputView)bigSmallTypeView.findViewById(R.id.issue_bigType);
        smallTypeInput = (InputView)bigSmallTypeView.findViewById(R.id.issue_smallType);
        bigTypeInput.setOnClickListener(this);
        smallTypeInput.setOnClickListener(this);
        new DialogBuilder(getActivity())
                .setCustomView(bigSmallTypeView)
                .setTitle(getString(R.string.select_tip))
                .showCloseIcon()
                .setCancelable(true)
                .setPositiveButton(new ButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View positivebutton) {
                        if (TextUtils.isEmpty(bigTypeInput.getText())
                                || TextUtils.isEmpty(smallTypeInput.getText())) {
                            return true;
                        }
                        typeContentText.setText(bigTypeInput.getText() + "-"
                                + smallTypeInput.getText());
                        return false;
                    }
                }).setNegativeButton(new ButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View positivebutton) {
                        return false;
                    }
                }).show();
    }

    /**
     * Needs domainList loaded by the big-type request in onClick.
     */
    public void showBigTypeDialog() {
        domainListCopy = new ArrayList<NewIssueTypeDomain>();
        int size = domainList.size();
        if (!domainListCopy.isEmpty()) {
            domainListCopy.clear();
        }
        // The copy ends up as the same list object as domainList, so both names refer to the
        // server result.
        domainListCopy = domainList;
        final String[] items = new String[domainListCopy.size()];
        for (int i = 0; i < domainListCopy.size(); i++) {
            items[i] = domainListCopy.get(i).getDomainName();
        }
        new DialogBuilder(getActivity()).setTitle(getString(R.string.select_bigtype))
                .setItems(items, new ItemClickListener() {
                    @Override
                    public boolean onChoice(AdapterView<?> parent, View view, int position,
                            boolean isChoosed) {
                        // Choosing a domain clears the small types and sets selectedTypes to "",
                        // so old small-type ids are never sent with a new domain.
                        String type = items[position];
                        bigTypeInput.setText(type);
                        smallTypeInput.setText("");
                        selectedTypes = "";
                        return false;
                    }
                }).show();
    }

    /**
     * Finds the domain id by matching the big type text against domain names, with the last match
     * winning; with no match the parameter is put as null.
     */
    private void requestSmallTypes() {
        String selectedDomainId = null;
        for (int i = 0; i < domainListCopy.size(); i++) {
            if (bigTypeInput.getText().equals(domainListCopy.get(i).getDomainName())) {
                selectedDomainId = domainListCopy.get(i).getId();
            }
        }
        // The single parameter sent is issueType.issueTypeDomain.id.
        HashMap<String, String> domainData = new HashMap<String, String>();
        domainData.put("issueType.issueTypeDomain.id", selectedDomainId);
        HttpClientManager.init(getActivity()).sendRequestWithProgress(
                new HttpSender(
                        getActivity(),
                        HttpClientManager.getInstance().getHttpClient(),
                        getActivity().getString(R.string.action_get_issue_smalltype),
                        ParamEncoder.encode(domainData),
                        null,
                        false,
                        true,
                        new EventRecorder() {
                            @Override
                            public void recordEvent(String result, int... statusCode) {
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                smallTypeList = new ArrayList<IssueType>();
                                smallTypeList = gson.fromJson(result,
                                        new TypeToken<List<IssueType>>() {
                                        }.getType());
                                showSmallTypeDialog();
                            }

                            @Override
                            public void recordError(String error, int... statusCode) {
                                ToastUtil.showToast(error, false);
                            }
                        }, new int[] {
                            0
                        }));
    }

    /**
     * Replaces the action bar content with the inflated layout at full width and height; returns
     * null when the host has no support action bar.
     */
    private View createActionBarView(int layResId) {
        ActionBar actionBar = gridActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(layResId, null);
            actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return customView;
        }
        return null;
    }

    /**
     * Returns at once when no big type is chosen; otherwise lists the names of the fetched small
     * types and resets every piece of selection state before the dialog opens.
     */
    public void showSmallTypeDialog() {
        smallTypeNames = new ArrayList<String>();
        if (TextUtils.isEmpty(bigTypeInput.getText())) {
            return;
        }
        if (!smallTypeNames.isEmpty()) {
            smallTypeNames.clear();
        }
        for (int i = 0; i < smallTypeList.size(); i++) {
            smallTypeNames.add(smallTypeList.get(i).getIssueTypeName());
        }
        // Clearing these keeps ticks from an earlier dialog out of the new selection.
        checkedStates.clear();
        selectedPositions.clear();
        selectedNameList.clear();
        selectedNamesBuffer.setLength(0);
        selectedNamesText = null;
        View smallTypeView = getActivity().getLayoutInflater().inflate(
                R.layout.issue_small_type_list, null);
        ListView smallTypeListView = (ListView) smallTypeView.findViewById(R.id.small_type_list);
        smallTypeAdapter = new SmallTypeAdapter(getActivity(), smallTypeNames);
        smallTypeListView.setAdapter(smallTypeAdapter);
        new DialogBuilder(getActivity()).setTitle(getString(R.string.select_smalltype))
                .setCustomView(smallTypeView).setPositiveButton(new ButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View positivebutton) {
                        // With nothing ticked a toast is shown and true is returned, the same
                        // value showTypeSelectDialog returns while its inputs are empty.
                        if (selectedPositions.isEmpty()) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.select_small_type), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // Drops the trailing comma, e.g. "A,B," is shown as "A,B".
                        smallTypeInput.setText(selectedNamesText.substring(0,
                                selectedNamesText.length() - 1));
                        if (selectedTypeIdsBuffer.length() != 0) {
                            selectedTypeIdsBuffer.setLength(0);
                        }
                        // Each selected name is matched against every fetched small type, so types
                        // sharing a name all add their ids. Example: A id 7 and B id 9 in domain 3
                        // give "3,7,9".
                        for (int i = 0; i < selectedNameList.size(); i++) {
                            for (int j = 0; j < smallTypeList.size(); j++) {
                                if (selectedNameList.get(i).equals(
                                        smallTypeList.get(j).getIssueTypeName())) {
                                    selectedTypeIdsBuffer
                                            .append(smallTypeList.get(j).getId() + ",");
                                    selectedDomainId = smallTypeList.get(j).getIssueTypeDomain()
                                            .getId();
                                }
                            }
                        }
                        selectedTypes = selectedDomainId
                                + ","
                                + selectedTypeIdsBuffer.substring(0,
                                        selectedTypeIdsBuffer.length() - 1);
                        return false;
                    }
                }).setNegativeButton(new ButtonClickListener() {

                    @Override
                    public boolean onButtonClick(View positivebutton) {
                        return false;
                    }
                }).show();
    }

    /**
     * Dispatches by view id; whichever button was clicked, the keyboard is hidden afterwards,
     * except when the log view returns early.
     */
    private class ActionBarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.moodlog_icon:
                    if (((GridActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.START)) {
                        ((GridActivity) getActivity()).drawerLayout.closeDrawer(Gravity.START);
                    } else {
                        ((GridActivity) getActivity()).drawerLayout.openDrawer(Gravity.START);
                    }
                    break;
                case R.id.moodlog_addId:
                    if (Action.Add == action) {
                        submitIssue(R.string.action_issue_add);
                    } else if (Action.Edit == action) {
                        submitIssue(R.string.action_issue_edit);
                    }
                    break;
                case R.id.moodlog_searchId:
                    getActivity().finish();
                    break;
                case R.id.moodlog_processId:
                    // With no deal logs a toast is shown; otherwise the logs are passed to
                    // IssueFlowFragment, which replaces content_frame and is added to the back
                    // stack.
                    List<IssueLogNew> issueDealLogs = issueCheck.getIssueDealLogs();
                    if(issueDealLogs == null || issueDealLogs.size() == 0){
                        ToastUtil.showToast("暂无流程数据", false);
                        return;
                    }
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    IssueFlowFragment issueFlowFragment = new IssueFlowFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("issueDealLogs", (Serializable) issueDealLogs);
                    issueFlowFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.content_frame, issueFlowFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
            }
            ToastUtil.hideKeyboard(gridActivity, contentInput);
        }
    }

    /**
     * Lists the small-type names with a checkbox each; ticks are kept in the fragment's
     * checkedStates, not in the row views, so reused rows show the right state.
     */
    class SmallTypeAdapter extends BaseAdapter {
        /**
         * The constructor stores its arguments in the fragment's fields listActivity and
         * smallTypeNameList.
         */
        public SmallTypeAdapter(FragmentActivity activity, List<String> smallTypeNames) {
            listActivity = activity;
            smallTypeNameList = smallTypeNames;
        }

        @Override
        public int getCount() {
            return smallTypeNameList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the name.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each call makes sure every position has an entry in checkedStates, defaulting to false,
         * before reading this row's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(listActivity).inflate(
                        R.layout.issue_small_type_list_item, null);
            }
            TextView tv_typeName = (TextView) convertView.findViewById(R.id.type_name);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            for (int i = 0; i < smallTypeNameList.size(); i++) {
                if (!checkedStates.containsKey(i)) {
                    checkedStates.put(i, false);
                }
            }
            checkBox.setChecked(checkedStates.get(position));
            if (smallTypeNameList != null) {
                tv_typeName.setText(smallTypeNameList.get(position));
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips this position, then rebuilds selectedPositions, selectedNameList
                        // and selectedNamesText from the whole map; the order of names follows the
                        // HashMap's iteration.
                        checkedStates.put(position, !checkedStates.get(position));
                        if (!selectedPositions.isEmpty()) {
                            selectedPositions.clear();
                        }
                        if (selectedNamesBuffer.length() != 0) {
                            selectedNamesBuffer.setLength(0);
                        }
                        if (!selectedNameList.isEmpty()) {
                            selectedNameList.clear();
                        }
                        Iterator<Map.Entry<Integer, Boolean>> iterator = checkedStates.entrySet()
                                .iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, Boolean> entry = iterator.next();
                            if (entry.getValue()) {
                                selectedPositions.add(entry.getKey());
                            }
                        }

                        for (int i = 0; i < selectedPositions.size(); i++) {
                            selectedNamesBuffer
                                    .append(smallTypeNameList.get(selectedPositions.get(i)) + ",");
                            selectedNameList.add(smallTypeNameList.get(selectedPositions.get(i)));
                        }
                        // Each name carries a trailing comma, e.g. "A,B,", which the dialog's
                        // positive button trims.
                        selectedNamesText = selectedNamesBuffer.toString();
                    }
                });
            }
            return convertView;
        }
    }
}
