/*
 * Shows the fragment_setting_safe layout and nothing else. The layout is inflated with no parent,
 * so the container's layout params are not applied to its root.
 */
package com.aldelin.sgcp.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.sgcp.R;

public class SearchFragment extends Fragment {
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
			Bundle pSavedInstanceState) {
		rootView = pInflater.inflate(R.layout.fragment_setting_safe, null);
		return rootView;
	}
}
