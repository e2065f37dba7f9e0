/*
 * Shows local image folders in a full-screen grid. onCreate starts ImageLoadTask, which builds an
 * ImageScanner on a background thread, scans folders and turns them into beans. Back on the main
 * thread the task creates the adapter and posts message 17, and the handler then attaches the
 * adapter to the grid. Tapping a folder opens ShowImageActivity with that folder's image paths and
 * the caller's SelectedFile list. An OK result from it is passed straight back to this activity's
 * caller.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.AlbumGridAdapter;
import com.aldelin.sgcp.bean.ImageBean;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.image.ImageScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取本地所有图片<图片扫描类>
 */

public class ImageScanActivity extends Activity {
	private GridView gridView;
	private AlbumGridAdapter adapter;
	private ImageScanner imageLoader; // 图片扫描对象
	/**
	 * Runs on the main thread. 17 is the only code it acts on.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 17:
				gridView.setAdapter(adapter);
				break;
			default:
				break;
			}

		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_album_layout);
		this.gridView = (GridView) findViewById(R.id.image_scan_gridview);
		ImageLoadTask imageLoadTask = new ImageLoadTask();
		imageLoadTask.execute();
		// The grid position is used as an index into imageLoader.folders, so it relies on the
		// adapter listing folders in that same order.
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				List<String> list = imageLoader.folderImages.get(imageLoader.folders
						.get(position).getFolderName());
				Intent intent = new Intent(ImageScanActivity.this,
						ShowImageActivity.class);
				// The raw cast lets the list travel as a Serializable extra.
				intent.putExtra("data", (ArrayList) list);
				intent.putStringArrayListExtra("SelectedFile", ImageScanActivity.this
						.getIntent().getStringArrayListExtra("SelectedFile"));
				// 0x444 is the request code that onActivityResult matches.
				startActivityForResult(intent, 0x444);
			}
		});

	}

	public void close(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancel, leaves this screen open.
		if (requestCode == 0x444 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class ImageLoadTask extends
			AsyncTask<Void, Void, List<ImageBean>> {

		protected List<ImageBean> loadImages(Void... params) {
			// Created on first use on the background thread and reused if the task runs again.
			if (imageLoader == null) {
				imageLoader = new ImageScanner(ImageScanActivity.this);
			}
			return imageLoader.createFolderBeans(imageLoader.scanFolders());
		}

		@Override
		protected List<ImageBean> doInBackground(Void... params) {
			return loadImages(params);
		}

		protected void onImagesLoaded(List<ImageBean> result) {
			// A null result only shows a toast. An empty list still builds an adapter.
			if (result != null) {
				adapter = new AlbumGridAdapter(ImageScanActivity.this, result,
						gridView);
				handler.sendEmptyMessage(17);
			} else {
				ToastUtil.showToast(R.string.no_more_picture, false);
			}
		}

		@Override
		protected void onPostExecute(List<ImageBean> result) {
			onImagesLoaded(result);
		}

	}

}
