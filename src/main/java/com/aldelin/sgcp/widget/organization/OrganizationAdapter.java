/*
 * Feeds a list of organizations grouped by initial and implements SectionIndexer over those
 * groups. setOrganizations copies the filtered input and counts runs of equal initials,
 * buildSections records each run's initial and length, and SectionIndex turns lengths into start
 * positions. getView uses those positions to show an initial header only on the first row of each
 * run, and passes name taps to ItemClickListener by position. Grouping follows runs of adjacent
 * rows, so input must already be ordered by initial to get one section per letter.
 */
package com.aldelin.sgcp.widget.organization;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.util.CommonVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 组织机构适配器
 * ISLOADFUNCTION为false时只保留组织类型内部编号为0的组织机构，为true时保留全部
 */
public class OrganizationAdapter extends BaseAdapter implements SectionIndexer {

    private Context context;
    /**
     * The adapter's own list, cleared and refilled by setOrganizations; the caller's list is not
     * kept.
     */
    private List<Organization> organizations;
    private String[] sections;
    private int[] sectionSizes;
    private SectionIndex sectionIndex;
    private int sectionCount;

    private ItemClickListener itemClickListener;

    public static interface ItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public OrganizationAdapter(List<Organization> organizations, Context context) {
        super();
        this.organizations = new ArrayList<Organization>();
        this.context = context;
        setOrganizations(organizations);
    }

    public void setOrganizations(List<Organization> organizations) {
        this.organizations.clear();
        for (Organization organization : organizations) {
            if (CommonVariable.ISLOADFUNCTION == false) {
                if (organization.getOrgType().getInternalId() == 0) {
                    this.organizations.add(organization);
                }
            } else {
                this.organizations.add(organization);
            }
        }
        String lastInitial = null;
        sectionCount = 0;

        // A new section starts whenever the initial differs from the previous row's, e.g.
        // A,A,B,C,C,C gives 3 and A,B,A also gives 3.
        for (int j = 0; j < this.organizations.size(); j++) {
            Organization organization = this.organizations.get(j);
            if (!isSameInitial(lastInitial, organization.getInitial())) {
                sectionCount++;
                lastInitial = organization.getInitial();
            }

        }

        // sections and sectionSizes must be rebuilt before SectionIndex is made from them.
        buildSections();
        sectionIndex = new SectionIndex(this.sections, this.sectionSizes);
    }

    private void buildSections() {
        sections = new String[sectionCount];
        sectionSizes = new int[sectionCount];
        int j = 0, sectionLength = 0;
        String lastInitial = null;
        int count = organizations.size();

        // Trace for A,A,B,C,C,C: sizes[0]=1 is a placeholder, B sets sizes[0]=2, the first C sets
        // sizes[1]=1, and the last row sets sizes[2]=3, giving sections [A,B,C] and sizes [2,1,3].
        for (int i = 0; i < count; i++) {
            sectionLength++;

            String initial = organizations.get(i).getInitial();
            if (!isSameInitial(lastInitial, initial)) {
                sections[j] = initial;
                if (j == 0) {
                    sectionSizes[0] = 1;
                } else if (j != 0) {
                    sectionSizes[j - 1] = sectionLength - 1;
                }
                // The row that opens a new run counts as its first member, so the length restarts
                // at 1.
                if (i > 0)
                    sectionLength = 1;
                j++;
                lastInitial = initial;
            }

            // The last run never meets a following initial, so its size is written at the final
            // row.
            if (i == count - 1) {
                sectionSizes[j - 1] = sectionLength;
            }

        }

    }

    /**
     * Null-aware equality: two nulls count as the same initial.
     */
    private boolean isSameInitial(String leftStr, String RightStr) {
        if (leftStr == null) {
            return RightStr == null;
        }
        return leftStr.equals(RightStr);
    }

    @Override
    public int getCount() {
        return organizations.size();
    }

    @Override
    public Object getItem(int position) {
        return organizations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_base_left_item, null);
        }

        Organization organization = organizations.get(position);
        if (organization != null) {
            TextView initialTextView = (TextView) convertView.findViewById(R.id.left_list_initial);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.left_list_name);
            if (nameTextView != null) {
                nameTextView.setText(organization.getOrgName());
            }
            if (initialTextView != null) {
                initialTextView.setText(organization.getInitial());
            }
            // Shows the header only on a section's first row; e.g. with starts [0,2,3], position 2
            // maps to section 1 starting at 2 and shows it, while position 1 maps to section 0
            // starting at 0 and hides it.
            if (getPositionForSection(getSectionForPosition(position)) == position) {
                convertView.findViewById(R.id.initial_parent).setVisibility(View.VISIBLE);
                initialTextView.setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.initial_parent).setVisibility(View.GONE);
                initialTextView.setVisibility(View.GONE);
            }
            nameTextView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_enter));
            // The position is stored as the tag and parsed back from its string form in the click
            // handler.
            nameTextView.setTag(position);
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(Integer.valueOf(view.getTag() + ""));
                }
            });

        }
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return sectionIndex == null ? new String[]{""} : sectionIndex.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return this.sectionIndex == null ? -1 : this.sectionIndex.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndex == null ? -1 : sectionIndex.getSectionForPosition(position);
    }

    /**
     * 根据首字母返回位置下标
     *
     * @param initial
     * @return position
     */

    public int getPositionForInitial(String initial) {
        // binarySearch only matches reliably while sections is in ascending order; a negative
        // result becomes -1.
        int position = Arrays.binarySearch(sections, initial);
        if (position > -1) {
            return getPositionForSection(position);
        }
        return -1;
    }

    /**
     * Rows are disabled, so selection comes only through the name TextView's click listener.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Observers are not recorded, so notifyDataSetChanged on this adapter reaches no view.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * 根据子项position 返回选中的组织机构
     *
     * @param position
     * @return Organization
     */
    public Organization getOrganization(int position) {
        return organizations.get(position);

    }

    public class SectionIndex implements SectionIndexer {
        /**
         * 首字母分组
         */
        private String[] sections;
        /**
         * 每个分组在列表中的起始位置
         */
        private int[] positions;
        private int total;

        public SectionIndex(String[] sections, int[] sectionSize) {
            if (sections == null || sectionSize == null) {
                this.sections = new String[]{""};
                this.positions = new int[]{0};
            }
            // The adapter's sections array is kept by reference and trimmed in place, so the
            // adapter sees the trimmed initials too.
            this.sections = sections;
            this.positions = new int[sectionSize.length];
            int count = 0;
            for (int i = 0; i < sectionSize.length; i++) {
                if (sections[i] == null)
                    this.sections[i] = "";
                else
                    this.sections[i] = sections[i].trim();
                // Start positions are running sums: sizes [2,1,3] give positions [0,2,3] and total
                // 6.
                this.positions[i] = count;
                count += sectionSize[i];
            }
            this.total = count;
        }

        @Override
        public Object[] getSections() {
            return this.sections;
        }

        @Override
        public int getPositionForSection(int section) {
            if (section < 0 || section >= sections.length) {
                return -1;
            }
            return positions[section];
        }

        @Override
        public int getSectionForPosition(int position) {
            if (position < 0 || position >= total) {
                return -1;
            }
            int index = Arrays.binarySearch(positions, position);
            // A miss yields -(insertion point)-1, and -index-2 turns that into the section before
            // the insertion point; e.g. position 4 in [0,2,3] gives -4, hence section 2.
            return index >= 0 ? index : -index - 2;
        }
    }

}
