/*
 * Lets the user search for service objects (people, houses or places) and pick some of them from
 * the results. The constructor inflates the layout, pre-selects any members passed in and binds
 * the result list; show then binds the search form and opens it in a dialog. The search button
 * runs search, which checks the pickers and builds the parameters, and requestObjects sends them
 * and feeds the JSON reply to the adapter. Taps toggle rows in a selection map keyed by position,
 * and that map goes to the listener when the dialog is dismissed.
 */
package com.aldelin.sgcp.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.BaseInfoTables;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.ServiceObjectPopulationVo;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.binding.widget.OptionalFieldBinder.OptionSelectListener;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpNameValuePair;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.http.UrlUtil;
import com.aldelin.sgcp.widget.InputView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectSearchDialog {

    private List<Object> objects;
    private Context context;
    private InputView typeView,secondTypeView,orgView;
    private TextView firstColumnLabel, secondColumnLabel;
    private HashMap<String, String> searchParams = new HashMap<String, String>();
    /**
     * Selected rows keyed by their list position as a string. The map is handed to the listener
     * when the dialog closes.
     */
    private Map<String, Object> selectedObjects;
    OnSelectListener listener;
    public enum SearchType{
        select_object,select_person,select_tenement,select_personInCharges
    }
    private SearchType searchType = SearchType.select_object;
    /**
     * Request path, set by search. It stays empty until a select_object search passes its checks.
     */
    private String action="";
    private ResultAdapter resultAdapter;
    private View dialogView;
    // 0: person, 1: house, 2: place
    private  byte objectType = 0;
    /**
     * Pre-selects each passed member under its index as a string key, such as 0 and 1 for two
     * members, matching the position keys toggleSelection uses. A null list becomes an empty one.
     * Otherwise the adapter holds the caller's own list object, so clearing results before the
     * first search empties that list too.
     */
    public ObjectSearchDialog(Context context, List<Object> members){
        this.context = context;
        this.objects = members;
        selectedObjects = new HashMap<String, Object>();
        if(members != null){
            for(int i = 0; i < objects.size(); i++){
                selectedObjects.put(i + "", objects.get(i));
            }
        }
        if(objects == null){
            objects = new ArrayList<Object>();
        }
        dialogView = LayoutInflater.from(this.context).inflate(
                R.layout.dialog_layout_search_object, null);
        Button search = (Button) dialogView.findViewById(R.id.search);
        search.setOnClickListener(searchClickListener);

        secondTypeView = (InputView) dialogView.findViewById(R.id.service_record_object_search_secong_type);
        orgView=(InputView) dialogView.findViewById(R.id.service_record_object_search_org);
        typeView=(InputView) dialogView.findViewById(R.id.service_record_object_search_type);
        firstColumnLabel=(TextView) dialogView.findViewById(R.id.tv1);
        secondColumnLabel=(TextView) dialogView.findViewById(R.id.tv2);

        ListView cases = (ListView) dialogView.findViewById(R.id.service_objects);
        resultAdapter = new ResultAdapter(objects);
        cases.setAdapter(resultAdapter);
        cases.setOnItemClickListener(itemClickListener);
    }


    /**
     * Supplies picker options to the bound form. For select_object searches these are nine object
     * types, keyed by type code and labelled through BaseInfoTables, and an org picker whose only
     * option is the current org. Other search types get an empty map.
     */
    private FormBinder searchForm = new FormBinder(){
        @Override
        public HashMap<String, Object> createDataMap() {
            HashMap<String, Object> datas = new HashMap<String, Object>();
           if(searchType == SearchType.select_object){
               List<HttpNameValuePair> typeKeyValues = new ArrayList<HttpNameValuePair>();
               typeKeyValues.add(new HttpNameValuePair("IMPORTANTPERSONNEL", BaseInfoTables.getTypeDisplayNames("IMPORTANTPERSONNEL")));
               typeKeyValues.add(new HttpNameValuePair("CIVIL", BaseInfoTables.getTypeDisplayNames("CIVIL")));
               typeKeyValues.add(new HttpNameValuePair("BIRTH", BaseInfoTables.getTypeDisplayNames("BIRTH")));
               typeKeyValues.add(new HttpNameValuePair("UNEMPLOY", BaseInfoTables.getTypeDisplayNames("UNEMPLOY")));
               typeKeyValues.add(new HttpNameValuePair("idleYouth", BaseInfoTables.getTypeDisplayNames("idleYouth")));
               typeKeyValues.add(new HttpNameValuePair("actualCompany", BaseInfoTables.getTypeDisplayNames("actualCompany")));
               typeKeyValues.add(new HttpNameValuePair("doubleNew", BaseInfoTables.getTypeDisplayNames("doubleNew")));
               typeKeyValues.add(new HttpNameValuePair("IMPORTANTPLACE", BaseInfoTables.getTypeDisplayNames("IMPORTANTPLACE")));
               typeKeyValues.add(new HttpNameValuePair("ACTUALHOUSE", BaseInfoTables.getTypeDisplayNames("ACTUALHOUSE")));
               datas.put("service_record_object_search_type", typeKeyValues);
               List<HttpNameValuePair> orgOptions=new ArrayList<HttpNameValuePair>();
               orgOptions.add(new HttpNameValuePair(String.valueOf(CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()), CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName()));
               datas.put("service_record_object_search_org", orgOptions);
           }
            return datas;
        }
    };

    /**
     * Reacts to a newly chosen object type: it resets the sub-type picker and its search value,
     * relabels the two result columns, and sets objectType. objectType also decides which fields
     * getView shows.
     */
    private  OptionSelectListener optionListener=new OptionSelectListener(){
        @Override
        public void onOptionSelected(String key, int type, String optionKey, String displayContent) {
            if (key.equalsIgnoreCase("service_record_object_search_type")) {
                //清空详细类型中的content
                secondTypeView.setEnabled(true);
                secondTypeView.setText(context.getString(R.string.please_selecter));
                searchParams.remove("subType");
                searchForm.removeData("service_record_object_search_secong_type", null);
                if ("ACTUALHOUSE".equals(optionKey)) {
                    firstColumnLabel.setText("房屋地址");
                    secondColumnLabel.setText("详细类型");
                    objectType = 1;
                }else if("doubleNew".equals(optionKey)
                  ||"IMPORTANTPLACE".equals(optionKey)
                        ||"actualCompany".equals(optionKey)){
                    firstColumnLabel.setText("场所名称");
                    secondColumnLabel.setText("类型");
                    objectType = 2;
                }else{
                    firstColumnLabel.setText("姓名");
                    secondColumnLabel.setText("身份证号");
                    objectType = 0;
                }
                // Runs after the sub-type text was reset above, so old results are cleared when
                // that reset text is blank or the placeholder.
                if(secondTypeView.getEditText().getText().toString().trim().equals("") || secondTypeView.getEditText().getText().toString().trim().equals("请选择")){
                    resultAdapter.getItems().clear();
                    resultAdapter.notifyDataSetChanged();
                }
                // The sub-type options are the keys of the table map registered for the chosen
                // type, each labelled with its display name. They replace the form's previous
                // sub-type options.
                List<HttpNameValuePair> subTypeOptions = new ArrayList<HttpNameValuePair>();
                Map tables = BaseInfoTables.keyTablesMaps.get(optionKey);
                List keys = new ArrayList<String>(tables.keySet());
                for (int i = 0; i < keys.size(); i++) {
                    String  subTypeKey=(String) keys.get(i);
                    subTypeOptions.add(new HttpNameValuePair(subTypeKey, BaseInfoTables.getTypeDisplayNames(subTypeKey)));
                }
                searchForm.putData("service_record_object_search_secong_type", subTypeOptions);
            }
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
      public void onClick(View v) {
            if (v.getId() == R.id.search) {
            search();
        }
        }
    };

    /**
     * Binds the form to the inflated view and registers the type listener, then wraps the view in
     * a new dialog. Tenement searches stretch the dialog to the display width.
     */
    public void show() {
        searchForm.bindFields(dialogView, "ServiceRecordSelectObject");
        searchForm.setListener(optionListener);

        final BaseDialog dialog = new DialogHelper.DialogBuilder(this.context).setTitleResource(R.string.service_object).showCloseIcon().setCustomView(dialogView).build();
        if(searchType == SearchType.select_tenement){
            WindowManager m = dialog.getWindow().getWindowManager();
            final Display d = m.getDefaultDisplay();
            dialog.setWidth(d.getWidth());
        }
        // setOnSelectListener must be called before the dialog closes, because this callback calls
        // the listener with no null check. The listener receives the selection map object itself.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onSelected(selectedObjects);
            }
        });
        dialog.show();
    }

    /**
     * Each check reads the picker's text and rejects a blank or placeholder value with a toast
     * before any request is made. The org picker is checked first, then type, then sub-type, so
     * only the first missing one is reported.
     */
    private void search() {
        searchParams.clear();
        if (searchType == SearchType.select_object) {
            if (orgView.getEditText().getText().toString().trim().equals("") ||orgView.getEditText().getText().toString().trim().equals("请选择")) {
                ToastUtil.showToast("请选择所属辖区!", false);
                return;
            }
            if (typeView.getEditText().getText().toString().trim().equals("") || typeView.getEditText().getText().toString().trim().equals("请选择")) {
                ToastUtil.showToast("请选择对象类型!", false);
                return;
            }
            if (secondTypeView.getEditText().getText().toString().trim().equals("") || secondTypeView.getEditText().getText().toString().trim().equals("请选择")) {
                ToastUtil.showToast("请选择对象子类型!", false);
                return;
            }
            this.action = UrlUtil.getString(R.string.action_service_search_object);
            // Form values are collected into searchParams before validation, because validate
            // checks that map.
            searchParams.putAll(searchForm.collectValues());
            if (!searchForm.validate(searchParams)) {
                ToastUtil.showToast(R.string.service_record_no_require_param, false);
                return;
            }
            // Old results are cleared before sending, and rows is fixed at 1000 among the request
            // parameters.
            resultAdapter.getItems().clear();
            resultAdapter.notifyDataSetChanged();
            searchParams.put("rows", "1000");
        }
        requestObjects();
    }

    /**
     * Posts the encoded searchParams to the current action with a progress indicator. A successful
     * response string goes to setResult, and an error message is shown as a toast.
     */
    private void requestObjects() {
        EventRecorder eventRecorder = new EventRecorder() {
            @Override
            public void recordEvent(String eventData, int... type) {
                resultAdapter.setResult(eventData);
            }

            @Override
            public void recordError(String errorMessage, int... type) {
                ToastUtil.showToast(errorMessage, false);
            }
        };
        HttpClientManager.init(this.context).sendRequestWithProgress(new HttpSender(context,
                HttpClientManager.getInstance().getHttpClient(), action, ParamEncoder.encode(searchParams), null, false,
                true, eventRecorder, new int[] { 0 }));
    }

    private class ResultAdapter extends BaseAdapter {

        private List items;
        private LayoutInflater inflater;

        public ResultAdapter(List<Object> members) {
            this.inflater = LayoutInflater.from(context);
            this.items = members;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView nameView;
            TextView teamView;
        }

        /**
         * The selection is cleared first because its keys are positions in the old rows. The JSON
         * is read as a GridPage of population records with yyyy-MM-dd dates. Its rows replace the
         * items list, so later clears no longer touch the caller's list. If parsing throws, the
         * old items stay, although the selection is already empty.
         */
        public void setResult(String result) {
            selectedObjects.clear();
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
            try {
                GridPage<ServiceObjectPopulationVo> gridPage= gson.fromJson(result, new TypeToken<GridPage<ServiceObjectPopulationVo>>() {}.getType());
                items=gridPage.getRows();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            notifyDataSetInvalidated();
        }

        /**
         * Flips the row's membership under its position key, so tapping a row twice deselects it;
         * the redraw recolours it.
         */
        public void toggleSelection(int index) {
            if(selectedObjects.containsKey(index + "")){
                selectedObjects.remove(index + "");
            }else{
                selectedObjects.put(index+"", items.get(index));
            }
            notifyDataSetInvalidated();
        }

        /**
         * Every item is cast to ServiceObjectPopulationVo, so a list passed to the constructor
         * must hold that type. Rows are inflated once and then reused through the ViewHolder tag.
         */
        @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            final Object itemObject = items.get(position);
            if (convertView == null) {
                view = this.inflater.inflate(R.layout.dialog_layout_search_service_team_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.search_member_name);
                viewHolder.teamView = (TextView) view.findViewById(R.id.search_team_name);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            ServiceObjectPopulationVo object = (ServiceObjectPopulationVo) itemObject;
         // objectType picks the two fields shown: name and ID card for people, address and type
         // name for houses, place name and type name for places.
         if (objectType == 0) {
                viewHolder.nameView.setText(object.getName());
                viewHolder.teamView.setText(object.getIdCardNo());

            } else if (objectType == 1) {
                viewHolder.nameView.setText(object.getHouseAddress());
                viewHolder.teamView.setText(object.getObjectTypeCname());
            } else if (objectType == 2) {
                viewHolder.nameView.setText(object.getLocationName());
                viewHolder.teamView.setText(object.getObjectTypeCname());
            }
            // Selected rows show both texts in green and other rows in black. Both branches set
            // the colour because a recycled view keeps the last one it was given.
            if(selectedObjects.containsKey(position + "")){
                viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.Green));
                viewHolder.teamView.setTextColor(context.getResources().getColor(R.color.Green));
            }
            else {
                viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.Black));
                viewHolder.teamView.setTextColor(context.getResources().getColor(R.color.Black));
            }
            return view;
        }

        public List getItems() {
            return this.items;
        }
    }

       /**
        * Each tap toggles that row in the selection. Nothing reaches the listener until the dialog
        * is dismissed.
        */
       private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            resultAdapter.toggleSelection(position);
        }
    };

    public void setOnSelectListener(OnSelectListener listener){
        this.listener = listener;
    }
    /**
     * Receives the selection map, keyed by row position strings, with the chosen records as
     * values.
     */
    public interface OnSelectListener{
        void onSelected(Map<String, Object> selectedMembers);
    }

}
