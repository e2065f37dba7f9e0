/*
 * Shows a two-list dialog for browsing external storage and building a list of files to attach.
 * The upper list shows the current directory and is backed by a copy of its listing. The lower
 * list is backed directly by selectedFiles, so adding or removing there changes both the selection
 * and what the lower list shows. Clicks in either list change that shared list and then refresh
 * both adapters. When the dialog is dismissed, onSelectionChanged receives the final selection.
 * currentPath lives on between show() calls, so reopening starts in the last directory visited.
 */
package com.aldelin.sgcp.util.filepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.file.FileUtils;
import com.aldelin.sgcp.widget.dialog.BaseDialog;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.io.File;
import java.util.ArrayList;

public class FilePickerDialog {
    /**
     * Updated on every directory change, so the next show() reopens there; show() falls back to
     * the storage root if this path can no longer be listed.
     */
    private String currentPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * 已经选择的文件
     */
    public ArrayList<File> selectedFiles;
    /**
     * 未选择的文件
     */
    FileListAdapter unselectedAdapter;
    /**
     * 已经选择的文件的Adapter
     */
    FileListAdapter selectedAdapter;

    ListView unselectedListView, selectedListView;
    private Context context;
    public FilePickerDialog(Context context){
        this.context = context;
        selectedFiles=new ArrayList<File>();
    }
    public void show(){
        ArrayList<File> tmp = new ArrayList<File>();
        File[] files;
        // A directory that was removed or became unreadable since the last visit lists as null, so
        // the path is reset to the storage root first.
        if (new File(currentPath).listFiles() == null) {
            currentPath = Environment.getExternalStorageDirectory().getPath();
        }
        if (!FileUtils.isSdCardAvailable()){
            ToastUtil.showToast(R.string.sdcard_unmounted, false);
            return;
        }

        // Copied into tmp because the adapter adds its own "upper layer" entry in front and must
        // not change the listing it was given.
        files = new File(currentPath).listFiles();
        for (File f : files) {
            tmp.add(f);
        }
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_layout_mulit,null);
        unselectedListView = (ListView) contentView.findViewById(R.id.unselected_listview);
        selectedListView = (ListView) contentView
                .findViewById(R.id.selected_listview);
        unselectedAdapter = new FileListAdapter(tmp,
                new File(currentPath), true);
        // Passes selectedFiles itself rather than a copy, so removals in the click handler act on
        // this adapter's data at once.
        selectedAdapter = new FileListAdapter(
                selectedFiles, null, false);
        unselectedListView.setAdapter(unselectedAdapter);
        selectedListView.setAdapter(selectedAdapter);
        BaseDialog dl = new DialogHelper.DialogBuilder(context)
                .showCloseIcon()
                .setCustomView(contentView)
                .setContentPadding((int) context.getResources().getDimension(R.dimen.widget_medium))
                .setHeight(ToastUtil.getScreenSize()[1] * 3 / 4)
                .setTitle(context.getString(R.string.adjunct))
                .setCancelable(false)
                .build();
        dl.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including the close icon, because the dialog cannot be
                // cancelled any other way.
                onSelectionChanged(selectedFiles);
            }
        });
        dl.show();
    }

    /**
     * In selectable mode it lists one directory and may put that directory first as a "go up" row.
     * In the other mode it shows the selection list it was given.
     */
    public class FileListAdapter extends BaseAdapter {

        private ArrayList<File> files = new ArrayList<File>();
        private boolean selectable, hasUpperLayerItem;

        /**
         * upperLayer is only read when selectable is true, which is why the selected-list adapter
         * can pass null.
         */
        public FileListAdapter(ArrayList<File> files, File upperLayer,
                               boolean selectable) {
            if (selectable) {
                // A directory whose getParent() is null is the filesystem root and gets no "go up"
                // row; otherwise the directory itself is stored at index 0 and hasUpperLayerItem
                // marks it.
                if (upperLayer.getParent() != null) {
                    this.files.add(upperLayer);
                    hasUpperLayerItem = true;
                }
                this.files.addAll(files);
            } else
                this.files = files;
            this.selectable = selectable;
        }

        /**
         * Rebuilds the list in place, not with a new list, so the adapter keeps its reference;
         * callers must still call notifyDataSetChanged, which refreshAll does.
         */
        public void loadDirectory(File path) {
            files.clear();
            hasUpperLayerItem = false;
            if (selectable && path.getParent() != null) {
                files.add(path);
                hasUpperLayerItem = true;
            }
            // listFiles() is called twice, and an unreadable directory leaves only the "go up"
            // row.
            if (path.listFiles() != null) {
                for (File f : path.listFiles())
                    files.add(f);
            }
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new Button is built for each row and convertView is not reused, so each row's tag,
            // colors and icon are set fresh.
            Button btnView = new Button(context);
            btnView.setSingleLine(true);
            btnView.setLayoutParams(new ListView.LayoutParams(
                    ListView.LayoutParams.MATCH_PARENT,
                    (int)context.getResources().getDimension(R.dimen.abc_action_bar_default_height_material)));
            btnView.setTextColor(android.graphics.Color.BLACK);
            // The pixel dimension is divided by CommonVariable.DENSITY because setTextSize(float)
            // takes scaled units, not pixels.
            btnView.setTextSize((int) (context.getResources()
                    .getDimension(R.dimen.text_large) / CommonVariable.DENSITY));
            // The click listener reads the row index back from this tag, because one listener
            // instance serves every row.
            btnView.setTag(position);
            btnView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            //判断是添加还是删除
            if (selectable) {
                // 未选择的文件
                if (selectedFiles.contains(files.get(position)))//已经存在于以选择的文件里面
                {
                    btnView.setBackgroundColor(context.getResources()
                            .getColor(R.color.sgcp_dialog_multi_press));
                }
                else
                {
                    btnView.setBackgroundColor(context.getResources()
                            .getColor(R.color.sgcp_dialog_multi_normal));
                }

            } else
            {
                // 已经被选择的
                btnView.setBackgroundColor(context.getResources()
                        .getColor(R.color.white));
                btnView.setTextColor(context.getResources().getColor(
                        R.color.sgcp_issue_blue));
            }

            // Row 0 is treated as "go up" only when such a row was added, so at the root the first
            // real entry shows normally.
            if (position == 0 && selectable && hasUpperLayerItem) { // 判断是不是返回上一层的条目
                btnView.setText(context.getString(R.string.upper_layer));
                btnView.setGravity(Gravity.CENTER);
            }
            else
            {
                // Shows only the last path segment, e.g. "/sdcard/Download/a.pdf" becomes "a.pdf".
                String[] strs = files.get(position).getAbsolutePath().split("/");
                btnView.setText(strs[strs.length - 1]);
                btnView.setCompoundDrawablesWithIntrinsicBounds(context
                        .getResources().getDrawable(
                                selectable ? files.get(position).isDirectory() ? R.drawable.folder
                                        : R.drawable.file
                                        : R.drawable.file_selected), null, null,
                        null);

            }

            btnView.setOnClickListener(clickListener);
            return btnView;
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String[] extensions = new String[] {"jpg","gif","png","zip","jpeg","pdf","pptx","rtf","tar","vsd","xlsx","tif","rar","bmp","xls","docx","doc","txt","ceb"};
                // For the lower list this index is also an index into selectedFiles, because that
                // adapter's list is selectedFiles.
                int position = Integer.valueOf(v.getTag().toString());
                // 不可选择的列表即已选择的文件，点击时将其移除
                if (!selectable) {
                    if (listener != null)
                    {
                        // The listener gets the file as it is being removed from the selection,
                        // before remove() runs.
                        listener.onFileSelected(selectedFiles.get(position));
                    }
                    selectedFiles.remove(position);
                } else {
                    // 文件夹：进入该目录或返回上一层
                    if (files.get(position).isDirectory()) {
                        // The "go up" row holds the current directory, so going up means opening
                        // its parent. The row is recognised by its button text, not by its
                        // position.
                        File target = ((Button) v).getText().toString()
                                .contains(context.getString(R.string.upper_layer)) ? new File(files.get(position).getParent())
                                : files.get(position);
                        currentPath = target.getAbsolutePath();
                        loadDirectory(target);
                    } else {
                        // 没有添加
                        if (!selectedFiles.contains(files.get(position))) {
                            //匹配命名不合格的文件名
                            boolean isRegexable=files.get(position).getName().contains("%") || files.get(position).getName().contains("+");
                            // Names containing "%" or "+" are rejected before the extension check.
                            if (isRegexable) {
                                ToastUtil.showToast(R.string.malformed_filename, false);
                            } else if (files.get(position).getName().lastIndexOf(".")<0) {
                                ToastUtil.showTextToast("文件格式不正确!",false);
                            }else if(!ToastUtil.isInArray(files.get(position).getName().subSequence(files.get(position).getName().lastIndexOf(".")+1, files.get(position).getName().length()),extensions)){
                                ToastUtil.showTextToast("文件格式不正确!",false);
                            } else if (files.get(position).length() > 0) {
                                selectedFiles.add(files.get(position));
                            } else {
                                ToastUtil.showTextToast("不能选择空文件!",false);
                            }
                        }
                    }
                }
                // Both lists change on any click: the upper list's highlighting depends on
                // selectedFiles, and the lower list is selectedFiles.
                refreshAll();
            }
        };

        private void refreshAll() {
            unselectedAdapter.notifyDataSetChanged();
            selectedAdapter.notifyDataSetChanged();
        }
    }


    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
    }

    private OnFileSelectedListener listener;


    public interface OnFileSelectedListener {
        public void onFileSelected(File file);
    }

    /**
     * Empty by default and called from the dismiss listener, so a subclass can override it to get
     * the final selection.
     */
    public void onSelectionChanged(ArrayList<File> files)
    {

    }
}
