/*
 * Shows one image full screen, closing when the image is tapped. onResume reads three intent
 * extras and picks a mode. If only view_image_data is given, that local image is shown centered.
 * If both view_image_url and cachePath are given, the cached copy is shown cropped at once, and
 * DownloadImageTask streams the URL into the file named by imageData, driving progressBar while it
 * runs. When the download succeeds, that file is reloaded centered. Every load asks ImageLoader
 * for a bitmap sized to viewSize, which the view's measure listener keeps current.
 */
package com.aldelin.sgcp.android.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.file.HttpDownloader;
import com.aldelin.sgcp.util.image.ImageLoader;
import com.aldelin.sgcp.widget.attachments.MyImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Description:点击图片时，再次显示图片，并可下载查看大图
 */
public class ViewImageActivity extends Activity {
	private MyImageView imageView;
	private ProgressBar progressBar;

	private String imageData = "";
	private String imageUrl = "";
	/**
	 * Until the view is measured, the target size is the full screen width by half of (screen
	 * height minus 50); for a 1080x1920 screen that gives (1080, 935).
	 */
	private Point viewSize = new Point(
			ToastUtil.getScreenSize()[0],
			(ToastUtil.getScreenSize()[1] - 50) / 2);
	private DownloadImageTask loadTask;
	private String cachePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image);
		imageView = (MyImageView) findViewById(R.id.imageview);
		progressBar = (ProgressBar) findViewById(R.id.image_progressBar);
		// Later loadImage calls then request bitmaps at the view's real measured size instead of
		// the screen-based estimate.
		imageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
			@Override
			public void onMeasured(int width, int height) {
				// 获取图片显示区域尺寸
				viewSize.set(width, height);
			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();

		imageData = getIntent().getStringExtra("view_image_data");
		imageUrl = getIntent().getStringExtra("view_image_url");
		cachePath = getIntent().getStringExtra("cachePath");

		// This branch needs imageUrl to be null and the next needs it non-null, so at most one of
		// the two runs.
		if (imageData != null && imageUrl == null) {
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			loadImage(imageData);
		}

		if (cachePath != null && imageUrl != null) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// 先从本地获取图片
			loadImage(cachePath);
			// 异步加载网络图片
			loadTask = new DownloadImageTask(progressBar);
			loadTask.execute(imageUrl);
		}

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * description: 加载图片
	 *
	 */
	private void loadImage(String path) {
		// The bitmap can come back directly or later through the callback, and both paths set a
		// non-null result on the view.
		Bitmap bitmap = ImageLoader.getInstance().loadBitmap(path, viewSize,
				new ImageLoader.LoadCallback() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, String path) {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * description: 异步加载原图片
	 *
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, File> {
		ProgressBar progressBar;
		/**
		 * Content length in kilobytes, used as the divisor when turning the published progress
		 * count into a percentage.
		 */
		double totalKb;

		public DownloadImageTask(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
		}

		@Override
		protected File doInBackground(String... params) {
			return downloadFile(params);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected void onPostExecute(File result) {
			onDownloadFinished(result);
		}

		/**
		 * Runs on the background thread and writes into the path held in imageData. A null stream
		 * shows a failure toast and returns null, so onDownloadFinished only hides the progress
		 * bar.
		 */
		protected File downloadFile(String... params) {
			String downloadUrl = params[0];
			InputStream input = null;
			FileOutputStream output = null;
			input = HttpDownloader.openStream(downloadUrl, null);
			if (input == null) {
				ToastUtil.showToast("图片加载失败", false);
				return null;
			}
			File result = new File(imageData);
			int DOWNLOAD_BUFFER_SIZE = 1024;
			byte[] bytes = new byte[DOWNLOAD_BUFFER_SIZE];
			try {
				int progress = 0;
				// progress counts read calls of at most 1024 bytes each, so it roughly tracks
				// kilobytes received and can be compared with totalKb.
				totalKb = HttpDownloader.getContentLength() / 1024.0;
				output = new FileOutputStream(result);
				int realLength = -1;
				while ((realLength = input.read(bytes)) != -1) {
					output.write(bytes, 0, realLength);
					publishProgress(progress);
					progress++;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// 当前图片下载失败，删除不完整的文件
				result.delete();
				return null;
			} finally {
				// Both streams are closed whether the copy succeeded or failed; a failure while
				// closing is only logged.
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		/**
		 * Description：更新进度
		 */
		protected void updateProgress(Integer... values) {
			// For example, after 512 reads of a 1024 KB image, 512 / 1024 * 100 sets the bar to
			// 50.
			progressBar.setProgress((int) (values[0] / totalKb * 100));
		}

		/**
		 * Description: 下载完成后隐藏进度条并显示图片
		 */
		protected void onDownloadFinished(File file) {
			// The bar is hidden on both success and failure; on success the image is reloaded from
			// the downloaded file in CENTER mode.
			progressBar.setVisibility(View.INVISIBLE);
			if (file == null) {
				return;
			}
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			loadImage(imageData);
		}
	}
}
