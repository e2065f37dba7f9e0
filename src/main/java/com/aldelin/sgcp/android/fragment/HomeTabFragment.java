/*
 * Fills the tab titles, fragment class names, icons, selected icons and tabUrls strings that
 * NewHomeTabFragment uses. It picks one of two sets of resource arrays according to
 * AppHelper.isFunctionalDepartment.
 */
package com.aldelin.sgcp.android.fragment;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.AppHelper;

public class HomeTabFragment extends NewHomeTabFragment {

	@Override
	protected void initContent() {
		// Both branches assign all five fields from one matching set: the no_collection arrays in
		// one case, the plain arrays in the other.
		if (AppHelper.isFunctionalDepartment()) {
			tabTitles = getResources().getStringArray(R.array.new_guidance_tab_txt_module_no_collection);
			tabFragmentNames = getResources().getStringArray(R.array.new_guidance_tab_class_module_no_collection);
			tabIcons = getResources().obtainTypedArray(R.array.new_guidance_tab_img_module_no_collection);
			tabUrls = getResources().getStringArray(R.array.new_guidance_tab_title_no_collection);
			tabSelectedIcons = getResources().obtainTypedArray(R.array.new_guidance_tab_img_module_selected_no_collection);
		} else {
			tabTitles = getResources().getStringArray(R.array.new_guidance_tab_txt_module);
			tabFragmentNames = getResources().getStringArray(R.array.new_guidance_tab_class_module);
			tabIcons = getResources().obtainTypedArray(R.array.new_guidance_tab_img_module);
			tabUrls = getResources().getStringArray(R.array.new_guidance_tab_title);
			tabSelectedIcons = getResources().obtainTypedArray(R.array.new_guidance_tab_img_module_selected);
		}
	}
}
