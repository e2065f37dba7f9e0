/*
 * Feeds a paged list of the current user's clue records. GridPageAdapter drives the loading, while
 * this class supplies the URL and the query params for each page: paging sorted by create_date,
 * optional extra filters, then userId. The response JSON is parsed into a GridPage of MyIssueBean.
 * Each row binds its GriderClueInformations. Edit and delete are shown only when the state is null
 * or 0, and a comment action is shown for pending items. Clicks go to the inherited itemListener,
 * or to ActionListener for comments.
 */
package com.aldelin.sgcp.android.activity.issue.adapter;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.base.GridPageAdapter;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.issue.GriderClueInformations;
import com.aldelin.sgcp.bean.issue.MyIssueBean;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public class MyIssueAdapter extends GridPageAdapter<MyIssueBean> {

    /**
     * Filters merged into every page query, replaced as a whole by setExtraParams.
     */
    private HashMap<String, String> extraParams;

    private ActionListener listener;

    public MyIssueAdapter(PullToRefreshListView pullToRefreshListView) {
        super(pullToRefreshListView, R.layout.item_my_event_list, true);
    }

    @Override
    protected GridPage<MyIssueBean> parseResponse(String response) {
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds MyIssueBean
        // items instead of generic maps.
        Gson g = new GsonBuilder().create();

        return g.fromJson(response, new TypeToken<GridPage<MyIssueBean>>() {
        }.getType());
    }

    @Override
    protected String getRequestUrl() {
        return context.getString(R.string.action_myEvent_list);
    }

    @Override
    protected void fillQueryParams(Map<String, String> params, int page) {
        // Keys are added in this order: paging first, then the extra filters, then userId. Extras
        // can therefore override paging keys, but userId always ends up as the current user.
        params.putAll(AppHelper.buildPageQuery(page, "create_date"));

        if (extraParams != null && extraParams.size() > 0)
            params.putAll(extraParams);

        params.put("userId", AppHelper.getCurrentUserId());

    }

    @Override
    protected void bindItem(ViewHolder holder, final MyIssueBean item) {
        final GriderClueInformations info = item.getGriderClueInformations();
        if (info != null) {
            holder.setText(R.id.tv_party_Name, info.getPartiesName());
            holder.setText(R.id.tv_content, info.getContentText());
            holder.setText(R.id.tv_occur_date, info.getOccurDate());
            holder.setText(R.id.tv_status, statusText(info.getState()));
        }

        // only clues that are not yet accepted can be edited or deleted
        if (info != null && (info.getState() == null || info.getState().longValue() == 0L)) {
            holder.setVisibility(R.id.tv_edit,View.VISIBLE);
            holder.findView(R.id.tv_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onEditClick(info);
                    }
                }
            });
            holder.setVisibility(R.id.tv_delete,View.VISIBLE);
            holder.findView(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null){
                        itemListener.onDeleteClick(info);
                    }
                }
            });
        }else {
            // Hidden explicitly so a reused row does not keep edit or delete from an earlier
            // editable item.
            holder.setVisibility(R.id.tv_edit,View.GONE);
            holder.setVisibility(R.id.tv_delete,View.GONE);
        }

        // The clicked row passes info, which can be null when the item has no
        // GriderClueInformations.
        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(info);
                }
            }

        });
        final TextView commentView = (TextView) holder.findView(R.id.tv_comment);
        // The comment view is shown only for pending items. Its click is wired only if setListener
        // ran before this row was bound.
        if (item.isBooPending()) {
            commentView.setVisibility(View.VISIBLE);
            if (listener != null) {
                commentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onCommentClick(info);
                    }
                });
            }
        } else {
            commentView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a state to a label: null and 0 give "未受理", and 1 to 4 give their own labels, so 2 gives
     * "已结案". Any other value gives an empty string.
     */
    private String statusText(Long status) {
        if (status == null)
            return "未受理";

        if (0L == status) {
            return "未受理";
        } else if (1L == status) {
            return "已受理";
        } else if (2L == status) {
            return "已结案";
        } else if (3L == status) {
            return "已办理";
        } else if (4L == status) {
            return "已回复";
        }

        return "";
    }

    /**
     * Only stores the reference, which is used when the next page query is built. It does not
     * start a reload by itself.
     */
    public void setExtraParams(HashMap<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Carries only the comment action. Item, edit and delete clicks go through the inherited
     * itemListener instead.
     */
    public interface ActionListener {
        void onCommentClick(GriderClueInformations info);
    }


}
