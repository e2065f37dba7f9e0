/*
 * Shows and edits the placement text and two yes/no flags of a Veteran passed in through fragment
 * arguments, then returns them as form parameters. The arguments carry an Action under "action"
 * and the Veteran under "data", and onCreateView fills the widgets from them. isValid and
 * collectParams read the widgets back, so both need the view to have been created first.
 * collectParams writes the current widget state into a map that the fragment keeps and reuses.
 */
package com.aldelin.sgcp.android.activity.veteran.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.veteran.bean.Veteran;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.SettingCheckView;

import java.util.HashMap;

/**
 * 退伍军人业务信息页面
 */
public class VeteranBusinessFragment extends Fragment {

    private Action action;
    private Veteran veteran;

    private InputView placementInput;
    private SettingCheckView localCheck;
    private SettingCheckView assistCheck;

    /**
     * This map is reused across calls. collectParams overwrites the same three keys each time and
     * returns this same instance, so a caller holding it sees later changes.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();

    public static VeteranBusinessFragment newInstance(Bundle bundle) {
        final VeteranBusinessFragment fragment = new VeteranBusinessFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_veteran_business, parent, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Arguments are read before any widget is touched. With no arguments, action stays null and
     * neither branch runs, so the form stays empty and enabled. In View or Edit mode, veteran must
     * be non-null or the getters below throw.
     */
    private void initViews(View rootView) {
        if (getArguments() != null) {
            action = (Action) getArguments().getSerializable("action");
            veteran = (Veteran) getArguments().getSerializable("data");
        }
        localCheck = (SettingCheckView) rootView.findViewById(R.id.is_local);
        assistCheck = (SettingCheckView) rootView.findViewById(R.id.is_help);
        placementInput = (InputView) rootView.findViewById(R.id.placement);
        // View mode fills the widgets and disables all three. Edit mode fills the same values but
        // leaves them editable. Any other action leaves the widgets blank.
        if (action == Action.View) {
            localCheck.setEnabled(false);
            assistCheck.setEnabled(false);
            placementInput.setEnabled(false);
            placementInput.setContent(veteran.getPlacement());
            // The null check comes first because comparing a null Integer with 1 would unbox it
            // and throw a NullPointerException.
            localCheck.setChecked(veteran.getIsInLocal() != null && veteran.getIsInLocal() == 1);
            assistCheck.setChecked(veteran.getIsAssist() != null && veteran.getIsAssist() == 1);
        } else if (action == Action.Edit) {
            placementInput.setContent(veteran.getPlacement());
            localCheck.setChecked(veteran.getIsInLocal() != null && veteran.getIsInLocal() == 1);
            assistCheck.setChecked(veteran.getIsAssist() != null && veteran.getIsAssist() == 1);
        }
    }

    /**
     * Only placement is required, since the two check views always yield a value.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(placementInput.getContent())) {
            ToastUtil.showToast("安置情况不能为空", false);
            return false;
        }
        return true;
    }

    public HashMap<String, String> collectParams() {
        params.put("population.placement", placementInput.getContent());

        // Flags go out as the strings "1" or "0", which matches the 1-means-checked reading used
        // when the form is filled.
        if (localCheck.isChecked()) {
            params.put("population.isInLocal", "1");
        } else {
            params.put("population.isInLocal", "0");
        }

        if (assistCheck.isChecked()) {
            params.put("population.isAssist", "1");
        } else {
            params.put("population.isAssist", "0");
        }
        return params;
    }
}
