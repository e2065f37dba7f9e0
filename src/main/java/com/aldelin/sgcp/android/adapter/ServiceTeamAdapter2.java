/*
 * Shows service teams in a RecyclerView and passes row taps, alert taps and delete taps to
 * optional listeners. The constructor loads the team-type dictionary once. Each bind then matches
 * a row's team-type id against that list to get a display name. Creation goes through
 * createItemViewHolder, and binding goes through bindViewHolder, which fills the text first and
 * then attaches click handlers for that position. Listeners can be set or replaced at any time,
 * because each click handler reads the current field when it fires and does nothing while that
 * field is null.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.serviceteamnew.ServiceTeamList;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.aldelin.sgcp.widget.SelectorDrawableTextView;

import java.util.List;

@SuppressWarnings({ "rawtypes", "unused" })
public class ServiceTeamAdapter2 extends BaseRecyclerAdapter {

    public interface OnAlertListener {
        void onAlert(ServiceTeamList.RowsBean item, int position);
    }

    public interface OnDeleteListener {
        void onDelete(String id, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(ServiceTeamList.RowsBean item);
    }

    // These fields are public and are read only at click time, so assigning one directly has the
    // same effect as calling its setter; a null field makes the matching tap do nothing.
    public OnAlertListener alertListener;
    public OnDeleteListener deleteListener;
    public OnItemClickListener itemClickListener;
    // Loaded once in the constructor and never refreshed, so dictionary changes made later show up
    // only in a newly created adapter.
    private List<PropertyDict> teamTypeDicts;
    private OrganizationDao dictRepository = null;

    public class ServiceTeamViewHolder extends ItemViewHolder {
        private SelectorDrawableTextView deleteButton;
        private SelectorDrawableTextView alertButton;
        private View itemRoot;
        private TextView teamTypeView;
        private TextView orgView;
        private TextView memberCountView;
        private TextView teamNameView;

        public ServiceTeamViewHolder(View item) {
            super(item);
            itemRoot = item;
            teamNameView = (TextView) item.findViewById(R.id.service_team__tv_team_name);
            teamTypeView = (TextView) item.findViewById(R.id.service_team__tv_team_type);
            orgView = (TextView) item.findViewById(R.id.service_team__tv_urisdiction);
            memberCountView = (TextView) item.findViewById(R.id.service_team__tv_team_person_num);
            alertButton = (SelectorDrawableTextView) item.findViewById(R.id.service_team__btn_alert);
            deleteButton = (SelectorDrawableTextView) item.findViewById(R.id.service_team__btn_delete);
        }

        /**
         * Each handler captures the position given at bind time and looks the item up again when
         * clicked, so it acts on whatever getItem returns for that index at click time. Delete
         * passes only the row's id and the position.
         */
        public void bindClickListeners(final int position) {
            itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick((ServiceTeamList.RowsBean) getItem(position));
                    }
                }
            });
            alertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertListener != null) {
                        alertListener.onAlert((ServiceTeamList.RowsBean) getItem(position), position);
                    }
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(((ServiceTeamList.RowsBean) getItem(position)).getId(), position);
                    }
                }
            });
        }

        public void bindData(ServiceTeamList.RowsBean data) {
            teamNameView.setText(data.getTeamName());
            // look up the team type in the dictionary; the last match wins
            PropertyDict propertyDict = null;
            for (int i = 0; i < teamTypeDicts.size(); i++) {
                PropertyDict dict = teamTypeDicts.get(i);
                if (TextUtils.equals(data.getTeamType().getId(), dict.getId())) {
                    propertyDict = dict;
                }
            }
            // A team type with no matching dictionary entry still shows the label, followed by an
            // empty value.
            teamTypeView.setText("团队类别："
                    + (propertyDict != null ? propertyDict.getDisplayName() : ""));
            orgView.setText(data.getOrg().getOrgName());
            memberCountView.setText("团队成员数：" + data.getTeamMembers());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every view type gets the same holder and layout, which is what lets onBindViewHolder
        // cast without checking.
        return createItemViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((ServiceTeamViewHolder) viewHolder, i);
    }

    public void setAlertListener(OnAlertListener alertListener) {
        this.alertListener = alertListener;
    }

    public void setDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ServiceTeamAdapter2(Context context, List data) {
        super(context, data);
        dictRepository = new OrganizationDao(GlobalApplication.getInstance());
        // Uses the same dictionary key that AddNewTeamServiceFragment puts on its team-type field.
        teamTypeDicts = dictRepository.getDictionaries("服务团队类型-插件");
    }

    public ServiceTeamViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater().inflate(R.layout.service_team_new_recycle_item, parent, false);
        return new ServiceTeamViewHolder(view);
    }

    // Text is bound before the listeners, and both use the same position; setting new click
    // listeners replaces the ones a recycled holder already had.
    public void bindViewHolder(ServiceTeamViewHolder holder, int position) {
        holder.bindData((ServiceTeamList.RowsBean) getItem(position));
        holder.bindClickListeners(position);
    }
}
