/*
 * Hosts the service team screens in a single content_frame. The team list comes first, and the
 * add, edit and team-detail fragments replace it through the public show methods. onCreate adds
 * the list only when the container has no fragment, so a recreated activity keeps the restored
 * one. The show methods build each fragment, packing the selected team or team id into a Bundle
 * where needed, and hand it to FragmentUtil.replaceFragment.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.AddNewTeamServiceFragment;
import com.aldelin.sgcp.android.fragment.AlertNewTeamServiceFragment;
import com.aldelin.sgcp.android.fragment.ServiceTeamNewFragment;
import com.aldelin.sgcp.android.fragment.TeamServiceInfoFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.serviceteamnew.ServiceTeamList;
import com.aldelin.sgcp.util.FragmentUtil;

/**
 * 服务小组列表
 */
public class ServiceTeamNewActivity extends GridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a null window background, only the fragment views draw inside the window.
        getWindow().setBackgroundDrawable(null);
        Fragment listFragment = getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // After recreation the fragment manager has already restored a fragment here, and adding
        // the list again would stack a second one.
        if (listFragment == null) {
            listFragment = ServiceTeamNewFragment.newInstance();
            FragmentUtil.addFragment(getSupportFragmentManager(), listFragment, R.id.content_frame);
        }

    }

    public void showAddFragment() {
        AddNewTeamServiceFragment newTeamServiceFragment = AddNewTeamServiceFragment.newInstance();
        FragmentUtil.replaceFragment(getSupportFragmentManager(), newTeamServiceFragment, R.id.content_frame);
    }

    public void showAlertFragment(ServiceTeamList.RowsBean serviceTeamResult) {
        Bundle bf = new Bundle();
        // The selected row goes under the "RowsBean" key, and
        // AlertNewTeamServiceFragment.newInstance receives this bundle.
        bf.putSerializable("RowsBean", serviceTeamResult);
        AlertNewTeamServiceFragment newTeamServiceFragment = AlertNewTeamServiceFragment.newInstance(bf);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), newTeamServiceFragment, R.id.content_frame);
    }

    public void showTeamInfoFragment(String id) {
        Bundle bf = new Bundle();
        // The String id is stored with putSerializable but can still be read back under "id" with
        // getString.
        bf.putSerializable("id", id);
        TeamServiceInfoFragment newTeamServiceFragment = TeamServiceInfoFragment.newInstance(bf);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), newTeamServiceFragment, R.id.content_frame);
    }
}
