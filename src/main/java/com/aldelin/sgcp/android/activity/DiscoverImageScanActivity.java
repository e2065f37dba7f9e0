/*
 * Lets the user pick an image album. A background task scans image folders with ImageScanner and
 * fills a grid with one cell per folder. Tapping a folder opens ShowImageActivity with that
 * folder's image paths and the caller's current selection. When that screen confirms, its result
 * intent goes unchanged to this activity's caller and this screen closes.
 */
package com.aldelin.sgcp.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.AlbumGridAdapter;
import com.aldelin.sgcp.bean.ImageBean;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.image.ImageScanner;

import java.util.ArrayList;
import java.util.List;

public class DiscoverImageScanActivity extends Activity {
    private GridView imageGrid;
    private AlbumGridAdapter adapter;
    private ImageScanner imageFolderData;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The adapter is attached only here, after the task built it, so the grid stays empty
            // until loading ends.
            if (msg.what == 17) {
                imageGrid.setAdapter(adapter);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_album_layout);  // 加载UI布局

        imageGrid = (GridView) findViewById(R.id.image_scan_gridview);
        new LoadImagesTask().execute();  // 加载数据，StartTask

        // 给网格布局view加监听，点击查看该相册下的图片
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes imageFolderData.folders, so the adapter's cells must follow
                // that list's order. The folder's list must be an ArrayList at run time for the
                // cast to pass as a Serializable extra.
                List<String> files = imageFolderData.folderImages.get(imageFolderData.folders.get(position).getFolderName());
                Intent intent = new Intent(DiscoverImageScanActivity.this, ShowImageActivity.class);
                intent.putExtra("data", (ArrayList) files);
                // The caller's SelectedFile list passes through as it is, and is null when the
                // caller sent none.
                intent.putStringArrayListExtra("SelectedFile", getIntent().getStringArrayListExtra("SelectedFile"));
                startActivityForResult(intent, 1092);
            }
        });
    }

    public void close(View view) {
        finish();
    }

    /**
     * 在显示图片的界面确认选择后,
     * 将返回的数据直接交给调用方
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns without finishing, so the album grid stays open for another
        // folder.
        if (requestCode == 1092 &&
                resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 另开线程加载所有图片相册信息
    private class LoadImagesTask extends AsyncTask<Void, Void, List<ImageBean>> {

        @Override
        protected List<ImageBean> doInBackground(Void... params) {
            // This runs off the main thread. The scanner is kept in a field so the click handler
            // can later look up folder contents.
            if (imageFolderData == null) {
                imageFolderData = new ImageScanner(DiscoverImageScanActivity.this);
            }
            return imageFolderData.createFolderBeans(imageFolderData.scanFolders());
        }

        @Override
        protected void onPostExecute(List<ImageBean> folders) {
            showImages(folders);
        }

        protected void showImages(List<ImageBean> folders) {
            if (folders != null) {
                // 设置Adapter
                adapter = new AlbumGridAdapter(DiscoverImageScanActivity.this,
                        folders,
                        imageGrid);
                // 加载完成后通知handler设置Adapter
                handler.sendEmptyMessage(17);
            } else {
                // A null result from the scan shows the toast, and the grid gets no adapter.
                ToastUtil.show(R.string.no_more_picture, false);
            }
        }

    }
}
