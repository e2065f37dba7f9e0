/*
 * Three cascading NumberPickerViews for choosing a province, city and district. Location data is
 * parsed once from JSON into a static PickerData, then flattened into static parallel name lists
 * that every instance shares. setIndexes, setNames and refresh each load the data, build the
 * lists, optionally match names to indexes, and then push values into the pickers. Scrolling a
 * picker updates its index and re-centres the pickers below it. getResults maps the indexes back
 * to the raw names in PickerData and can append administrative suffixes.
 */
package com.aldelin.lib.widget.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.aldelin.lib.util.FileUtils;
import com.aldelin.lib.widget.R;

import java.util.ArrayList;
import java.util.List;

public class AreaPickerView extends LinearLayout implements NumberPickerView.OnValueChangedListener, NumberPickerView.OnValueChangeListenerInScrolling {

	/**
	 * Defaults; readAttributes may override them from XML before initView applies them.
	 */
	private int selectedColor = 0xffee5544, normalColor = 0xff555555;
	/**
	 * Static, so it is loaded once and shared by every instance; loadLocations only parses when it
	 * is null.
	 */
	public static PickerData locations;
	private static String locationsFileName = "locations.json";
	/**
	 * While false, loadLocations reads only the asset.
	 */
	private static boolean loadFromFile = false;
	
	/**
	 * When true, getResults passes names through toFullProvinceName and toFullCityName.
	 */
	private static boolean appendSuffix = true;
	private static boolean provinceDirectCity = true; // 省直辖时，以区县名称作为城市名称
	/**
	 * Parallel lists: cities.get(p) holds the cities of provinces.get(p), and
	 * districts.get(p).get(c) holds the districts of that city.
	 */
	private static List<String> provinces;
	private static List<List<String>> cities;
	private static List<List<List<String>>> districts;
	
	/* 相关属性 */
	private int normalTextSize = 0, selectedTextSize = 0, hintTextSize = 0;
	private int showCount;
	private boolean showDivider;
	
	/* 选中索引 */
	private int provinceIndex = -1;
	private int cityIndex = -1;
	private int districtIndex = -1;
	
	private NumberPickerView provincePicker, cityPicker, districtPicker;
	
	private String selectedProvince, selectedCity, selectedDistrict;
	
	/**
	 * This constructor skips readAttributes, so only the field defaults apply.
	 */
	public AreaPickerView(Context context) {
		super(context);
		initView(context);
	}

	public AreaPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		initView(context);
	}

	public AreaPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		View view = inflate(context, R.layout.layout_picker_area, null);
		addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		provincePicker = (NumberPickerView) view.findViewById(R.id.picker_province);
		cityPicker = (NumberPickerView) view.findViewById(R.id.picker_city);
		districtPicker = (NumberPickerView) view.findViewById(R.id.picker_district);
		provincePicker.setOnValueChangedListener(this);
		cityPicker.setOnValueChangedListener(this);
		districtPicker.setOnValueChangedListener(this);
		cityPicker.setOnValueChangeListenerInScrolling(this);
		// update text size
		provincePicker.setNormalTextSize(normalTextSize);
		cityPicker.setNormalTextSize(normalTextSize);
		districtPicker.setNormalTextSize(normalTextSize);
		provincePicker.setSelectTextSize(selectedTextSize);
		cityPicker.setSelectTextSize(selectedTextSize);
		districtPicker.setSelectTextSize(selectedTextSize);
		provincePicker.setHintTextSize(hintTextSize);
		cityPicker.setHintTextSize(hintTextSize);
		districtPicker.setHintTextSize(hintTextSize);
		// update show count and divider
		provincePicker.setShowCount(showCount);
		cityPicker.setShowCount(showCount);
		districtPicker.setShowCount(showCount);
		provincePicker.setShowDivider(showDivider);
		cityPicker.setShowDivider(showDivider);
		districtPicker.setShowDivider(showDivider);
		// update settings
		provincePicker.setWrapSelectorWheel(false);
		cityPicker.setWrapSelectorWheel(false);
		districtPicker.setWrapSelectorWheel(false);
		// update color
		setColors(selectedColor, normalColor);
	}
	
	private void readAttributes(Context context, AttributeSet attributeSet) {
		if(attributeSet == null) {
			// do nothing
			return;
		}
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AreaPickerView);
		// getIndexCount covers only the attributes actually present in the XML.
		for (int i = 0, n = typedArray.getIndexCount(); i < n; i++) {
			final int attr = typedArray.getIndex(i);
			if (attr == R.styleable.AreaPickerView_area_NormalTextColor) {
				normalColor = typedArray.getColor(attr, 0xff555555);
			}
			else if (attr == R.styleable.AreaPickerView_area_SelectedColor) {
				selectedColor = typedArray.getColor(attr, 0xffee5544);
			}
			else if (attr == R.styleable.AreaPickerView_area_NormalTextSize) {
				normalTextSize = typedArray.getDimensionPixelSize(attr, 0);
			}
			else if (attr == R.styleable.AreaPickerView_area_SelectedTextSize) {
				selectedTextSize = typedArray.getDimensionPixelSize(attr, 0);
			}
			else if (attr == R.styleable.AreaPickerView_area_HintTextSize) {
				hintTextSize = typedArray.getDimensionPixelSize(attr, 0);
			}
			else if (attr == R.styleable.AreaPickerView_area_ShowCount) {
				showCount = typedArray.getInt(attr, 3);
			}
			else if (attr == R.styleable.AreaPickerView_area_ShowDivider) {
				showDivider = typedArray.getBoolean(attr, true);
			}
		}
		typedArray.recycle();
	}
	
	/**
	 * Unlike setNames, this skips name matching and keeps the current indexes.
	 */
	public void refresh() {
		// 刷新数据
		updatePickers(false);
	}
	
	/**
	 * 根据列表索引，先行设置选中项的目录
	 * @param indexes 三个索引 或 两个索引
	 */
	public void setIndexes(int[] indexes) {
		// A one-element array, or one with four or more elements, sets only the province; the city
		// and district indexes keep their earlier values.
		if (indexes != null && indexes.length > 0) {
			provinceIndex = indexes[0];
			if (indexes.length == 2) {
				cityIndex = indexes[1];
			}
			if (indexes.length == 3) {
				cityIndex = indexes[1];
				districtIndex = indexes[2];
			}
		}
		updatePickers(false);
	}
	
	/**
	 * 根据名称，先行设置选中项的目录
	 * @param names 三个名称 或 两个名称
	 */
	public void setNames(String[] names) {
		// The same length rules apply as in setIndexes; matching runs only when at least one name
		// is given.
		boolean updateMatch = false;
		if (names != null && names.length > 0) {
			updateMatch = true;
			selectedProvince = names[0];
			if (names.length == 2) {
				selectedCity = names[1];
			}
			if  (names.length == 3) {
				selectedCity = names[1];
				selectedDistrict = names[2];
			}
		}
		updatePickers(updateMatch);
	}
	
	/**
	 * Order matters: matching needs the built lists, and updateVisibility needs the matched
	 * indexes.
	 */
	private void updatePickers(boolean updateMatch) {
		// 加载地区数据
		loadLocations(getContext());
		// 生成相应的数据列表
		buildLocationLists();
		// 根据名称匹配选中的索引
		if (updateMatch) {
			matchSelection();
		}
		// 最后要对控件进行显隐控制
		updateVisibility();
	}
	
	/**
	 * Any exception is printed and swallowed, leaving locations null, so the next call tries
	 * again.
	 */
	private static void loadLocations(Context context) {
		try {
			String json = "";
			if (locations == null) {
				if (loadFromFile) {
					// load locations.json from file first
					json = FileUtils.readFile(locationsFileName);
				}
				// An empty result from the file falls back to the asset.
				if (TextUtils.isEmpty(json)) {
					// load locations.json from assets
					json = FileUtils.readAsset(context, locationsFileName);
				}
				locations = new Gson().fromJson(json, PickerData.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void matchSelection() {
		// 根据名称匹配选中项的索引
		if (selectedProvince == null || provinces == null || provinces.size() <= 0) {
			return;
		}
		// The first list entry equal to, or contained in, the given name wins; for example "广东省"
		// contains "广东". With no match, provinceIndex keeps its previous value.
		for (int i = 0; i < provinces.size(); i++) {
			if (provinces.get(i).equals(selectedProvince)
					|| selectedProvince.contains(provinces.get(i))) {
				provinceIndex = i;
				break;
			}
		}
		if (provinceIndex < 0 || selectedCity == null 
				|| cities == null || cities.size() <= 0 
				|| provinceIndex >= cities.size()) {
			return;
		}
		List<String> city_list = cities.get(provinceIndex);
		for (int i = 0; i < city_list.size(); i++) {
			// 省直辖时，以区县名称作为城市名称
			if (provinceDirectCity && selectedDistrict != null && selectedCity.equals(String.valueOf(("省直辖")))) {
				selectedCity = selectedDistrict;
				selectedDistrict = null;
			}
			// Matching is loose: a hit comes from the list name as is, or with one suffix
			// character removed, or with the ".." truncation marker from getCityName removed. For
			// example, a list entry "ABCD.." becomes "ABCD", which matches a full name that starts
			// with it.
			if (city_list.get(i).equals(selectedCity)
					|| selectedCity.contains(city_list.get(i))
					|| selectedCity.contains(city_list.get(i).replace("县", ""))
					|| selectedCity.contains(city_list.get(i).replace("市", ""))
					|| selectedCity.contains(city_list.get(i).replace("区", ""))
					|| selectedCity.contains(city_list.get(i).replace("州", ""))
					|| selectedCity.contains(city_list.get(i).replace("..", ""))) {
				cityIndex = i;
				break;
			}
		}
		// Each guard stops matching at the deepest level that cannot be resolved, leaving the
		// lower indexes untouched.
		if (cityIndex < 0 || selectedDistrict == null
				|| districts == null || districts.size() <= 0
				|| provinceIndex >= districts.size()) {
			return;
		}
		List<List<String>> city_districts = districts.get(provinceIndex);
		if (city_districts == null || city_districts.size() <= 0
				|| cityIndex >= city_districts.size()) {
			return;
		}
		List<String> district_list = city_districts.get(cityIndex);
		if (district_list != null && district_list.size() > 0) {
			for (int i = 0; i < district_list.size(); i++) {
				if (district_list.get(i).equals(selectedDistrict)
						|| selectedDistrict.contains(district_list.get(i))) {
					districtIndex = i;
					break;
				}
			}
		}
	}
	
	private void buildLocationLists() {
		// The lists are built only while any of them is missing or empty; once all are filled they
		// are reused even if locations changes.
		boolean buildLists = provinces == null || provinces.size() == 0;
		buildLists = buildLists || cities == null || cities.size() == 0;
		buildLists = buildLists || districts == null || districts.size() == 0;
		// 省 市 区 已经添加，则不重复添加
		if (!buildLists) {
			return;
		}
		if (locations == null) {
			return;
		}
		List<PickerData.PickerSection> sections = locations.getSections();
		if (sections == null || sections.size() <= 0) {
			return;
		}
		provinces = new ArrayList<>();
		cities = new ArrayList<>();
		districts = new ArrayList<>();
		// update sections
		for (PickerData.PickerSection section : sections) {
			// Skipped null sections shift the list positions; getResults reads getSections() by
			// these same indexes, so the two line up when no section or category is null.
			if (section == null) {
				continue;
			}
			// 省名称
			provinces.add(getProvinceName(section));
			List<PickerData.PickerCategory> categories = section.getCategories();
			List<List<String>> city_districts = new ArrayList<>();
			List<String> city_list = new ArrayList<>();
			if (categories != null && categories.size() > 0) {
				// update categories
				for (PickerData.PickerCategory category : categories) {
					if (category == null) {
						continue;
					}
					// 城市名称
					city_list.add(getCityName(category));
					// 区域名称
					city_districts.add(getDistrictNames(category.getItems()));
				}
			} else {
				if (categories == null) {
					categories = new ArrayList<>();
				}
				PickerData.PickerCategory category = new PickerData.PickerCategory();
				category.setCode(0);
				category.setName("---");
				categories.add(category);
			}
			// One city list and one district list are added per section, even empty ones, so the
			// three lists keep the same length.
			cities.add(city_list);
			districts.add(city_districts);
		}
	}
	
	/**
	 * 省名称
	 */
	private String getProvinceName(PickerData.PickerSection section) {
		return section.getName();
	}
	
	/**
	 * 城市名称
	 */
	private String getCityName(PickerData.PickerCategory category) {
		// Names of five or more characters are cut to four plus "..", so a six-character name
		// becomes four characters followed by "..".
		String cityName = category.getName();
		if (cityName != null && cityName.length() >= 5) {
			cityName = cityName.substring(0, 4) + "..";
		}
		return cityName;
	}
	
	/**
	 * 区域名称
	 */
	private String getDistrictName(PickerData.PickerItem item) {
		// Names longer than six characters are cut to six with no marker.
		String districtName = item.getName();
		if (districtName != null && districtName.length() > 6) {
			districtName = districtName.substring(0, 6);
		}
		return districtName;
	}
	
	private List<String> getDistrictNames(List<PickerData.PickerItem> items) {
		List<String> districts = new ArrayList<>();
		// Null or empty input gives an empty list, and null items are skipped.
		if (items == null || items.size() <= 0 ) {
			return districts;
		}
		// update item
		for (PickerData.PickerItem item : items) {
			if (item == null) {
				continue;
			}
			// districts key
			districts.add(getDistrictName(item));
		}
		return districts;
	}
	
	/**
	 * setProvinceValues runs first and clamps provinceIndex into range, which the later
	 * get(provinceIndex) calls rely on. This method only ever hides pickers and never makes them
	 * visible again.
	 */
	private void updateVisibility() {
		setProvinceValues();
		if (provinces == null || provinces.size() <= 0) {
			// 若省为空，则城市和县区都为空
			setPickerVisibility(provincePicker, View.GONE);
			setPickerVisibility(cityPicker, View.GONE);
			setPickerVisibility(districtPicker, View.GONE);
		} else {
			if (cities == null || cities.size() <= 0) {
				// 若市为空，则县区为空
				setPickerVisibility(cityPicker, View.GONE);
				setPickerVisibility(districtPicker, View.GONE);
			} else {
				// 选择的省下市不为空
				setCityValues();
				if (districts == null || districts.size() <= 0) {
					// 若县区为空，则县区为空
					setPickerVisibility(districtPicker, View.GONE);
				} else {
					// 选择的省下县区不为空
					setDistrictValues();
				}
			}
		}
	}
	
	/* 设置选择项的索引 */
	public void setProvincePickerIndex(int index) {
		if (provinces == null || provinces.size() <= 0) {
			return;
		}
		if (index >= provinces.size() || index < 0){
			return;
		}
		provinceIndex = index;
		provincePicker.setPickedIndexRelativeToRaw(index);
	}
	
	public void setCityPickerIndex(int index) {
		if (cities == null || cities.size() <= 0){
			return;
		}
		// Validated against the current provinceIndex.
		if (provinceIndex < 0 || provinceIndex >= cities.size()
				|| index >= cities.get(provinceIndex).size() || index < 0){
			return;
		}
		cityIndex = index;
		cityPicker.setPickedIndexRelativeToRaw(index);
	}
	
	public void setDistrictPickerIndex(int index) {
		if (districts == null || districts.size() <= 0){
			return;
		}
		if (provinceIndex < 0 || provinceIndex >= districts.size()
				|| cityIndex < 0 || cityIndex >= districts.get(provinceIndex).size()
				|| index >= districts.get(provinceIndex).get(cityIndex).size() || index < 0){
			return;
		}
		districtIndex = index;
		districtPicker.setPickedIndexRelativeToRaw(index);
	}
	
	/* 获取选择项的索引 */
	public int getProvincePickerIndex() {
		return provinceIndex;
	}
	
	public int getCityPickerIndex() {
		return cityIndex;
	}
	
	public int getDistrictPickerIndex() {
		return districtIndex;
	}
	
	/* 刷新当前省数据 */
	private void setProvinceValues() {
		if (provinces == null || provinces.size() <= 0) {
			return;
		}
		String[] values = provinces.toArray(new String[provinces.size()]);
		// An unset or stale index falls back to the first province.
		if (provinceIndex < 0 || provinceIndex >= values.length) {
			provinceIndex = 0;
		}
		provincePicker.setDisplayedValuesAndPickedIndex(values, provinceIndex, false);
	}
	
	/* 刷新当前市数据 */
	private void setCityValues() {
		if (cities == null || cities.size() <= 0) {
			setCityPlaceholder();
			return;
		}
		// provinceIndex is in range here because setProvinceValues clamped it and cities has one
		// entry per province.
		List<String> values = cities.get(provinceIndex);
		if (values == null || values.size() <= 0) {
			setCityPlaceholder();
			return;
		}
		String [] citys = values.toArray(new String[values.size()]);
		if (cityIndex < 0 || cityIndex >= citys.length) {
			// An invalid index goes to the middle: five cities give 2, four give 2, one gives 0.
			cityIndex = (citys.length)/ 2; // 1 ~ n / 2 (center)
		}
		cityPicker.setDisplayedValuesAndPickedIndex(citys, cityIndex, false);
	}
	
	/* 刷新当前县区数据 */
	private void setDistrictValues() {
		if (districts == null || districts.size() <= 0) {
			setDistrictPlaceholder();
			return;
		}
		List<List<String>> values_list = districts.get(provinceIndex);
		if (values_list == null || values_list.size() <= 0) {
			setDistrictPlaceholder();
			return;
		}
		// With no city selected, the district picker shows only the placeholder.
		if (cityIndex < 0) {
			// 当前项未选择，使用预设值
			setDistrictPlaceholder();
			return;
		}
		List<String> values = values_list.get(cityIndex);
		if (values == null || values.size() <= 0) {
			setDistrictPlaceholder();
			return;
		}
		String [] list_data = values.toArray(new String[values.size()]);
		if (districtIndex < 0 || districtIndex >= list_data.length) {
			districtIndex = (list_data.length)/ 2; // 1 ~ n / 2 (center)
		}
		districtPicker.setDisplayedValuesAndPickedIndex(list_data, districtIndex, false);
	}
	
	/**
	 * Unlike setCityValues, this always re-centres. The scroll starts from 0 when positionOfZero
	 * is true, otherwise from the picker's max value.
	 */
	private void resetCityValues(boolean positionOfZero) {
		if (cities == null || cities.size() <= 0) {
			setCityPlaceholder();
			return;
		}
		List<String> values = cities.get(provinceIndex);
		if (values == null || values.size() <= 0) {
			setCityPlaceholder();
			return;
		}
		String [] list_data = values.toArray(new String[values.size()]);
		cityIndex = (list_data.length)/ 2; // 1 ~ n / 2 (center)
		cityPicker.refreshDisplayedValues(list_data);
		if (positionOfZero) {
			cityPicker.smoothScrollToValue(0, cityIndex, false);
		} else {
			cityPicker.smoothScrollToValue(cityPicker.getMaxValue(), cityIndex, false);
		}
	}
	
	/**
	 * The placeholder pairs "---" with index -1; onValueChange checks for "---" so the district
	 * index stays -1.
	 */
	private void setCityPlaceholder() {
		String[] values = new String[] {"---"};
		cityIndex = -1;
		cityPicker.refreshDisplayedValues(values);
	}
	
	/**
	 * Reads cityIndex, so it must run after resetCityValues when the province changes.
	 */
	private void resetDistrictValues(boolean positionOfZero) {
		if (districts == null || districts.size() <= 0) {
			setDistrictPlaceholder();
			return;
		}
		List<List<String>> values_list = districts.get(provinceIndex);
		if (values_list == null || values_list.size() <= 0) {
			setDistrictPlaceholder();
			return;
		}
		if (cityIndex < 0) {
			// 当前项未选择，使用预设值
			setDistrictPlaceholder();
			return;
		}
		List<String> values = values_list.get(cityIndex);
		if (values == null || values.size() <= 0) {
			setDistrictPlaceholder();
			return;
		}
		String [] list_data = values.toArray(new String[values.size()]);
		districtIndex = (list_data.length)/ 2; // 1 ~ n / 2 (center)
		districtPicker.refreshDisplayedValues(list_data);
		if (positionOfZero) {
			districtPicker.smoothScrollToValue(0, districtIndex, false);
		} else {
			districtPicker.smoothScrollToValue(districtPicker.getMaxValue(), districtIndex, false);
		}
	}
	
	private void setDistrictPlaceholder() {
		String[] values = new String[] {"---"};
		districtIndex = -1;
		districtPicker.refreshDisplayedValues(values);
	}
	
	/**
	 * The theme colour covers selected text, hint and divider, and the normal colour covers
	 * unselected text.
	 */
	public void setColors(int theme, int normal) {
		setThemeColor(theme);
		setNormalColor(normal);
	}
	
	public void setThemeColor(int theme) {
		provincePicker.setSelectedTextColor(theme);
		provincePicker.setHintTextColor(theme);
		provincePicker.setDividerColor(theme);
		cityPicker.setSelectedTextColor(theme);
		cityPicker.setHintTextColor(theme);
		cityPicker.setDividerColor(theme);
		districtPicker.setSelectedTextColor(theme);
		districtPicker.setHintTextColor(theme);
		districtPicker.setDividerColor(theme);
	}
	
	public void setNormalColor(int normal) {
		provincePicker.setNormalTextColor(normal);
		cityPicker.setNormalTextColor(normal);
		districtPicker.setNormalTextColor(normal);
	}
	
	/* update by scrolling picker */
	@Override
	public void onValueChange(NumberPickerView view, int oldValue, int newValue) {
		if (view == null) return;

		// update province values (scrolled)
		if (view == provincePicker && newValue != oldValue) {
			// Cities are reset before districts, so resetDistrictValues sees the new centred
			// cityIndex.
			provinceIndex = newValue;
			// update city values and district values
			boolean positionOfZero = newValue > oldValue;
			resetCityValues(positionOfZero);
			resetDistrictValues(positionOfZero);
		}
		// update city values and district values (scrolled)
		else if (view == cityPicker && newValue != oldValue) {
			cityIndex = newValue;
			// update district values
			boolean positionOfZero = newValue > oldValue;
			resetDistrictValues(positionOfZero);
		}
		else if (view == districtPicker) {
			// change value of districts
			boolean clearPlaceholder = view.getContentByCurrValue().equals("---");
			if (!clearPlaceholder) {
				districtIndex = newValue;
			} else {
				districtIndex = -1;
			}
		}
	}
	
	@Override 
	public void onValueChangeInScrolling(NumberPickerView picker, int oldVal, int newVal) {
	}
	
	/**
	 * Entries may be -1 where nothing is selected.
	 */
	public int[] getIndexs() {
		return new int[] { provinceIndex, cityIndex, districtIndex };
	}
	
	/**
	 * Returns the raw names from PickerData, not the truncated picker labels. It returns null when
	 * the province or city cannot be resolved, and a two-element array when there is no district.
	 */
	public String [] getResults() {
		if (locations == null) {
			return null;
		}
		String province = null, city = null, district = null;
		if (provinceIndex >= 0 && provinceIndex < locations.getSections().size()) {
			province = locations.getSections().get(provinceIndex).getName();
			List<PickerData.PickerCategory> categories = locations.getSections().get(provinceIndex).getCategories();
			if (cityIndex >= 0 && categories != null && cityIndex < categories.size()) {
				city = categories.get(cityIndex).getName();
				List<PickerData.PickerItem> items = categories.get(cityIndex).getItems();
				if (items != null && items.size() > 0 && districtIndex >= 0 && districtIndex < items.size()) {
					district = items.get(districtIndex).getName();
				}
			}
		}
		if (province == null || city == null) {
			return null;
		}
		// Example: province "北京" becomes "北京市", and city "苏州" under "江苏省" becomes "苏州市".
		if (appendSuffix) {
			province = toFullProvinceName(province);
			city = toFullCityName(province, city);
		}
		if (district != null) {
			return new String[] { province, city, district };
		}
		else {
			return new String[] { province, city };
		}
	}
	
	/**
	 * Parts are joined with no separator, such as province + city + district.
	 */
	public String getFullNameResult() {
		if (locations == null) {
			return null;
		}
		String [] results = getResults();
		if (results == null) {
			return null;
		}
		String province = null, city = null, district = null;
		if (results.length == 2) {
			province = results[0];
			city = results[1];
		}
		if (results.length == 3) {
			province = results[0];
			city = results[1];
			district = results[2];
		}
		if (province == null || city == null) {
			return null;
		}
		if (district != null) {
			return province + city + district;
		}
		else {
			return province + city;
		}
	}

	/**
	 * Only exact names match a case; every other string goes to the default and gets "省".
	 */
	public String toFullProvinceName(String province) {
		if (province == null) {
			return province;
		}
		// Only these four names get 市, only 香港 and 澳门 get 特别行政区 and the five autonomous
		// regions their full names; every other name gets 省.
		switch (province) {
			case ("北京"):
			case ("上海"):
			case ("天津"):
			case ("重庆"):
				province = province + "市";
				break;
			case ("香港"):
			case ("澳门"):
				province = province + "特别行政区";
				break;
			case ("内蒙古"):
			case ("西藏"):
				province = province + "自治区";
				break;
			case ("广西"):
				province = province + "壮族自治区";
				break;
			case ("宁夏"):
				province = province + "回族自治区";
				break;
			case ("新疆"):
				province = province + "维吾尔自治区";
				break;
			default:
				province = province + "省";
		}
		return province;
	}
	
	/**
	 * province must be non-null because endsWith is called on it. Under 省, 市 or 自治区, a city not
	 * already ending in 市, 县 or 区 gets 市. Under 特别行政区 it is returned unchanged, and under any
	 * other ending it becomes null.
	 */
	public String toFullCityName(String province, String city) {
		if (city == null) {
			return null;
		}
		if (province.endsWith("省") || province.endsWith("市") || province.endsWith("自治区")) {
			// 除省市外，都是县区
			if (!(city.endsWith("市") || city.endsWith("县") || city.endsWith("区"))) {
				city = city + "市";
			}
		}
		else if (province.endsWith("特别行政区")) {
			// 特别行政区，直接返回
		}
		else {
			city = null;
		}
		return city;
	}
	
	public View getNumberPickerProvince() {
		return provincePicker;
	}
	
	public View getNumberPickerCity() {
		return cityPicker;
	}
	
	public View getNumberPickerDistrict() {
		return districtPicker;
	}
	
	/**
	 * Nothing happens when the visibility is unchanged or is not one of the three View constants.
	 */
	public void setPickerVisibility(NumberPickerView picker, int visibility) {
		if (picker.getVisibility() == visibility) {
			return;
		}
		switch (visibility) {
			case View.VISIBLE:
			case View.INVISIBLE:
			case View.GONE:
				picker.setVisibility(visibility);
				break;
			default:
				break;
		}
	}
	
	/**
	 * True while any of the three pickers is still scrolling.
	 */
	public boolean isScrolling() {
		return provincePicker.isScrolling() || cityPicker.isScrolling() || districtPicker.isScrolling();
	}
	
}
