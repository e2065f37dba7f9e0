/*
 * Reads the module entries under a given tag from a raw XML resource and shows them in a
 * ViewPager, twelve per page as a grid, with a row of dots marking the current page. Tapping a
 * cell maps the page and grid position back to a module and starts a statistics activity for it.
 * The module list and pageCount are filled once in the constructor. After that, the pager adapter,
 * its click handlers and the dot row only read them.
 */
package com.aldelin.sgcp.widget.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.BasicDataMoudleStatisticsActivity;
import com.aldelin.sgcp.android.adapter.MoudleGridAdapter;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MoudleGridDialog extends BaseDialog {
    private ViewPager viewPager;
    private LinearLayout navigatorLayout;
    private String title = "";
    private int pageCount;
    private List<Moudle> moudles = new ArrayList<>();
    private Context context;

    /**
     * Order matters here: setContentView must come before the views are looked up. loadMoudles
     * must also run before setupDismissListener, because it sets pageCount, which the pager
     * adapter and the dot row read.
     */
    public MoudleGridDialog(Context context, String tagName, String title) {
        super(context);
        this.context = context;
        setContentView(R.layout.basicdata_dialog_layout);
        moudles = loadMoudles(R.raw.moudles_basic_data, tagName);
        this.title = title;
        setupDismissListener();
    }

    /**
     * Looks up the pager and the dot row, installs the adapter, and passes each selected page to
     * updateNavigator. The dots for page 0 are drawn directly, so the first dot is lit without
     * waiting for a page change.
     */
    private void setupDismissListener() {
        viewPager = (ViewPager) findViewById(R.id.basicdata_second_moudles);
        navigatorLayout = (LinearLayout) findViewById(R.id.basicdata_second_navigatororder);
        viewPager.setAdapter(new MoudlePagerAdapter());
        viewPager.setPadding(5, 110, 5, 0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                updateNavigator(page);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        viewPager.setCurrentItem(0);
        updateNavigator(0);
    }

    /**
     * Any failure while opening or parsing the resource is printed and leaves the list empty or
     * partly filled. pageCount is still set from whatever was collected.
     */
    public List<Moudle> loadMoudles(int xmlRawResId, String tagNodeName) {
        List<Moudle> angencys = new ArrayList<Moudle>();
        try {
            XmlParser parser = new XmlParser(context.getResources().openRawResource(xmlRawResId));
            NodeList agencyAll = parser.parse().getElementsByTagName(tagNodeName);
            parseMoudles(agencyAll, angencys);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Twelve modules fit on a page, rounded up: 25 modules give 24/12+1 = 3 pages, and 12 give
        // 1. Integer division makes an empty list give (-1)/12+1 = 1 page.
        pageCount = (angencys.size() - 1) / 12 + 1;
        return angencys;
    }

    /**
     * Starts the statistics activity with the tapped module attached under the extra key moudle.
     */
    private void openMoudle(Moudle agency) {
        Intent startIntent = new Intent(context,
                BasicDataMoudleStatisticsActivity.class);
        startIntent.putExtra("moudle", agency);
        context.startActivity(startIntent);
    }

    /**
     * Walks the DOM recursively. Any non-element node, and any element with children, is descended
     * into, so only childless elements become modules, added in document order.
     */
    private void parseMoudles(NodeList nodeList, List<Moudle> agencyList) {
        try {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE || node.hasChildNodes()) {
                    NodeList child = node.getChildNodes();
                    parseMoudles(child, agencyList);
                } else {
                    Element element = (Element) node;
                    String permission = element.getAttribute("permission");
                    // An element is kept only when its permission attribute is exactly access.
                    if (permission != null && !permission.equals("access")) {
                        continue;
                    }

                    Moudle agency = new Moudle();
                    String aName = element.getAttribute("name");
                    String alink = element.getAttribute("class");
                    String icon = element.getAttribute("icon");
                    String path = element.getAttribute("path");
                    String requestModuleName = element.getAttribute("request_moudlename");
                    String subsetnum = "";
                    if (element.hasAttribute("subsetnum")) {
                        subsetnum = element.getAttribute("subsetnum");
                    }
                    String subsetname = "";
                    if (element.hasAttribute("subsetname")) {
                        subsetname = element.getAttribute("subsetname");
                    }
                    Class clazz = null;
                    // A class attribute holding the literal text null, or an empty one, leaves the
                    // module without a target class.
                    if (!alink.equals("null")&& ToastUtil.isNotEmpty(alink)) {
                        clazz = Class.forName(alink);
                    }
                    agency.setIconRes(ToastUtil.getDrawableResId(icon));
                    agency.setName(aName);
                    agency.setPath(path);
                    agency.setSubsetname(subsetname);
                    agency.setSubsetnum(subsetnum);
                    agency.setmRequestMoudleName(requestModuleName);
                    if (clazz != null) {
                        agency.setClass(clazz);
                    }
                    agencyList.add(agency);
                }
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole dot row on every call: pageCount dots, with the one at selectIndex drawn
     * pressed.
     */
    public void updateNavigator(int selectIndex) {
        navigatorLayout.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            ImageView image = new ImageView(context);
            image.setPadding(6, 0, 6, 0);//设置四周的距离
            image.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            image.setImageResource(R.drawable.navigator_default);
            if (i == selectIndex) {
                image.setImageResource(R.drawable.navigator_press);
            }
            navigatorLayout.addView(image);
        }
    }

    private class MoudlePagerAdapter extends PagerAdapter {
        public int getCount() {
            return pageCount;
        }

        /**
         * Click handler bound to one page, so it can turn a position within that page's grid into
         * an index into the full list.
         */
        private class GridAdapterView implements AdapterView.OnItemClickListener {
            private int page;

            public GridAdapterView(int page) {
                this.page = page;
            }

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //由当前的列选项和页选项判别哪一个选项，逐页累加
                int currentNo = position + page * 3 * 4;
                // Each page holds 3 columns by 4 rows, so page 2, position 3 maps to 3 + 2*12 =
                // 27.
                openMoudle(moudles.get(currentNo));
            }
        }

        /**
         * Builds a fresh grid for each page and gives its adapter the full list plus the page
         * index. The grid itself is returned as the key; isViewFromObject checks that key by
         * identity, and destroyItem removes it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            GridView moudlePageView = new GridView(context);
            moudlePageView.setVerticalScrollBarEnabled(false);
            moudlePageView.setSelector(new ColorDrawable(Color.TRANSPARENT)); //设置表格透明
            moudlePageView.setAdapter(new MoudleGridAdapter(context, moudles, position));
            // The square root of 12 truncates to 3 columns, which matches the 3 by 4 layout used
            // when mapping clicks.
            int t = (int) Math.sqrt(12.0);
            moudlePageView.setNumColumns(t);
            moudlePageView.setOnItemClickListener(new GridAdapterView(position));
            container.addView(moudlePageView, 0);
            return moudlePageView;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View container) {
        }

        public void finishUpdate(View container) {
        }
    }
}
