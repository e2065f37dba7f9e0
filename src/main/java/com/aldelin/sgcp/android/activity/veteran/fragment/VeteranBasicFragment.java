/*
 * Drives a form for one veteran's basic data in a mode taken from the fragment arguments. View
 * copies the record into the fields and disables them, Edit copies it and keeps the fields
 * editable, and Add starts almost empty. Clicks on picker fields open dialogs whose callbacks
 * write a display text into the widget and keep the matching dictionary id or address part in a
 * field. The education and province lists those pickers use are parsed from asset JSON when the
 * view is created. The host reads the form through validateInput, which stops at the first missing
 * required field, and through buildParams, which turns widgets and stored ids into one parameter
 * map; a portrait from the camera or gallery ends up in photoFile, returned by getPhotoFile.
 */
package com.aldelin.sgcp.android.activity.veteran.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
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
import com.aldelin.sgcp.android.activity.veteran.bean.Veteran;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.CityBean;
import com.aldelin.sgcp.bean.EducationBean;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.http.UrlUtil;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.AssetReader;
import com.aldelin.sgcp.util.PropertyDictDialogs;
import com.aldelin.sgcp.util.ToastUtil;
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

/**
 * One click listener serves every clickable field and onClick tells them apart by view id, so a
 * new picker field needs both setOnClickListener(this) in initViews and a case in the switch.
 */
public class VeteranBasicFragment extends Fragment implements View.OnClickListener {

  private InputView idCard;
  private ImageView portrait;
  private InputView name;
  private InputView sex;
  private InputView birth;
  private RadioGroup populationTypeGroup;
  private RadioButton household;
  private RadioButton floatPopulation;
  private InputView register;
  private InputView nativePlace;
  private InputView nowLive;
  private InputView nativeAddress;
  private SettingCheckView haveHouse;
  private InputView noHouseReason;
  private InputView liveAddress;
  private InputView contact;
  private InputView mobile;
  private InputView phone;
  private InputView maritalState;
  private InputView nation;
  private InputView politicalBackground;
  private InputView schooling;
  private InputView career;
  private InputView workUnit;
  private Button extraButton;
  private LinearLayout extraLayout;
  private InputView usedName;
  private InputView service;
  private InputView faith;

  /**
   * Read from the "data" argument; the View and Edit branches dereference it without a null check,
   * so those modes need it present.
   */
  private Veteran veteran;
  /**
   * Read from the "action" argument; View, Edit and Add each select one branch in initViews, and
   * any other value, including null, leaves the form blank with nothing disabled.
   */
  private Action action;

  /**
   * Uri handed to the camera as EXTRA_OUTPUT; it is a content Uri or a file Uri depending on the
   * target SDK check in openCamera.
   */
  private Uri photoUri;
  /**
   * The portrait to upload, set only by a successful camera or gallery result; it stays null until
   * then.
   */
  private File photoFile;
  /**
   * Path prepared for the next capture; it is copied into photoFile only when the camera reports
   * RESULT_OK.
   */
  private File cameraFile;

  /**
   * The Bundle is expected to hold a Serializable Action under "action" and, for View or Edit, a
   * Serializable Veteran under "data"; initViews reads both keys.
   */
  public static VeteranBasicFragment newInstance(Bundle arguments) {
    VeteranBasicFragment veteranBasicFragment = new VeteranBasicFragment();
    veteranBasicFragment.setArguments(arguments);
    return veteranBasicFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_veteran_basic, container, false);
    initViews(view);

    // Both asset lists are parsed before the view is returned, so the education and address
    // pickers already have their lists when a field is first clicked.
    loadEducationData();
    loadCityData();

    return view;
  }

  /**
   * Binds every widget, wires the click targets, then fills the form according to action; the
   * prefill has to come after all findViewById calls because it writes into the bound widgets.
   */
  private void initViews(View view) {
    if (getArguments() != null) {
      action = (Action) getArguments().getSerializable("action");
      veteran = (Veteran) getArguments().getSerializable("data");
    }
    idCard = (InputView) view.findViewById(R.id.idcard);
    portrait = (ImageView) view.findViewById(R.id.portrait);
    portrait.setOnClickListener(this);
    name = (InputView) view.findViewById(R.id.name);

    sex = (InputView) view.findViewById(R.id.sex);
    sex.setOnClickListener(this);

    birth = (InputView) view.findViewById(R.id.birth);
    birth.setOnClickListener(this);

    populationTypeGroup = (RadioGroup) view.findViewById(R.id.population_type);
    household = (RadioButton) view.findViewById(R.id.household);
    floatPopulation = (RadioButton) view.findViewById(R.id.floatPopulation);
    register = (InputView) view.findViewById(R.id.register);
    register.setOnClickListener(this);

    nativePlace = (InputView) view.findViewById(R.id.native_place);
    nativePlace.setOnClickListener(this);

    nowLive = (InputView) view.findViewById(R.id.now_live);
    nowLive.setOnClickListener(this);

    nativeAddress = (InputView) view.findViewById(R.id.native_address);

    haveHouse = (SettingCheckView) view.findViewById(R.id.have_house);
    // Keeps one of the two house fields visible and clears the hidden one, so a value typed before
    // the box was toggled is not sent under the other house key. The body runs only on a check
    // event, by which time noHouseReason and liveAddress, bound just below, are set.
    haveHouse.setOnCheckEvent(new SettingCheckView.OnCheckEventListener() {
      @Override
      public void onCheckEvent(View view, Boolean isChecked) {
        if (isChecked) {
          noHouseReason.setVisibility(View.GONE);
          liveAddress.setVisibility(View.VISIBLE);
          noHouseReason.setContent("");
        } else {
          liveAddress.setVisibility(View.GONE);
          noHouseReason.setVisibility(View.VISIBLE);
          liveAddress.setContent("");
        }
      }
    });

    noHouseReason = (InputView) view.findViewById(R.id.no_house_reason);
    liveAddress = (InputView) view.findViewById(R.id.live_address);
    contact = (InputView) view.findViewById(R.id.contact);
    contact.setOnClickListener(this);

    mobile = (InputView) view.findViewById(R.id.mobile);
    phone = (InputView) view.findViewById(R.id.phone);

    maritalState = (InputView) view.findViewById(R.id.maritalState);
    maritalState.setOnClickListener(this);

    nation = (InputView) view.findViewById(R.id.nation);
    nation.setOnClickListener(this);

    politicalBackground = (InputView) view.findViewById(R.id.politicalBackground);
    politicalBackground.setOnClickListener(this);

    schooling = (InputView) view.findViewById(R.id.schooling);
    schooling.setOnClickListener(this);

    career = (InputView) view.findViewById(R.id.career);
    career.setOnClickListener(this);

    workUnit = (InputView) view.findViewById(R.id.workUnit);

    extraButton = (Button) view.findViewById(R.id.extra_btn);
    extraButton.setOnClickListener(this);

    extraLayout = (LinearLayout) view.findViewById(R.id.extra);

    usedName = (InputView) view.findViewById(R.id.usedName);
    service = (InputView) view.findViewById(R.id.service);
    faith = (InputView) view.findViewById(R.id.faith);
    faith.setOnClickListener(this);

    // Read-only mode: every input and the portrait are disabled before the record's values are
    // copied in.
    if (action == Action.View) {
      idCard.setEnabled(false);
      name.setEnabled(false);
      sex.setEnabled(false);
      birth.setEnabled(false);
      household.setEnabled(false);
      floatPopulation.setEnabled(false);
      register.setEnabled(false);
      nativePlace.setEnabled(false);
      nowLive.setEnabled(false);
      nativeAddress.setEnabled(false);
      haveHouse.setEnabled(false);
      noHouseReason.setEnabled(false);
      liveAddress.setEnabled(false);
      contact.setEnabled(false);
      mobile.setEnabled(false);
      phone.setEnabled(false);
      maritalState.setEnabled(false);
      nation.setEnabled(false);
      politicalBackground.setEnabled(false);
      schooling.setEnabled(false);
      career.setEnabled(false);
      workUnit.setEnabled(false);
      usedName.setEnabled(false);
      service.setEnabled(false);
      faith.setEnabled(false);
      portrait.setEnabled(false);

      idCard.setContent(veteran.getIdCardNo());
      name.setContent(veteran.getName());
      // A null gender shows as an empty field instead of failing.
      sex.setContent(veteran.getGender() != null ? veteran.getGender().getDisplayName() : "");
      birth.setContent(veteran.getBirthday());

      // The stored image path is turned into a full URL by UrlUtil; if loading fails Glide shows
      // the default contacts picture instead.
      Glide.with(getActivity())
          .load(UrlUtil.buildInternetUrl(veteran.getImgUrl()))
          .apply(new RequestOptions().error(R.drawable.contacts_profile_picture))
          .into(portrait);

      // The population type is only sent in Add mode (see buildParams), so the radio group is
      // hidden for an existing record.
      populationTypeGroup.setVisibility(View.GONE);

      register.setContent(veteran.getDetailNativeAddress());
      // The widget shows the detail text while province, city and district are kept separately,
      // because buildParams sends the three parts and not the displayed text.
      registerProvince = veteran.getProvince();
      registerCity = veteran.getCity();
      registerDistrict = veteran.getDistrict();

      nativePlace.setContent(veteran.getPlaceDetailNativeAddress());
      nativeProvince = veteran.getPlaceProvince();
      nativeCity = veteran.getPlaceCity();
      nativeDistrict = veteran.getPlaceDistrict();

      nowLive.setContent(veteran.getPresentDetailNativeAddress());
      presentProvince = veteran.getPresentProvince();
      presentCity = veteran.getPresentCity();
      presentDistrict = veteran.getPresentDistrict();

      nativeAddress.setContent(veteran.getNativePlaceAddress());
      haveHouse.setChecked(veteran.getHaveHouse());
      noHouseReason.setContent(veteran.getNoHouseReason());
      liveAddress.setContent(veteran.getCurrentAddress());

      // Chooses the contact label from which numbers are on record: both non-empty pick the third
      // label and show both fields, only a mobile number picks the first label, only a telephone
      // picks the second.
      if (!TextUtils.isEmpty(veteran.getMobileNumber()) && !TextUtils.isEmpty(
          veteran.getTelephone())) {
        contact.setContent("两者皆有");
        mobile.setVisibility(View.VISIBLE);
        phone.setVisibility(View.VISIBLE);
      } else if (!TextUtils.isEmpty(veteran.getMobileNumber())) {
        contact.setContent("手机");
        mobile.setVisibility(View.VISIBLE);
        phone.setVisibility(View.GONE);
      } else if (!TextUtils.isEmpty(veteran.getTelephone())) {
        contact.setContent("电话");
        mobile.setVisibility(View.GONE);
        phone.setVisibility(View.VISIBLE);
      } else {
        // With neither number present the form falls back to the first label with only the mobile
        // field shown, the same default Add uses.
        contact.setContent("手机");
        mobile.setVisibility(View.VISIBLE);
        phone.setVisibility(View.GONE);
      }

      // Both numbers are written even when a field is hidden; TextUtils.isEmpty above treats null
      // and "" alike as missing.
      mobile.setContent(veteran.getMobileNumber());
      phone.setContent(veteran.getTelephone());

      // Each dictionary value is optional; a null leaves the widget and its id field at their
      // defaults.
      if (veteran.getMaritalState() != null) {
        maritalState.setContent(veteran.getMaritalState().getDisplayName());
        maritalStateId = veteran.getMaritalState().getId();
      }
      if (veteran.getNation() != null) {
        nation.setContent(veteran.getNation().getDisplayName());
        nationId = veteran.getNation().getId();
      }
      if (veteran.getPoliticalBackground() != null) {
        politicalBackground.setContent(veteran.getPoliticalBackground().getDisplayName());
        politicalBackgroundId = veteran.getPoliticalBackground().getId();
      }

      // Schooling is stored as plain text, so no id is kept for it.
      schooling.setContent(veteran.getSchoolStr());

      if (veteran.getCareer() != null) {
        career.setContent(veteran.getCareer().getDisplayName());
      }

      workUnit.setContent(veteran.getCareerText());
      usedName.setContent(veteran.getUsedName());
      service.setContent(veteran.getWorkUnit());

      if (veteran.getFaith() != null) {
        faith.setContent(veteran.getFaith().getDisplayName());
      }
    } else if (action == Action.Edit) {
      idCard.setContent(veteran.getIdCardNo());
      name.setContent(veteran.getName());
      sex.setContent(veteran.getGender() != null ? veteran.getGender().getDisplayName() : "");
      if (veteran.getGender() != null) {
        sexId = veteran.getGender().getId();
      }
      birth.setContent(veteran.getBirthday());

      Glide.with(getActivity())
          .load(UrlUtil.buildInternetUrl(veteran.getImgUrl()))
          .apply(new RequestOptions().error(R.drawable.contacts_profile_picture))
          .into(portrait);

      populationTypeGroup.setVisibility(View.GONE);

      register.setContent(veteran.getDetailNativeAddress());
      registerProvince = veteran.getProvince();
      registerCity = veteran.getCity();
      registerDistrict = veteran.getDistrict();

      nativePlace.setContent(veteran.getPlaceDetailNativeAddress());
      nativeProvince = veteran.getPlaceProvince();
      nativeCity = veteran.getPlaceCity();
      nativeDistrict = veteran.getPlaceDistrict();

      nowLive.setContent(veteran.getPresentDetailNativeAddress());
      presentProvince = veteran.getPresentProvince();
      presentCity = veteran.getPresentCity();
      presentDistrict = veteran.getPresentDistrict();

      nativeAddress.setContent(veteran.getNativePlaceAddress());
      haveHouse.setChecked(veteran.getHaveHouse());
      noHouseReason.setContent(veteran.getNoHouseReason());
      liveAddress.setContent(veteran.getCurrentAddress());

      if (!TextUtils.isEmpty(veteran.getMobileNumber()) && !TextUtils.isEmpty(
          veteran.getTelephone())) {
        contact.setContent("两者皆有");
        mobile.setVisibility(View.VISIBLE);
        phone.setVisibility(View.VISIBLE);
      } else if (!TextUtils.isEmpty(veteran.getMobileNumber())) {
        contact.setContent("手机");
        mobile.setVisibility(View.VISIBLE);
        phone.setVisibility(View.GONE);
      } else if (!TextUtils.isEmpty(veteran.getTelephone())) {
        contact.setContent("电话");
        mobile.setVisibility(View.GONE);
        phone.setVisibility(View.VISIBLE);
      } else {
        contact.setContent("手机");
        mobile.setVisibility(View.VISIBLE);
        phone.setVisibility(View.GONE);
      }

      mobile.setContent(veteran.getMobileNumber());
      phone.setContent(veteran.getTelephone());

      if (veteran.getMaritalState() != null) {
        maritalState.setContent(veteran.getMaritalState().getDisplayName());
        maritalStateId = veteran.getMaritalState().getId();
      }
      if (veteran.getNation() != null) {
        nation.setContent(veteran.getNation().getDisplayName());
        nationId = veteran.getNation().getId();
      }
      if (veteran.getPoliticalBackground() != null) {
        politicalBackground.setContent(veteran.getPoliticalBackground().getDisplayName());
        politicalBackgroundId = veteran.getPoliticalBackground().getId();
      }

      schooling.setContent(veteran.getSchoolStr());

      if (veteran.getCareer() != null) {
        career.setContent(veteran.getCareer().getDisplayName());
        careerId = veteran.getCareer().getId();
      }

      workUnit.setContent(veteran.getCareerText());
      usedName.setContent(veteran.getUsedName());
      service.setContent(veteran.getWorkUnit());

      if (veteran.getFaith() != null) {
        faith.setContent(veteran.getFaith().getDisplayName());
        faithId = veteran.getFaith().getId();
      }
    } else if (action == Action.Add) {
      contact.setContent("手机");
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.portrait:
        // The dialog's positions map to actions by order: position 0 opens the camera and position
        // 1 the gallery, so the string array must keep that order.
        String[] photoMethods =
            getActivity().getResources().getStringArray(R.array.population_photo);
        new DialogHelper.DialogBuilder(getActivity())
            .setTitleResource(R.string.operation)
            .setItems(photoMethods, new DialogHelper.DialogBuilder.ItemClickListener() {
              @Override
              public boolean onChoice(AdapterView<?> parent, View v, int position,
                  boolean selected) {
                switch (position) {
                  case 0:
                    openCamera();
                    break;
                  case 1:
                    openGallery();
                    break;
                }
                return false;
              }
            })
            .build()
            .show();
        break;
      case R.id.sex:
        // Each dictionary picker shows the items for the given title and hands back the chosen
        // text and its PropertyDict; the text goes to the widget and the id to the field
        // buildParams sends.
        PropertyDictDialogs.show(getActivity(), "性别",
            new PropertyDictDialogs.PickListener() {
              @Override
              public void onPick(String item, PropertyDict pd) {
                sex.setContent(item);
                sexId = pd.getId();
              }
            });
        break;
      case R.id.birth:
        // The picked date string is stored as shown; buildParams sends the birth widget's text
        // unchanged.
        DialogUtils.showDatePickerDialog(getActivity(), 1, new Date(),
            new DatePickerDialog.DatePickerListener() {
              @Override
              public void onDatePickResult(String date, String year, String month, Date d) {
                birth.setContent(date);
              }
            });
        break;
      case R.id.register:
        // All three address fields share one picker; the view id tells the callback which widget
        // and which trio of parts to fill.
        showAddressPicker(R.id.register);
        break;
      case R.id.native_place:
        showAddressPicker(R.id.native_place);
        break;
      case R.id.now_live:
        showAddressPicker(R.id.now_live);
        break;
      case R.id.contact:
        // The callback acts on the position, so this order must match the checks below and the
        // labels initViews writes: 0 mobile only, 1 telephone only, 2 both.
        List<String> list = Arrays.asList("手机", "电话", "两者皆有");
        DialogUtils.showSingleOptionDialog(getActivity(), list, "联系方式",
            new SingleOptionDialog.SingleOptionDialogListener() {
              @Override
              public void onSingleOptionItemSelected(String name, int position) {
                contact.setContent(name);
                // Clearing the hidden number matters because buildParams always sends both
                // mobileNumber and telephone; without it an earlier value would be submitted while
                // hidden.
                if (position == 0) {
                  mobile.setVisibility(View.VISIBLE);
                  phone.setVisibility(View.GONE);
                  phone.setContent("");
                } else if (position == 1) {
                  mobile.setVisibility(View.GONE);
                  phone.setVisibility(View.VISIBLE);
                  mobile.setContent("");
                } else {
                  mobile.setVisibility(View.VISIBLE);
                  phone.setVisibility(View.VISIBLE);
                }
              }
            });
        break;
      case R.id.maritalState:
        PropertyDictDialogs.show(getActivity(), "婚姻状况",
            new PropertyDictDialogs.PickListener() {
              @Override
              public void onPick(String item, PropertyDict pd) {
                maritalState.setContent(item);
                maritalStateId = pd.getId();
              }
            });

        break;
      case R.id.nation:
        PropertyDictDialogs.show(getActivity(), "民族", new PropertyDictDialogs.PickListener() {
          @Override
          public void onPick(String item, PropertyDict pd) {
            nation.setContent(item);
            nationId = pd.getId();
          }
        });
        break;
      case R.id.politicalBackground:
        PropertyDictDialogs.show(getActivity(), "政治面貌",
            new PropertyDictDialogs.PickListener() {
              @Override
              public void onPick(String item, PropertyDict pd) {
                politicalBackground.setContent(item);
                politicalBackgroundId = pd.getId();
              }
            });
        break;
      case R.id.schooling:
        showEducationPicker();
        break;
      case R.id.career:
        PropertyDictDialogs.show(getActivity(), "职业", new PropertyDictDialogs.PickListener() {
          @Override
          public void onPick(String item, PropertyDict pd) {
            career.setContent(item);
            careerId = pd.getId();
          }
        });
        break;
      // One-way reveal: the button hides itself and nothing in this class shows it again.
      case R.id.extra_btn:
        extraButton.setVisibility(View.GONE);
        extraLayout.setVisibility(View.VISIBLE);
        break;
      case R.id.faith:
        PropertyDictDialogs.show(getActivity(), "宗教信仰",
            new PropertyDictDialogs.PickListener() {
              @Override
              public void onPick(String item, PropertyDict pd) {
                faith.setContent(item);
                faithId = pd.getId();
              }
            });
        break;
    }
  }

  /**
   * Checks required fields in screen order and returns at the first failure after a toast, so one
   * problem is reported per call; numbers, schooling, career, work unit and the extra fields are
   * not checked.
   */
  public boolean validateInput() {
    if (TextUtils.isEmpty(idCard.getContent())) {
      ToastUtil.show("公民身份号码不能为空", false);
      return false;
    }

    // A failed id card format check returns false with no toast shown by this method.
    if (!ToastUtil.validateIdCard(idCard.getContent())) return false;

    if (TextUtils.isEmpty(name.getContent())) {
      ToastUtil.show("姓名不能为空", false);
      return false;
    }

    if (TextUtils.isEmpty(sex.getContent())) {
      ToastUtil.show("性别不能为空", false);
      return false;
    }

    if (TextUtils.isEmpty(birth.getContent())) {
      ToastUtil.show("出生日期不能为空", false);
      return false;
    }

    // Only Add shows the population type radios, so only Add requires one of them.
    if ((action == Action.Add) && !household.isChecked() && !floatPopulation.isChecked()) {
      ToastUtil.show("请选择实口类型", false);
      return false;
    }

    if (TextUtils.isEmpty(register.getContent())) {
      ToastUtil.show("户籍地不能为空", false);
      return false;
    }

    if (TextUtils.isEmpty(nativePlace.getContent())) {
      ToastUtil.show("籍贯不能为空", false);
      return false;
    }

    if (TextUtils.isEmpty(nowLive.getContent())) {
      ToastUtil.show("现住地不能为空", false);
      return false;
    }

    if (TextUtils.isEmpty(nativeAddress.getContent())) {
      ToastUtil.show("户籍门(楼)详址不能为空", false);
      return false;
    }

    // The live address is required only when the house box is checked; the no-house reason is
    // never required.
    if (haveHouse.isChecked() && TextUtils.isEmpty(liveAddress.getContent())) {
      ToastUtil.show("现住门(楼)详址不能为空", false);
      return false;
    }

    if (TextUtils.isEmpty(maritalState.getContent())) {
      ToastUtil.show("婚姻状况不能为空", false);
      return false;
    }

    if (TextUtils.isEmpty(nation.getContent())) {
      ToastUtil.show("民族不能为空", false);
      return false;
    }

    if (TextUtils.isEmpty(politicalBackground.getContent())) {
      ToastUtil.show("政治面貌不能为空", false);
      return false;
    }

    return true;
  }

  /**
   * The same map is filled and returned on every call. The house key that does not match the
   * checkbox is removed, so only one of the two is present.
   */
  private final HashMap<String, String> params = new HashMap<>();
  /**
   * Dictionary ids default to "" and change only through a picker or the Edit prefill, so an
   * unpicked optional field is sent as an empty string.
   */
  private String sexId = "";
  private String maritalStateId = "";
  private String nationId = "";
  private String politicalBackgroundId = "";
  private String careerId = "";
  private String faithId = "";

  /**
   * Writes the mode-specific keys first, then every form field, and returns the shared map.
   */
  public HashMap<String, String> buildParams() {

    // Edit identifies the record and keeps its original organization from the Veteran.
    if (action == Action.Edit) {
      params.put("population.id", veteran.getId());
      params.put("population.organization.id", veteran.getOrganization().getId());
      params.put("mode", "edit");
    }

    // Add attaches the record to the current user's organization and marks it as a veteran entry.
    if (action == Action.Add) {
      params.put("mode", "add");
      params.put("population.organization.id",
          CommonVariable.currentUser.getOrganization().getId());
      // Any state with household unchecked falls into the floating branch; validateInput refuses
      // the case with neither radio checked in Add mode.
      if (household.isChecked()) {
        params.put("population.actualPopulationType", "householdStaff");
        params.put("actualPersonType", "householdStaff");
      } else {
        params.put("population.actualPopulationType", "floatingPopulation");
        params.put("actualPersonType", "floatingPopulation");
      }
      params.put("population.attentionPopulationType", "veteran");
    }

    params.put("population.idCardNo", idCard.getContent());
    params.put("population.name", name.getContent());
    params.put("population.gender.id", sexId);
    params.put("population.birthday", birth.getContent());
    // These stay "" until the address picker or the Edit prefill sets them, so an untouched
    // address sends empty parts.
    params.put("population.province", registerProvince);
    params.put("population.city", registerCity);
    params.put("population.district", registerDistrict);
    params.put("population.placeProvince", nativeProvince);
    params.put("population.placeCity", nativeCity);
    params.put("population.placeDistrict", nativeDistrict);
    params.put("population.presentProvince", presentProvince);
    params.put("population.presentCity", presentCity);
    params.put("population.presentDistrict", presentDistrict);
    params.put("population.nativePlaceAddress", nativeAddress.getContent());
    // Only the field that matches the checkbox is written; the other house key is removed from
    // the map.
    if (haveHouse.isChecked()) {
      params.put("population.isHaveHouse", "true");
      params.put("population.currentAddress", liveAddress.getContent());
      params.remove("population.noHouseReason");
    } else {
      params.put("population.isHaveHouse", "false");
      params.put("population.noHouseReason", noHouseReason.getContent());
      params.remove("population.currentAddress");
    }
    // Both numbers are always sent; the contact dialog empties the field it hides.
    params.put("population.mobileNumber", mobile.getContent());
    params.put("population.telephone", phone.getContent());
    params.put("population.maritalState.id", maritalStateId);
    params.put("population.nation.id", nationId);
    params.put("population.politicalBackground.id", politicalBackgroundId);
    params.put("population.schoolStr", schooling.getContent());
    params.put("population.career.id", careerId);
    params.put("population.careerText", workUnit.getContent());
    params.put("population.usedName", usedName.getContent());
    params.put("population.workUnit", service.getContent());
    params.put("population.faith.id", faithId);
    // The caller receives the field itself, so later calls change what it holds.
    return params;
  }

  /**
   * Null until a camera or gallery result succeeds; after that it is the latest successful pick.
   */
  public File getPhotoFile() {
    return photoFile;
  }

  /**
   * Filled by loadEducationData: educationOptions holds the first level and
   * educationSubOptions.get(i) the names under entry i.
   */
  private List<EducationBean> educationOptions = new ArrayList<>();
  private ArrayList<ArrayList<String>> educationSubOptions = new ArrayList<>();

  /**
   * The callback uses the first two indices: options1 picks the group and option2 the name within
   * it, and only that name is written to schooling. For example indices 1 and 0 give
   * educationSubOptions.get(1).get(0).
   */
  private void showEducationPicker() {
    com.bigkoo.pickerview.f.b pvOptions = new com.bigkoo.pickerview.b.a_2(getActivity(),
        new d() {
          @Override
          public void a(int options1, int option2, int options3, View v) {
            String tx = educationSubOptions.get(options1).get(option2);
            schooling.setContent(tx);
          }
        })
        .a();
    pvOptions.a(educationOptions, educationSubOptions, null);
    pvOptions.d();
  }

  /**
   * Three aligned levels built by loadCityData: cities.get(i) is a province,
   * cityAreas.get(i).get(j) a city name in it, and cityDistricts.get(i).get(j).get(k) an area of
   * that city.
   */
  private List<CityBean> cities = new ArrayList<>();
  private ArrayList<ArrayList<String>> cityAreas = new ArrayList<>();
  private ArrayList<ArrayList<ArrayList<String>>> cityDistricts = new ArrayList<>();
  /**
   * Address parts for register, native place and current residence, sent one by one by
   * buildParams.
   */
  String registerProvince = "", registerCity = "", registerDistrict = "";
  String nativeProvince = "", nativeCity = "", nativeDistrict = "";
  String presentProvince = "", presentCity = "", presentDistrict = "";

  /**
   * actionId is final so the anonymous callback can compare it; an id other than the three address
   * fields fills nothing.
   */
  private void showAddressPicker(final int actionId) {
    com.bigkoo.pickerview.f.b pvOptions = new com.bigkoo.pickerview.b.a_2(getActivity(),
        new d() {
          @Override
          public void a(int options1, int option2, int options3, View v) {
            // The three indices walk the aligned lists; with 0, 1 and 2 the result is
            // cities.get(0).name, cityAreas.get(0).get(1) and cityDistricts.get(0).get(1).get(2),
            // concatenated without separators for display.
            String provinceName = cities.get(options1).name;
            String cityName = cityAreas.get(options1).get(option2);
            String districtName = cityDistricts.get(options1).get(option2).get(options3);

            if (actionId == R.id.register) {
              register.setContent(provinceName + cityName + districtName);
              registerProvince = provinceName;
              registerCity = cityName;
              registerDistrict = districtName;
            } else if (actionId == R.id.native_place) {
              nativePlace.setContent(provinceName + cityName + districtName);
              nativeProvince = provinceName;
              nativeCity = cityName;
              nativeDistrict = districtName;
            } else if (actionId == R.id.now_live) {
              nowLive.setContent(provinceName + cityName + districtName);
              presentProvince = provinceName;
              presentCity = cityName;
              presentDistrict = districtName;
            }
          }
        })
        .a();
    pvOptions.a(cities, cityAreas, cityDistricts);
    pvOptions.d();
  }

  /**
   * Reads education.json from the assets with Gson into EducationBean entries and derives the
   * second-level name lists by index, so educationSubOptions stays aligned with educationOptions.
   */
  private void loadEducationData() {
    String education = new AssetReader().readAssetFile(getActivity(), "education.json");
    List<EducationBean> jsonEducation = new Gson().fromJson(education,
        new TypeToken<List<EducationBean>>() {
        }.getType());

    educationOptions = jsonEducation;
    for (int i = 0; i < jsonEducation.size(); i++) {// 遍历一级目录表类
      ArrayList<String> cityList = new ArrayList<>();

      for (int j = 0; j < jsonEducation.get(i).sub.size(); j++) {// 遍历二级标题描述
        cityList.add(jsonEducation.get(i).sub.get(j).name);
      }

      educationSubOptions.add(cityList);
    }
  }

  /**
   * Reads province.json from the assets and builds the three picker levels; list i in cityAreas
   * and in cityDistricts belongs to province i.
   */
  private void loadCityData() {
    String json = new AssetReader().readAssetFile(getActivity(), "province.json");
    List<CityBean> jsonBean = new Gson().fromJson(json, new TypeToken<List<CityBean>>() {
    }.getType());

    cities = jsonBean;
    for (int i = 0; i < jsonBean.size(); i++) {// 遍历一级目录表类
      ArrayList<String> cityList = new ArrayList<>();
      ArrayList<ArrayList<String>> areaList = new ArrayList<>();

      for (int j = 0; j < jsonBean.get(i).city.size(); j++) {// 遍历二级标题描述
        String cityName = jsonBean.get(i).city.get(j).name;
        cityList.add(cityName);// 添加字符串内容至城市列表

        ArrayList<String> cityAreaList = new ArrayList<>();

        // 此句用来防异常处理，有些标题描述后地区的集合没有对象，所以当有空集合时，第一个字符串为空。
        if (jsonBean.get(i).city.get(j).area == null
            || jsonBean.get(i).city.get(j).area.size() == 0) {
          // With the placeholder the third column always has index 0, and a pick there yields
          // districtName "", so the displayed address is just province plus city.
          cityAreaList.add("");
        } else {
          cityAreaList.addAll(jsonBean.get(i).city.get(j).area);
        }

        areaList.add(cityAreaList);// 添加该城市所有地区数据
      }

      cityAreas.add(cityList);// 添加城市列表至城市小目录列表
      cityDistricts.add(areaList);// 添加城小目录地区列表至三级目录总表中
    }
  }

  /**
   * Request code 6767 is matched in onActivityResult to treat the reply as a gallery pick.
   */
  public void openGallery() {
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(intent, 6767);
  }

  /**
   * cameraFile is set before the camera starts because onActivityResult loads it; the camera result
   * carries no file path.
   */
  public void openCamera() {
    Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
    // 指定调用相机拍照后照片的储存路径
    cameraFile = createImageFile();
    // createImageFile returns null when the directory cannot be made; the camera is then not
    // started and photoFile keeps its previous value.
    if (cameraFile == null) {
      return;
    }
    if (getActivity().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.M) {
      photoUri = FileProvider.getUriForFile(getActivity(),
          getActivity().getPackageName() + ".fileProvider", cameraFile);
      intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
      intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      photoUri = Uri.fromFile(cameraFile);
      intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
    }
    // Request code 7777 marks the camera reply in onActivityResult.
    startActivityForResult(intentCamera, 7777);
  }

  /**
   * Builds a path under StoragePaths.IMAGE_ATTACHMENT_DIR named IMG_ plus a yyyyMMdd_HHmmss
   * timestamp plus .jpg; only the directory is created here, and the file is left for the camera
   * to write.
   */
  private File createImageFile() {
    File outDir = new File(StoragePaths.IMAGE_ATTACHMENT_DIR);
    // exists is checked first because mkdirs returns false when nothing new was created, which
    // would otherwise reject an existing directory.
    if (!outDir.exists() && !outDir.mkdirs()) {
      ErrorLogger.log("failed to create directory");
      return null;
    }

    String timeStamp =
        new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    return new File(outDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A non-OK result for either code leaves photoFile and the portrait unchanged.
    if (requestCode == 6767) {
      if (resultCode == Activity.RESULT_OK) {// Gallery
        // The gallery Uri is resolved to a file path through the MediaStore DATA column; any
        // failure in the query or lookup is caught and printed, leaving photoFile as it was.
        try {
          Uri uriImage = data.getData();
          String[] imgSrc = {MediaStore.Images.Media.DATA};

          Cursor cursor =
              getActivity().getContentResolver().query(uriImage, imgSrc, null, null, null);
          String imgStr;
          try {
            cursor.moveToFirst();
            imgStr = cursor.getString(cursor.getColumnIndex(imgSrc[0]));
          } finally {
            // The cursor is closed in finally even when reading the column throws.
            if (cursor != null) cursor.close();
          }
          // photoFile points at the gallery image's own path, not at a copy.
          photoFile = new File(imgStr);

          Glide.with(getActivity()).load(new File(imgStr)).into(portrait);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (requestCode == 7777) {
      if (resultCode == Activity.RESULT_OK) {// Camera
        // The camera wrote into cameraFile through EXTRA_OUTPUT, so no data is read from the result
        // Intent.
        photoFile = cameraFile;
        // Shows the freshly captured image from the local file.
        Glide.with(getActivity()).load(photoFile).into(portrait);
      }
    }
  }
}
