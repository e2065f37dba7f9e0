/*
 * Shows a menu list of modules read from a raw XML resource, and opening an entry starts the
 * Activity class that the entry names. When the view is created, the module list is cleared and
 * reloaded from XML before the adapter is attached. The inner adapter reads that same list
 * directly, so the list and the visible rows stay in step only because loading finishes before the
 * adapter is set. An options menu adds a return item that closes the host activity.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DisputeSelectShowFragment extends Fragment
{
    private View rootView;

    private ListView listView;
    private Menu menu;
    /**
     * Shared by the loader, the click listener and the adapter; a row's position is its index
     * here.
     */
    private List<Moudle> modules = new ArrayList<Moudle>();
    private DisputeModuleAdapter adapter;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // onCreateView can run again when the view is recreated, and without clearing, every
        // reload would append duplicate entries.
        modules.clear();
        loadModules();
        rootView = inflater.inflate(R.layout.fragment_dispute, null);
        listView = (ListView)rootView.findViewById(R.id.dispute_selected_list);
        adapter = new DisputeModuleAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position maps straight into modules because the adapter shows that list in
                // order with no filtering or headers.
                Intent intent = new Intent(getActivity(), modules.get(position).getmClass());
                intent.putExtra("name", modules.get(position).getName());
                startActivity(intent);
                getActivity()
                        .overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("矛盾纠纷统计");
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // Reads the module entries from the raw XML, keeping only the accessible ones.
    private void loadModules()
    {
        try
        {
            XmlParser xmlParser =
                    new XmlParser(getResources().openRawResource(R.raw.dispute_select_moudles));
            NodeList items = xmlParser.parse().getElementsByTagName("Module");
            for (int idx = 0; idx < items.getLength(); idx++)
            {
                Node node = items.item(idx);
                // Only element nodes can be cast to Element and carry attributes.
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element element = (Element)node;
                    String permission = element.getAttribute("permission");
                    // Entries that fail this check never reach the list, so they are neither shown
                    // nor clickable.
                    if (permission == null || permission.equals("access"))
                    {
                        Moudle moudle = new Moudle();
                        String name = element.getAttribute("name");
                        String className = element.getAttribute("class");
                        String icon = element.getAttribute("icon");
                        String path = element.getAttribute("path");
                        Class<?> clazz = null;
                        // The literal text "null" is treated like an empty value, and in either
                        // case no class is resolved.
                        if (!className.equals("null") && ToastUtil.isNotEmpty(className))
                        {
                            clazz = Class.forName(className);
                        }
                        moudle.setIconRes(ToastUtil.getResourceId(icon));
                        moudle.setName(name);
                        moudle.setPath(path);
                        // A module keeps whatever class Moudle sets by default when no class name
                        // resolved.
                        if (clazz != null)
                        {
                            moudle.setClass(clazz);
                        }
                        modules.add(moudle);
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads modules from the enclosing fragment rather than holding its own copy, so it must be
     * notified if that list changes after attachment.
     */
    private class DisputeModuleAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private Context context;

        public DisputeModuleAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return modules.size();
        }

        @Override
        public Object getItem(int position)
        {
            return modules.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the stable id, which matches the index used by the click
            // listener.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ModuleViewHolder holder = null;
            // Recycled rows already carry a ModuleViewHolder in their tag, so the lookups and
            // padding run once per new row.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.fragment_interaction_item, null);
                // The side padding is 5% of the first value from ToastUtil.getScreenSize(),
                // rounded to the nearest int; for 1080 this gives 54 + 0.5 = 54.5, truncated to
                // 54.
                int padding = (int)(ToastUtil.getScreenSize()[0] * 0.05f + 0.5f);
                convertView.setPadding(padding, 0, padding, 0);
                holder = new ModuleViewHolder();
                holder.pictureView =
                        (ImageView)convertView.findViewById(R.id.interaction_item_picture);
                holder.nameView = (TextView)convertView.findViewById(R.id.interaction_item_name);
                holder.newsView = (TextView)convertView.findViewById(R.id.interaction_item_news);
                // The news text view in the shared item layout is hidden because module rows show
                // only an icon and a name.
                holder.newsView.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ModuleViewHolder)convertView.getTag();
            }
            // Icon and name are set on every call, since a recycled view still holds the previous
            // row's values.
            holder.pictureView.setImageResource(modules.get(position).getIconRes());
            holder.nameView.setText(modules.get(position).getName());
            return convertView;
        }

        class ModuleViewHolder
        {
            ImageView pictureView;
            TextView nameView;
            TextView newsView;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_dispute_static, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.dispute_menu_return:
                // The return item closes the whole host activity, not just this fragment, and the
                // super call still runs afterwards.
                getActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
