/*
 * Shows and collects one petitioner's basic personal data as a form. It supports three modes taken
 * from the fragment arguments: read-only display, editing prefilled data, and blank entry.
 * onCreateView binds the views and fills them for the chosen mode, then loads education and region
 * lists from bundled JSON assets into nested lists for the pickers. Each picker writes display
 * text into an input and, where the choice is a dictionary entry, keeps its id in a field. A host
 * is expected to call validate, then buildParams and getPhotoFile. The photo comes from the
 * gallery or the camera and is delivered through onActivityResult.
 */
package com.aldelin.sgcp.android.activity.petitioner.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bigkoo.pickerview.d.d;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldelin.lib.dialog.DatePickerDialog;
import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.petitioner.bean.Petitioner;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.CityBean;
import com.aldelin.sgcp.bean.EducationBean;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.util.AssetReader;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.PropertyDictDialogs;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.UrlUtil;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.SettingCheckView;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PetitionerBasicFragment extends Fragment implements View.OnClickListener {
    private InputView idCardInput;
    private InputView nameInput;
    private InputView sexInput;
    private InputView birthInput;
    private InputView registerInput;
    private InputView nativePlaceInput;
    private InputView nowLiveInput;
    private InputView nativeAddressInput;
    private SettingCheckView haveHouseCheck;
    private InputView noHouseReasonInput;
    private InputView liveAddressInput;
    private InputView contactInput;
    private InputView mobileInput;
    private InputView phoneInput;
    private InputView maritalInput;
    private InputView nationInput;
    private InputView politicalInput;
    private InputView schoolingInput;
    private InputView careerInput;
    private InputView workUnitInput;
    private Button extraButton;
    private InputView usedNameInput;
    private InputView serviceInput;
    private InputView faithInput;
    private LinearLayout extraLayout;
    private ImageView portraitView;

    /**
     * Read from the "data" argument. The View and Edit branches of bindViews dereference it
     * without a null check, so those modes need it. buildParams also reads its id and organization
     * in Edit mode.
     */
    private Petitioner petitioner;
    /**
     * Read from the "action" argument. When it is null, none of the View, Edit or Add branches in
     * bindViews run, and neither mode-specific block in buildParams or validate runs.
     */
    private Action action;

    /**
     * Set by takePhoto to the uri handed to the camera as EXTRA_OUTPUT. That is a FileProvider
     * content uri or a file uri, depending on the target SDK.
     */
    private Uri photoUri;
    /**
     * The image the host gets from getPhotoFile. It is null until a gallery pick or camera capture
     * returns RESULT_OK, and each later success replaces it.
     */
    private File photoFile;
    /**
     * Target file for an in-progress camera capture. It only becomes photoFile once the camera
     * reports RESULT_OK, so a cancelled capture keeps the previous photo.
     */
    private File pendingPhotoFile;

    private RadioGroup populationTypeGroup;
    private RadioButton householdRadio;
    private RadioButton floatingRadio;

    /**
     * Reused by every buildParams call. Keys from an earlier call stay in the map unless they are
     * overwritten or removed, which is why the house-state keys are removed explicitly.
     */
    private final HashMap<String, String> params = new HashMap();

    // 获取信息
    private String genderId = "";
    /**
     * Together with genderId, these hold the ids of the chosen dictionary entries. Each is an
     * empty string until a picker sets it or the Edit prefill copies it, and buildParams sends it
     * as is.
     */
    private String maritalId  = "";
    private String nationId  = "";
    private String politicalId  = "";
    private String careerId  = "";
    private String faithId  = "";

    /**
     * educationOptions.get(i) holds the sub-entry names of educationList.get(i), so the two picker
     * indices map straight onto these lists.
     */
    private List<EducationBean> educationList = new ArrayList<>();
    private ArrayList<ArrayList<String>> educationOptions = new ArrayList<>();

    /**
     * The three lists are parallel. cityNames.get(i).get(j) names city j of province i, and
     * areaNames.get(i).get(j) lists that city's areas. For example, a province whose second city
     * has no areas gets areaNames.get(i).get(1) equal to a one-element list holding "".
     */
    private List<CityBean> cityList = new ArrayList<>();
    private ArrayList<ArrayList<String>> cityNames = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> areaNames = new ArrayList<>();

    /**
     * Parts of the 户籍地 choice made through the register input. They are sent as
     * population.province, city and district.
     */
    String nativeProvince = "";
    String nativeCity = "";
    String nativeDistrict = "";

    /**
     * Parts of the 籍贯 choice made through the native_place input. They are sent as the place*
     * keys.
     */
    String placeProvince = "";
    String placeCity = "";
    String placeDistrict = "";

    /**
     * Parts of the 现住地 choice made through the now_live input. They are sent as the present* keys.
     */
    String presentProvince = "";
    String presentCity = "";
    String presentDistrict = "";

    /**
     * The args bundle should carry the "action" and "data" serializables that bindViews reads.
     */
    public static PetitionerBasicFragment newInstance(Bundle args) {
        PetitionerBasicFragment fragment = new PetitionerBasicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_petitioner_basic, container, false);
        bindViews(view);
        loadEducation();
        loadCities();
        return view;
    }

    /**
     * Looks up every input and registers this fragment as the click listener of the picker-backed
     * ones. It then prefills or locks the form according to action.
     */
    private void bindViews(View view) {
        // Without arguments, action and petitioner stay null, and the form stays as inflated apart
        // from the listeners.
        if (getArguments() != null) {
            action = (Action) getArguments().getSerializable("action");
            petitioner = (Petitioner) getArguments().getSerializable("data");
        }

        idCardInput = (InputView) view.findViewById(R.id.idcard);

        portraitView = (ImageView) view.findViewById(R.id.portrait);
        portraitView.setOnClickListener(this);

        nameInput = (InputView) view.findViewById(R.id.name);

        sexInput = (InputView) view.findViewById(R.id.sex);
        sexInput.setOnClickListener(this);

        birthInput = (InputView) view.findViewById(R.id.birth);
        birthInput.setOnClickListener(this);

        populationTypeGroup = (RadioGroup) view.findViewById(R.id.population_type);
        householdRadio = (RadioButton) view.findViewById(R.id.household);
        floatingRadio = (RadioButton) view.findViewById(R.id.floatPopulation);

        registerInput = (InputView) view.findViewById(R.id.register);
        registerInput.setOnClickListener(this);
        nativePlaceInput = (InputView) view.findViewById(R.id.native_place);
        nativePlaceInput.setOnClickListener(this);
        nowLiveInput = (InputView) view.findViewById(R.id.now_live);
        nowLiveInput.setOnClickListener(this);
        nativeAddressInput = (InputView) view.findViewById(R.id.native_address);

        haveHouseCheck = (SettingCheckView) view.findViewById(R.id.have_house);
        // The listener reads noHouseReasonInput and liveAddressInput, which are assigned just
        // below, so it must only fire after bindViews has finished. It shows one field and empties
        // the other.
        haveHouseCheck.setOnCheckEvent(new SettingCheckView.OnCheckEventListener() {
            @Override
            public void onCheckEvent(View v, Boolean value) {
                if (value) {
                    noHouseReasonInput.setVisibility(View.GONE);
                    liveAddressInput.setVisibility(View.VISIBLE);
                    noHouseReasonInput.setContent("");
                } else {
                    liveAddressInput.setVisibility(View.GONE);
                    noHouseReasonInput.setVisibility(View.VISIBLE);
                    liveAddressInput.setContent("");
                }
            }
        });

        noHouseReasonInput = (InputView) view.findViewById(R.id.no_house_reason);
        liveAddressInput = (InputView) view.findViewById(R.id.live_address);

        contactInput = (InputView) view.findViewById(R.id.contact);
        contactInput.setOnClickListener(this);
        mobileInput = (InputView) view.findViewById(R.id.mobile);
        phoneInput = (InputView) view.findViewById(R.id.phone);

        maritalInput = (InputView) view.findViewById(R.id.maritalState);
        maritalInput.setOnClickListener(this);

        nationInput = (InputView) view.findViewById(R.id.nation);
        nationInput.setOnClickListener(this);

        politicalInput = (InputView) view.findViewById(R.id.politicalBackground);
        politicalInput.setOnClickListener(this);

        schoolingInput = (InputView) view.findViewById(R.id.schooling);
        schoolingInput.setOnClickListener(this);

        careerInput = (InputView) view.findViewById(R.id.career);
        careerInput.setOnClickListener(this);

        workUnitInput = (InputView) view.findViewById(R.id.workUnit);

        extraButton = (Button) view.findViewById(R.id.extra_btn);
        extraButton.setOnClickListener(this);
        extraLayout = (LinearLayout) view.findViewById(R.id.extra);

        usedNameInput = (InputView) view.findViewById(R.id.usedName);
        serviceInput = (InputView) view.findViewById(R.id.service);
        faithInput = (InputView) view.findViewById(R.id.faith);
        faithInput.setOnClickListener(this);

        // View mode disables every input and the portrait, and fills only display text. The
        // dictionary ids stay "" because nothing is submitted from this mode.
        if (action == Action.View) {
            idCardInput.setEnabled(false);
            nameInput.setEnabled(false);
            sexInput.setEnabled(false);
            birthInput.setEnabled(false);

            householdRadio.setEnabled(false);
            floatingRadio.setEnabled(false);

            registerInput.setEnabled(false);
            nativePlaceInput.setEnabled(false);
            nowLiveInput.setEnabled(false);
            nativeAddressInput.setEnabled(false);

            haveHouseCheck.setEnabled(false);

            noHouseReasonInput.setEnabled(false);
            liveAddressInput.setEnabled(false);

            contactInput.setEnabled(false);
            mobileInput.setEnabled(false);
            phoneInput.setEnabled(false);
            maritalInput.setEnabled(false);
            nationInput.setEnabled(false);
            politicalInput.setEnabled(false);
            schoolingInput.setEnabled(false);
            careerInput.setEnabled(false);
            workUnitInput.setEnabled(false);
            usedNameInput.setEnabled(false);
            serviceInput.setEnabled(false);
            faithInput.setEnabled(false);

            portraitView.setEnabled(false);

            // Requires a non-null petitioner, as does the Edit branch.
            idCardInput.setContent(petitioner.getIdCardNo());
            nameInput.setContent(petitioner.getName());
            sexInput.setContent(petitioner.getGender() != null ? petitioner.getGender().getDisplayName() : "");
            birthInput.setContent(petitioner.getBirthday());

            // Loads the stored image from the URL built by UrlUtil. If loading fails, Glide shows
            // the default profile drawable instead.
            Glide.with(getActivity()).load(UrlUtil.buildInternetUrl(petitioner.getImgUrl()))
                    .apply(new RequestOptions().error(R.drawable.contacts_profile_picture))
                    .into(portraitView);

            // The population type is only chosen when adding, so the group is hidden here.
            // validate checks it only for Add.
            populationTypeGroup.setVisibility(View.GONE);

            // The input shows the stored detail address, while the three parts go into fields.
            // buildParams then resends them unchanged unless the user picks a new area.
            registerInput.setContent(petitioner.getDetailNativeAddress());
            nativeProvince = petitioner.getProvince();
            nativeCity = petitioner.getCity();
            nativeDistrict = petitioner.getDistrict();

            nativePlaceInput.setContent(petitioner.getPlaceDetailNativeAddress());
            placeProvince = petitioner.getPlaceProvince();
            placeCity = petitioner.getPlaceCity();
            placeDistrict = petitioner.getPlaceDistrict();

            nowLiveInput.setContent(petitioner.getPresentDetailNativeAddress());
            presentProvince = petitioner.getPresentProvince();
            presentCity = petitioner.getPresentCity();
            presentDistrict = petitioner.getPresentDistrict();

            nativeAddressInput.setContent(petitioner.getNativePlaceAddress());

            haveHouseCheck.setChecked(petitioner.getHaveHouse());

            noHouseReasonInput.setContent(petitioner.getNoHouseReason());
            liveAddressInput.setContent(petitioner.getCurrentAddress());

            // Picks the contact mode from which numbers are present. For example, mobile "x" with
            // an empty telephone gives 手机, with only mobile visible. When both are empty it falls
            // back to 手机.
            if (!TextUtils.isEmpty(petitioner.getMobileNumber()) && !TextUtils.isEmpty(petitioner.getTelephone())) {
                contactInput.setContent("两者皆有");
                mobileInput.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(petitioner.getMobileNumber())) {
                contactInput.setContent("手机");
                mobileInput.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(petitioner.getTelephone())) {
                contactInput.setContent("电话");
                mobileInput.setVisibility(View.GONE);
                phoneInput.setVisibility(View.VISIBLE);
            } else {
                contactInput.setContent("手机");
                mobileInput.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.GONE);
            }
            mobileInput.setContent(petitioner.getMobileNumber());
            phoneInput.setContent(petitioner.getTelephone());

            maritalInput.setContent(petitioner.getMaritalState() != null ? petitioner.getMaritalState().getDisplayName() : "");
            nationInput.setContent(petitioner.getNation() != null ? petitioner.getNation().getDisplayName() : "");
            politicalInput.setContent(petitioner.getPoliticalBackground() != null ? petitioner.getPoliticalBackground().getDisplayName() : "");
            // Schooling is handled as plain text with no id, both here and in buildParams.
            schoolingInput.setContent(petitioner.getSchoolStr());
            // Only career and faith are guarded here, because the other dictionary fields use an
            // inline null check.
            if (petitioner.getCareer() != null) {
                careerInput.setContent(petitioner.getCareer().getDisplayName());
            }
            workUnitInput.setContent(petitioner.getCareerText());
            usedNameInput.setContent(petitioner.getUsedName());
            serviceInput.setContent(petitioner.getWorkUnit());
            if (petitioner.getFaith() != null) {
                faithInput.setContent(petitioner.getFaith().getDisplayName());
            }

        } else if (action == Action.Edit) {
            // Edit fills the same fields as View but leaves them enabled. It also copies each
            // dictionary id, so that buildParams resends the existing ids when the user does not
            // pick again.
            idCardInput.setContent(petitioner.getIdCardNo());
            nameInput.setContent(petitioner.getName());
            sexInput.setContent(petitioner.getGender() != null ? petitioner.getGender().getDisplayName() : "");
            // With no stored gender, genderId stays "" even though the text is empty too, so
            // validate will ask for one.
            if (petitioner.getGender() != null) {
                genderId = petitioner.getGender().getId();
            }
            birthInput.setContent(petitioner.getBirthday());

            Glide.with(getActivity()).load(UrlUtil.buildInternetUrl(petitioner.getImgUrl()))
                    .apply(new RequestOptions().error(R.drawable.contacts_profile_picture))
                    .into(portraitView);

            populationTypeGroup.setVisibility(View.GONE);

            registerInput.setContent(petitioner.getDetailNativeAddress());
            nativeProvince = petitioner.getProvince();
            nativeCity = petitioner.getCity();
            nativeDistrict = petitioner.getDistrict();

            nativePlaceInput.setContent(petitioner.getPlaceDetailNativeAddress());
            placeProvince = petitioner.getPlaceProvince();
            placeCity = petitioner.getPlaceCity();
            placeDistrict = petitioner.getPlaceDistrict();

            nowLiveInput.setContent(petitioner.getPresentDetailNativeAddress());
            presentProvince = petitioner.getPresentProvince();
            presentCity = petitioner.getPresentCity();
            presentDistrict = petitioner.getPresentDistrict();

            nativeAddressInput.setContent(petitioner.getNativePlaceAddress());

            haveHouseCheck.setChecked(petitioner.getHaveHouse());

            noHouseReasonInput.setContent(petitioner.getNoHouseReason());
            liveAddressInput.setContent(petitioner.getCurrentAddress());

            if (!TextUtils.isEmpty(petitioner.getMobileNumber()) && !TextUtils.isEmpty(petitioner.getTelephone())) {
                contactInput.setContent("两者皆有");
                mobileInput.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(petitioner.getMobileNumber())) {
                contactInput.setContent("手机");
                mobileInput.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(petitioner.getTelephone())) {
                contactInput.setContent("电话");
                mobileInput.setVisibility(View.GONE);
                phoneInput.setVisibility(View.VISIBLE);
            } else {
                contactInput.setContent("手机");
                mobileInput.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.GONE);
            }
            mobileInput.setContent(petitioner.getMobileNumber());
            phoneInput.setContent(petitioner.getTelephone());

            // Each dictionary value copies its display name and id together, so the text and the
            // submitted id stay consistent.
            if (petitioner.getMaritalState() != null){
                maritalInput.setContent(petitioner.getMaritalState().getDisplayName());
                maritalId = petitioner.getMaritalState().getId();
            }
            if (petitioner.getNation() != null){
                nationInput.setContent(petitioner.getNation().getDisplayName());
                nationId = petitioner.getNation().getId();
            }
            if (petitioner.getPoliticalBackground() != null){
                politicalInput.setContent(petitioner.getPoliticalBackground().getDisplayName());
                politicalId = petitioner.getPoliticalBackground().getId();
            }
            schoolingInput.setContent(petitioner.getSchoolStr());
            if (petitioner.getCareer() != null){
                careerInput.setContent(petitioner.getCareer().getDisplayName());
                careerId = petitioner.getCareer().getId();
            }
            workUnitInput.setContent(petitioner.getCareerText());
            usedNameInput.setContent(petitioner.getUsedName());
            serviceInput.setContent(petitioner.getWorkUnit());
            if (petitioner.getFaith() != null){
                faithInput.setContent(petitioner.getFaith().getDisplayName());
                faithId = petitioner.getFaith().getId();
            }

        } else if (action == Action.Add) {
            // Add only presets the contact mode text. All other inputs start as inflated, and
            // every id stays "".
            contactInput.setContent("手机");
        }
    }

    @Override
    public void onClick(View v) {
        // Only views that bindViews registered with this listener reach the switch. Any other id
        // falls to the default case and does nothing.
        switch (v.getId()) {
            case R.id.sex: {
                // The title passed selects and labels the dictionary. The pick callback writes the
                // chosen text into the input and the entry's id into genderId. The other
                // dictionary cases follow the same pattern.
                PropertyDictDialogs.show(getActivity(), "性别", new PropertyDictDialogs.PickListener() {
                    @Override
                    public void onPick(String selected, PropertyDict propertyDict) {
                        sexInput.setContent(selected);
                        genderId = propertyDict.getId();
                    }
                });
                break;
            }

            case R.id.birth: {
                // The picked date string is stored as display text and later sent unchanged as
                // population.birthday.
                DialogUtils.showDatePickerDialog(getActivity(), 1, new Date(), new DatePickerDialog.DatePickerListener() {
                    @Override
                    public void onDatePickResult(String strDate, String year, String month, Date date) {
                        birthInput.setContent(strDate);
                    }
                });
                break;
            }

            case R.id.portrait: {
                // Option 0 of the population_photo array starts the camera and option 1 opens the
                // gallery. Any other index does nothing.
                String[] populationPhotoArray = getActivity().getResources().getStringArray(R.array.population_photo);
                new DialogHelper.DialogBuilder(getActivity())
                        .showCloseIcon()
                        .setTitleResource(R.string.operation)
                        .setItems(populationPhotoArray, new DialogHelper.DialogBuilder.ItemClickListener() {
                            @Override
                            public boolean onChoice(AdapterView<?> parent, View view, int index, boolean canCheck) {
                                switch (index) {
                                    case 0:
                                        takePhoto();
                                        break;
                                    case 1:
                                        pickImage();
                                        break;
                                }
                                return false;
                            }
                        })
                        .build().show();
                break;
            }

            case R.id.contact: {
                // Index 0 shows only mobile and index 1 shows only telephone, and each clears the
                // hidden number. Index 2 shows both and clears nothing. The clearing matters
                // because buildParams always sends both numbers, so a hidden stale number would
                // otherwise be submitted.
                String[] contact = {"手机", "电话", "两者皆有"};
                DialogUtils.showSingleOptionDialog(getActivity(), Arrays.asList(contact), "联系方式", new SingleOptionDialog.SingleOptionDialogListener() {
                    @Override
                    public void onSingleOptionItemSelected(String checkedValue, int checkedIndex) {
                        contactInput.setContent(checkedValue);
                        if (checkedIndex == 0) {
                            mobileInput.setVisibility(View.VISIBLE);
                            phoneInput.setVisibility(View.GONE);
                            phoneInput.setContent("");
                        } else if (checkedIndex == 1) {
                            mobileInput.setVisibility(View.GONE);
                            phoneInput.setVisibility(View.VISIBLE);
                            mobileInput.setContent("");
                        } else {
                            mobileInput.setVisibility(View.VISIBLE);
                            phoneInput.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            }

            case R.id.maritalState: {
                PropertyDictDialogs.show(getActivity(), "婚姻状况", new PropertyDictDialogs.PickListener() {
                    @Override
                    public void onPick(String selected, PropertyDict propertyDict) {
                        maritalInput.setContent(selected);
                        maritalId = propertyDict.getId();
                    }
                });
                break;
            }

            case R.id.nation: {
                PropertyDictDialogs.show(getActivity(), "民族", new PropertyDictDialogs.PickListener() {
                    @Override
                    public void onPick(String selected, PropertyDict propertyDict) {
                        nationInput.setContent(selected);
                        nationId = propertyDict.getId();
                    }
                });
                break;
            }

            case R.id.politicalBackground: {
                PropertyDictDialogs.show(getActivity(), "政治面貌", new PropertyDictDialogs.PickListener() {
                    @Override
                    public void onPick(String selected, PropertyDict propertyDict) {
                        politicalInput.setContent(selected);
                        politicalId = propertyDict.getId();
                    }
                });
                break;
            }

            case R.id.schooling: {
                showEducationPicker();
                break;
            }

            case R.id.career: {
                PropertyDictDialogs.show(getActivity(), "职业", new PropertyDictDialogs.PickListener() {
                    @Override
                    public void onPick(String selected, PropertyDict propertyDict) {
                        careerInput.setContent(selected);
                        careerId = propertyDict.getId();
                    }
                });
                break;
            }

            case R.id.extra_btn: {
                // A one-way reveal. The button hides itself, and nothing in this class hides the
                // extra section again.
                extraButton.setVisibility(View.GONE);
                extraLayout.setVisibility(View.VISIBLE);
                break;
            }

            case R.id.faith: {
                PropertyDictDialogs.show(getActivity(), "宗教信仰", new PropertyDictDialogs.PickListener() {
                    @Override
                    public void onPick(String selected, PropertyDict propertyDict) {
                        faithInput.setContent(selected);
                        faithId = propertyDict.getId();
                    }
                });
                break;
            }

            // The three address inputs share one picker. The view id tells showAreaPicker which
            // set of region fields to write.
            case R.id.register:
                showAreaPicker(R.id.register);
                break;

            case R.id.native_place:
                showAreaPicker(R.id.native_place);
                break;

            case R.id.now_live:
                showAreaPicker(R.id.now_live);
                break;

            default:
                break;
        }
    }

    /**
     * 校验页面是否可以提交
     */
    public boolean validate() {
        // Checks run in order, and the first failure shows a toast and returns false. The id-card
        // format check shows no message from here, so any feedback is left to
        // ToastUtil.isIdCardValid.
        if (TextUtils.isEmpty(idCardInput.getContent())) {
            ToastUtil.showToast("公民身份号码不能为空", false);
            return false;
        }
        if (!ToastUtil.isIdCardValid(idCardInput.getContent())) {
            return false;
        }
        if (TextUtils.isEmpty(nameInput.getContent())) {
            ToastUtil.showToast("姓名不能为空", false);
            return false;
        }
        if (TextUtils.isEmpty(sexInput.getContent())) {
            ToastUtil.showToast("性别不能为空", false);
            return false;
        }
        if (TextUtils.isEmpty(birthInput.getContent())) {
            ToastUtil.showToast("出生日期不能为空", false);
            return false;
        }
        // The population type is only required when adding, since the radio group is hidden in
        // View and Edit.
        if (action == Action.Add) {
            if (!householdRadio.isChecked() && !floatingRadio.isChecked()) {
                ToastUtil.showToast("请选择实口类型", false);
                return false;
            }
        }
        if (TextUtils.isEmpty(registerInput.getContent())) {
            ToastUtil.showToast("户籍地不能为空", false);
            return false;
        }
        if (TextUtils.isEmpty(nativePlaceInput.getContent())) {
            ToastUtil.showToast("籍贯不能为空", false);
            return false;
        }
        if (TextUtils.isEmpty(nowLiveInput.getContent())) {
            ToastUtil.showToast("现住地不能为空", false);
            return false;
        }
        if (TextUtils.isEmpty(nativeAddressInput.getContent())) {
            ToastUtil.showToast("户籍门(楼)详址不能为空", false);
            return false;
        }
        // The live address is required only while the house check is on.
        if (haveHouseCheck.isChecked()) {
            if (TextUtils.isEmpty(liveAddressInput.getContent())) {
                ToastUtil.showToast("现住门(楼)详址不能为空", false);
                return false;
            }
        }
        // These three dictionary fields are checked by their display text, not by their stored
        // ids.
        if (TextUtils.isEmpty(maritalInput.getContent())) {
            ToastUtil.showToast("婚姻状况不能为空", false);
            return false;
        }
        if (TextUtils.isEmpty(nationInput.getContent())) {
            ToastUtil.showToast("民族不能为空", false);
            return false;
        }
        if (TextUtils.isEmpty(politicalInput.getContent())) {
            ToastUtil.showToast("政治面貌不能为空", false);
            return false;
        }
        return true;
    }

    /**
     * 获取提交参数
     */
    public HashMap<String, String> buildParams() {

        // Edit keeps the record and organization ids of the loaded petitioner. Add instead takes
        // the organization from the current user.
        if (action == Action.Edit) {
            params.put("population.id", petitioner.getId());
            params.put("population.organization.id", petitioner.getOrganization().getId());
            params.put("mode", "edit");
        }

        if (action == Action.Add) {
            params.put("mode", "add");
            params.put("population.organization.id", CommonVariable.currentUser.getOrganization().getId());
            // If neither radio is checked, the else branch sends floatingPopulation. When validate
            // ran first, one of them is checked.
            if (householdRadio.isChecked()) {
                params.put("population.actualPopulationType", "householdStaff");
                params.put("actualPersonType", "householdStaff");
            } else {
                params.put("population.actualPopulationType", "floatingPopulation");
                params.put("actualPersonType", "floatingPopulation");
            }
            params.put("population.attentionPopulationType", "petitioner");
        }

        // Ids are put even when they are still "", so an unpicked dictionary field is sent as an
        // empty id.
        params.put("population.idCardNo", idCardInput.getContent());
        params.put("population.name", nameInput.getContent());
        params.put("population.gender.id", genderId);
        params.put("population.birthday", birthInput.getContent());

        // Region parts come from the last area pick or, in Edit, from the prefill. In Add with no
        // pick they are "".
        params.put("population.province", nativeProvince);
        params.put("population.city", nativeCity);
        params.put("population.district", nativeDistrict);
        params.put("population.placeProvince", placeProvince);
        params.put("population.placeCity", placeCity);
        params.put("population.placeDistrict", placeDistrict);
        params.put("population.presentProvince", presentProvince);
        params.put("population.presentCity", presentCity);
        params.put("population.presentDistrict", presentDistrict);
        params.put("population.nativePlaceAddress", nativeAddressInput.getContent());
        // Only the field matching the house state is put, either the current address or the
        // no-house reason; the other one is removed from the reused map.
        if (haveHouseCheck.isChecked()) {
            // For example, a first call with the house unchecked puts noHouseReason. A second call
            // after checking it puts currentAddress and removes noHouseReason, so only one of the
            // two is ever sent.
            params.put("population.isHaveHouse", "true");
            params.put("population.currentAddress", liveAddressInput.getContent());
            params.remove("population.noHouseReason");
        } else {
            params.put("population.isHaveHouse", "false");
            params.put("population.noHouseReason", noHouseReasonInput.getContent());
            params.remove("population.currentAddress");

        }

        // Both numbers are always sent. The contact dialog empties the hidden one when the mode
        // changes.
        params.put("population.mobileNumber", mobileInput.getContent());
        params.put("population.telephone", phoneInput.getContent());

        params.put("population.maritalState.id", maritalId);
        params.put("population.nation.id", nationId);
        params.put("population.politicalBackground.id", politicalId);
        params.put("population.schoolStr", schoolingInput.getContent());
        params.put("population.career.id", careerId);
        params.put("population.careerText", workUnitInput.getContent());
        params.put("population.usedName", usedNameInput.getContent());
        params.put("population.workUnit", serviceInput.getContent());
        params.put("population.faith.id", faithId);

        return params;
    }

    /**
     * 获取用户选择的图片文件
     */
    public File getPhotoFile() {
        // This is null until a new image is chosen. In View and Edit the stored remote image is
        // not represented here, so null means no new upload.
        return photoFile;
    }

    /**
     * 显示学历选择器
     */
    private void showEducationPicker() {
        // The callback uses only the first two indices. For example, option1 = 1 and option2 = 0
        // fill the input with the first sub name of the second education entry.
        com.bigkoo.pickerview.f.b pvOptions = new com.bigkoo.pickerview.b.a_2(getActivity(), new d() {
            @Override
            public void a(int option1, int option2, int option3, View view) {
                // 返回的分别是三个级别的选中位置
                String tx = educationOptions.get(option1).get(option2);
                schoolingInput.setContent(tx);
            }
        }).a();
        pvOptions.a(educationList, educationOptions, null);
        pvOptions.d();
    }

    /**
     * 显示地址选择器
     */
    private void showAreaPicker(final int resId) {
        // The callback joins the three chosen names with no separator. For example, province "A",
        // city "B" and an empty area give "AB". It then stores the parts in the field set chosen
        // by resId.
        com.bigkoo.pickerview.f.b pvOptions = new com.bigkoo.pickerview.b.a_2(getActivity(), new d() {
            @Override
            public void a(int option1, int option2, int option3, View view) {
                // 返回的分别是三个级别的选中位置
                String provinceName = cityList.get(option1).name;
                String cityName = cityNames.get(option1).get(option2);
                String areaName = areaNames.get(option1).get(option2).get(option3);
                if (resId == R.id.register) {
                    // 户籍地
                    registerInput.setContent(provinceName + cityName + areaName);
                    nativeProvince = provinceName;
                    nativeCity = cityName;
                    nativeDistrict = areaName;
                } else if (resId == R.id.native_place) {
                    // 籍贯
                    nativePlaceInput.setContent(provinceName + cityName + areaName);
                    placeProvince = provinceName;
                    placeCity = cityName;
                    placeDistrict = areaName;
                } else if (resId == R.id.now_live) {
                    // 现住地
                    nowLiveInput.setContent(provinceName + cityName + areaName);
                    presentProvince = provinceName;
                    presentCity = cityName;
                    presentDistrict = areaName;
                }
            }
        }).a();
        // Passes the three parallel lists built by loadCities. Their shapes must match index by
        // index, or the get calls in the callback would go out of range.
        pvOptions.a(cityList, cityNames, areaNames);
        pvOptions.d();
    }

    /**
     * 加载学历数据
     */
    private void loadEducation() {
        // Parses education.json with Gson into EducationBean entries. For each entry it builds the
        // list of its sub names, which gives the second picker level. The options are appended to
        // the existing list, not reset.
        AssetReader assetReader = new AssetReader();
        String json = assetReader.readAssetFile(getActivity(), "education.json");
        Gson gson = new Gson();
        List<EducationBean> list = gson.fromJson(json, new TypeToken<List<EducationBean>>() {
        }.getType());
        educationList = list;

        //选项
        for (int i = 0; i < list.size(); i++) {
            //该类所有子类
            ArrayList<String> childList = new ArrayList<>();
            for (int j = 0; j < list.get(i).sub.size(); j++) {
                childList.add(list.get(i).sub.get(j).name);
            }
            educationOptions.add(childList);
        }
    }

    /**
     * 加载地区数据
     */
    private void loadCities() {
        // Parses province.json with Gson into CityBean entries. For each province it builds the
        // city name list and, per city, the area list. Results are appended to cityNames and
        // areaNames in the same order as cityList.
        AssetReader assetReader = new AssetReader();
        String json = assetReader.readAssetFile(getActivity(), "province.json");
        Gson gson = new Gson();
        List<CityBean> list = gson.fromJson(json, new TypeToken<List<CityBean>>() {
        }.getType());
        cityList = list;

        //选项
        for (int i = 0; i < list.size(); i++) {
            //该类所有子类
            ArrayList<String> childListCityNames = new ArrayList<>();
            ArrayList<ArrayList<String>> childList = new ArrayList<>();
            for (int j = 0; j < list.get(i).city.size(); j++) {
                String cityName = list.get(i).city.get(j).name;
                childListCityNames.add(cityName);
                ArrayList<String> childAreaName = new ArrayList<>();
                // A city with a null or empty area list gets a single "". The third picker level
                // then still has index 0, and the chosen area resolves to an empty string.
                if (list.get(i).city.get(j).area == null || list.get(i).city.get(j).area.size() == 0) {
                    childAreaName.add("");
                } else {
                    childAreaName.addAll(list.get(i).city.get(j).area);
                }
                childList.add(childAreaName);
            }
            cityNames.add(childListCityNames);
            areaNames.add(childList);
        }
    }

    public void pickImage() {
        // Opens the system gallery. 6767 is the request code matched in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 6767);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // pendingPhotoFile is assigned before the camera app starts. The 7777 branch of
        // onActivityResult then takes it as photoFile and loads the image from this same file.
        pendingPhotoFile = createImageFile();
        // A null file means the image directory could not be created. The camera is not started,
        // so photoFile and pendingPhotoFile's use stay as they were.
        if (pendingPhotoFile == null) {
            ToastUtil.showToast("无法创建图片文件", false);
            return;
        }
        // For target SDK above 23, the file is shared through a FileProvider uri with authority
        // package name plus ".fileProvider", and read permission is granted. Older targets pass a
        // plain file uri.
        if (getActivity().getApplicationInfo().targetSdkVersion > 23) {
            photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileProvider", pendingPhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            photoUri = Uri.fromFile(pendingPhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        // 7777 is the request code handled by the camera branch of onActivityResult.
        startActivityForResult(intent, 7777);
    }

    private File createImageFile() {
        // Creates the attachment directory if it is missing. If that fails, it logs and returns
        // null, which takePhoto checks.
        File storageDir = new File(StoragePaths.IMAGE_ATTACHMENT_DIR);
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                ErrorLogger.log("failed to create directory");
                return null;
            }
        }
        // The name follows IMG_yyyyMMdd_HHmmss.jpg, so two captures within the same second get the
        // same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        return new File(storageDir.getPath() + File.separator + imageFileName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a gallery pick, it queries the DATA column of the returned uri and takes the first
        // row's path as photoFile. The cursor is closed in finally. Any exception, such as missing
        // intent data, is printed, and the portrait keeps its previous image.
        if (requestCode == 6767) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String picturePath;
                    try {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                        photoFile = new File(picturePath);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // Shows the picked file in the portrait view. It is only reached when the
                    // query above produced a path.
                    Glide.with(getActivity()).load(new File(picturePath)).into(portraitView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 7777) {
            // A non-OK result leaves both photoFile and the portrait unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // The camera wrote into pendingPhotoFile through EXTRA_OUTPUT, so that file is
                // loaded here rather than anything from data.
                photoFile = pendingPhotoFile;
                Glide.with(getActivity()).load(photoFile).into(portraitView);
            }
        }
    }
}
