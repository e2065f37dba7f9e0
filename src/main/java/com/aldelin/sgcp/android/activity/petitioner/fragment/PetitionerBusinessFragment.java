/*
 * Shows three check boxes for a petitioner's flags and turns their state back into request
 * parameters. newInstance stores the bundle, and onCreateView then calls initViews, which reads
 * the Action under "action" and the Petitioner under "data". It then binds the boxes and seeds
 * them from the record in View and Edit modes. The caller later calls isValid and buildParams, and
 * these need the view to exist already.
 */
package com.aldelin.sgcp.android.activity.petitioner.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.petitioner.bean.Petitioner;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.widget.SettingCheckView;

import java.util.HashMap;

public class PetitionerBusinessFragment extends Fragment {

	private SettingCheckView helpCheckView;
	private SettingCheckView petitionCheckView;
	private SettingCheckView localCheckView;

	private Action action;
	private Petitioner petitioner;

	/**
	 * One map is reused across calls. buildParams overwrites the same three keys each time and
	 * returns this same instance, so anything a caller adds to it stays in it.
	 */
	private final HashMap<String, String> params = new HashMap<String, String>();

	public static PetitionerBusinessFragment newInstance(Bundle bundle) {
		PetitionerBusinessFragment fragment = new PetitionerBusinessFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_petitioner_business,
				container, false);
		initViews(view);

		return view;
	}

	private void initViews(View view) {
		if (getArguments() != null) {
			action = (Action) getArguments().getSerializable("action");
			petitioner = (Petitioner) getArguments().getSerializable("data");
		}

		localCheckView = (SettingCheckView) view.findViewById(R.id.is_local);
		helpCheckView = (SettingCheckView) view.findViewById(R.id.is_help);
		petitionCheckView = (SettingCheckView) view
				.findViewById(R.id.is_petition);

		// In View mode the boxes are disabled and only show the stored values. In Edit mode they
		// stay editable. Any other action, such as Add or a missing argument, leaves the boxes at
		// their layout defaults. Both seeded branches dereference petitioner, so "data" must be
		// present for View and Edit.
		if (action == Action.View) {
			localCheckView.setEnabled(false);
			helpCheckView.setEnabled(false);
			petitionCheckView.setEnabled(false);
			// For example, isInLocal null gives false, 1 gives true and 2 gives false. The null
			// check must come first to avoid unboxing null.
			localCheckView.setChecked(petitioner.getIsInLocal() != null
					&& petitioner.getIsInLocal().intValue() == 1 ? true : false);
			helpCheckView.setChecked(petitioner.getIsAssist() != null
					&& petitioner.getIsAssist().intValue() == 1 ? true : false);
			petitionCheckView.setChecked(petitioner.getIsAgainPetition() != null
					&& petitioner.getIsAgainPetition().intValue() == 1 ? true : false);
		} else if (action == Action.Edit) {
			localCheckView.setChecked(petitioner.getIsInLocal() != null
					&& petitioner.getIsInLocal().intValue() == 1 ? true : false);
			helpCheckView.setChecked(petitioner.getIsAssist() != null
					&& petitioner.getIsAssist().intValue() == 1 ? true : false);
			petitionCheckView.setChecked(petitioner.getIsAgainPetition() != null
					&& petitioner.getIsAgainPetition().intValue() == 1 ? true : false);
		}
	}

	/**
	 * Reads the live check boxes, so it throws if called before onCreateView has bound them. Each
	 * flag becomes "1" when checked and "0" otherwise.
	 */
	public HashMap<String, String> buildParams() {
		if (localCheckView.isChecked()) {
			params.put("population.isInLocal", "1");
		} else {
			params.put("population.isInLocal", "0");
		}

		if (helpCheckView.isChecked()) {
			params.put("population.isAssist", "1");
		} else {
			params.put("population.isAssist", "0");
		}

		if (petitionCheckView.isChecked()) {
			params.put("population.isAgainPetition", "1");
		} else {
			params.put("population.isAgainPetition", "0");
		}

		return params;
	}

	/**
	 * Returns true in every case, so a caller that gates on it is never stopped here.
	 */
	public boolean isValid() {
		boolean result = true;

		return result;
	}

}
