/*
 * Downloads a URL to a local file on a background thread, resuming from a byte offset stored in
 * SharedPreferences under the file name. doInBackground sends a Range request from that offset,
 * writes each chunk at the growing position and publishes the new position. onProgressUpdate shows
 * that position in a bar and a percentage label, but only after showProgressDialog has created
 * them. On failure the reached offset is saved and the method calls itself again. onPostExecute
 * clears the offset and calls onDownloadSuccess once a path comes back. The dialog, its views and
 * the retry counter are static, so every instance shares them.
 */
package com.aldelin.sgcp.util.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Integer, String> {
	private String url, fileName, customPath;
	private static DialogHelper.DialogBuilder progressDialog;
	/**
	 * Counts attempts across recursive retries; only dismissDialog resets it to 0.
	 */
	private static int retryCount;
	private static TextView progressText;
	private static ProgressBar progressBar;

	public DownloadTask(String url, String fileName) {
		this.url = url;
		this.fileName = fileName;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Resume point from an earlier failed run; 0 when nothing was saved.
		int startpoint = getSavedOffset(fileName);
		// Starting from 0, attempts 1 to 3 retry on failure and attempt 4 gives up, so there are
		// at most four tries until dismissDialog resets the count.
		retryCount++;
		String savePath = customPath == null ? StoragePaths.STORAGE_ROOT_DIR + fileName : customPath;
		File dir = new File(savePath);
		if (!dir.exists()) {
			try {
				FileUtils.createFile(savePath);
			} catch (IOException e) {
				ErrorLogger.logException(e);
			}
			// A missing target file cannot hold earlier bytes, so the saved offset is dropped.
			startpoint = 0;
		}
		InputStream inStream = null;
		RandomAccessFile oSavedFile = null;
		HttpURLConnection conn = null;
		try {
			URL downloadUrl = new URL(url);
			conn = (HttpURLConnection) downloadUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept", "application/vnd.android.package-archive");
			conn.setRequestProperty("Range", "bytes=" + startpoint + "-");
			int filesize = conn.getContentLength();
			// Any status other than 206 Partial Content means the body is not the requested tail,
			// so writing restarts at byte 0.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				startpoint = 0;
			}
			if (filesize == -1) {
				ErrorLogger.log("无法获取文件大小");
				throw new Exception("无法获取文件大小");
			}
			if (progressBar != null) {
				// Content length counts only the bytes still to come, so the total is offset plus
				// length, e.g. 1000 + 3000 = 4000.
				progressBar.setMax(startpoint + filesize);
			}
			inStream = conn.getInputStream();
			oSavedFile = new RandomAccessFile(savePath, "rw");
			// Truncates anything past the resume point, so stale bytes from a longer earlier file
			// cannot linger.
			oSavedFile.setLength(startpoint);
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inStream.read(buffer)) != -1) {
				oSavedFile.seek(startpoint);
				oSavedFile.write(buffer, 0, len);
				startpoint += len;
				publishProgress(startpoint);
			}
			inStream.close();
			oSavedFile.close();
			return savePath;
		} catch (MalformedURLException e) {
			ErrorLogger.logException(e);
		} catch (Exception e) {
			// remember how far the download got so a retry can resume from there
			saveOffset(fileName, startpoint);
			ErrorLogger.logException(e);
			if (retryCount <= 3) {
				ErrorLogger.log("连接超时:" + retryCount + "次");
				// The retry runs on the same background thread, and its result becomes this call's
				// result.
				return doInBackground(params);
			} else {
				// Dialog and toast work must run on the main thread, hence the post.
				AppHandlerHolder.handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.hideKeyboardAndDismiss();
						}
						ToastUtil.show("下载失败，请检查网络连接", false);
					}
				});
			}
		} finally {
			closeQuietly(inStream, oSavedFile, conn);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progressBar != null && progressText != null) {
			progressBar.setProgress(values[0]);
			// Position as a percent of the bar's max, e.g. 1000 of 4000 gives 25; clamped to 100.
			int progress = (int) (values[0] * 1.0 / progressBar.getMax() * 100);
			if (progress > 100)
				progress = 100;
			String data = progress + "%";
			progressText.setText(data);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The retry budget ran out and doInBackground returned null; close the dialog and reset
		// the counter.
		if (retryCount > 3) {
			dismissDialog();
		}
		if (result != null) {
			dismissDialog();
			// Zero the saved offset so the next download under this name starts fresh.
			saveOffset(fileName, 0);
			onDownloadSuccess(result);
		}
	}

	private int getSavedOffset(String fileName) {
		SharedPreferences sp = GlobalApplication.getInstance().getSharedPreferences("sgcp_sp_name", 0);
		return sp.getInt(fileName, 0);
	}

	private void saveOffset(String fileName, int fileSize) {
		SharedPreferences.Editor editor = GlobalApplication.getInstance().getSharedPreferences("sgcp_sp_name", 0).edit();
		editor.putInt(fileName, fileSize);
		editor.commit();
		ErrorLogger.log("已保存: " + fileSize);
	}

	/**
	 * 如果需要指定保存的路径名和文件名，则调用此方法
	 */
	public DownloadTask setSavePath(String savePath) {
		this.customPath = savePath;
		return this;
	}

	/**
	 * 如果需要显示ProgressDialog则调用此方法
	 */
	public DownloadTask showProgressDialog(final Context context) {
		// The views are built later on the main thread, so early progress updates may find
		// progressBar still null and are skipped.
		AppHandlerHolder.handler.post(new Runnable() {
			@Override
			public void run() {
				View progress = LayoutInflater.from(context).inflate(R.layout.dialog_download_layout, new FrameLayout(context),
						false);
				progressDialog = new DialogHelper.DialogBuilder(context).setTitle("软件正在更新...").setCustomView(progress);
				progressBar = (ProgressBar) progress.findViewById(R.id.download_progress);
				progressText = (TextView) progress.findViewById(R.id.download_data);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});

		return this;
	}

	/**
	 * 下载成功后执行，带参数downloadPath 为文件保存路径
	 */
	public void onDownloadSuccess(String downloadPath) {
		// The default only logs the path; a subclass can override onDownloadSuccess to use the
		// finished file.
		ErrorLogger.log("下载成功，文件存储在" + downloadPath);
	}

	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.hideKeyboardAndDismiss();
		}
		retryCount = 0;
	}

	/**
	 * Each close failure is logged on its own so one cannot stop the others.
	 */
	private static void closeQuietly(InputStream in, RandomAccessFile file, HttpURLConnection conn) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			ErrorLogger.logException(e);
		}
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			ErrorLogger.logException(e);
		}
		if (conn != null) {
			conn.disconnect();
		}
	}
}
