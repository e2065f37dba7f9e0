/*
 * Shows a collapsible strip of attachments that the user can add from the camera, the video
 * recorder, a gallery screen or a file picker, and that the caller can fill with server-backed
 * items. attachFiles holds the rows in display order, and filePaths holds the local path or server
 * URL of each added item to skip duplicates, so the two lists are changed together. A row whose
 * file is not on disk starts a DownloadTask, which writes into savePath and refreshes the adapter
 * so the row is rebuilt from the local file. addCapturedFile adds the target of the latest camera
 * or video launch, so it belongs after that result arrives. Without setFragment, the camera,
 * gallery and video buttons start no activity.
 */
package com.aldelin.sgcp.widget.attachments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.ImageScanActivity;
import com.aldelin.sgcp.android.activity.PlayVideoActivity;
import com.aldelin.sgcp.android.activity.ViewImageActivity;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.file.FileUtils;
import com.aldelin.sgcp.util.file.HttpDownloader;
import com.aldelin.sgcp.util.filepicker.FilePickerDialog;
import com.aldelin.sgcp.util.filepicker.FilePickerDialog.OnFileSelectedListener;
import com.aldelin.sgcp.util.image.ImageLoader;
import com.aldelin.sgcp.widget.HorizontalListView;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder.ItemClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AttachmentView extends LinearLayout implements OnItemClickListener,
		OnItemLongClickListener , OnFileSelectedListener{

	/**
	 * Downloads are written here, and a row whose item has no local path looks for its file here
	 * by name, so one directory is both the cache and the download target.
	 */
	private final String savePath = StoragePaths.IMAGE_CACHE_DIR;

	private View attachmentLayout;

	private HorizontalListView listView;


	private AttachmentAdapter adapter;

	/**
	 * Toggled only by the show button; refreshCount can make attachmentLayout visible without
	 * setting this flag.
	 */
	private boolean expanded = false;

	private ImageButton showButton, imageButton, fileButton;

	private ImageButton videoButton;


	private TextView countText;

	private LayoutInflater inflater;

	private View listLayout;

	private List<AttachFile> attachFiles = new ArrayList<AttachFile>();

	/**
	 * Target of the latest camera or video launch; addCapturedFile reads it, so a second launch
	 * before that call replaces the first target.
	 */
	private File captureFile;

	private Context context;

	private Fragment fragment;

	private PostDeleteListener postDeleteListener;

	/**
	 * Dedup keys for attachFiles: the local path for items without a server URL, otherwise the
	 * URL. addAttachFiles and the picker check it, and each removal drops the matching key, so a
	 * removed file can be added again.
	 */
	private List<String> filePaths = new ArrayList<String>();

	/**
	 * Bound to the thread that builds the view; list refreshes and download retries are posted
	 * back to that thread through it.
	 */
	private Handler handler = new Handler();

	private FilePickerDialog fileChooser;

	/**
	 * Every download started, finished or not, until clearAll cancels and empties it;
	 * isDownloading scans it by row position.
	 */
	private List<DownloadTask> tasks;
	/**
	 * Handles the four toolbar buttons by view id; the image and file buttons also leave
	 * delete-selection mode first.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.attachment_icon_show:

				if (expanded) {
					expanded = false;
					attachmentLayout.setVisibility(View.INVISIBLE);
					showButton.setImageResource(R.drawable.attachment_icon_normal);
				} else {
					expanded = true;
					attachmentLayout.setVisibility(View.VISIBLE);
					showButton.setImageResource(R.drawable.attachment_icon_press);
				}

				break;
			case R.id.attachment_icon_image:

				if (selectionMode) {
					selectionMode = false;
					adapter.notifyDataSetChanged();
				}
				new DialogBuilder(context)
				.showCloseIcon()
				.setTitleResource(R.string.operation)
				.setItems(
						context.getResources().getStringArray(
								R.array.population_photo),
								new ItemClickListener() {

									@Override
									public boolean onChoice(AdapterView<?> parent, View view,
											int which, boolean isChecked) {
										switch (which) {
										// Creates the output file, then passes its URI to the
										// camera app so the photo is written to that file.
										case 0:// 拍照
											if (fragment != null) {
												Intent intent = new Intent(
														MediaStore.ACTION_IMAGE_CAPTURE);// 打开照相机
												captureFile = new File(FileUtils.newImagePath());
												try {
													if (!captureFile.exists()) {
														FileUtils.createFile(FileUtils.newImagePath());
													}
												} catch (IOException e) {
													e.printStackTrace();

												}
												File file = new File(captureFile.getAbsolutePath());
												// Apps targeting above API 23 may not pass file URIs
												// to other apps, so a FileProvider content URI with
												// the package name plus ".fileProvider" as authority
												// is used and read access granted; older targets get
												// a plain file URI.
												if(context.getApplicationInfo().targetSdkVersion > 23) {
													intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context,context.getPackageName()+".fileProvider",file));
													intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												}else
													intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

												// 指定照片存放路径，并指定照片存放名称
												fragment.startActivityForResult(
														intent,
														819);
											}
											break;
										case 1:// 从本地选择照片
											// The gallery screen receives the current dedup keys
											// as its preselected list; the cast holds because
											// filePaths is created as an ArrayList.
											if (fragment != null) {
												Intent i = new Intent(context,
														ImageScanActivity.class);
												i.putStringArrayListExtra(
														"SelectedFile",
														(ArrayList<String>) filePaths);
												fragment.startActivityForResult(
														i, 1092);
											}
											break;
										default:
											break;
										}
										return false;
									}
								}).show();

				break;
			case R.id.attachment_icon_file:
				// Only the flag is cleared here; the rows keep their delete icons until the
				// adapter next rebuilds them.
				if (selectionMode) {
					selectionMode = false;
				}
				fileChooser.show();
				break;
			case R.id.attachment_icon_video:
				// Recording goes to a new timestamp-named .mp4 in savePath; if that file cannot be
				// created, the error is logged and no recorder is launched.
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				try {
					captureFile = FileUtils.createFile(savePath
							+ FileUtils.currentTimestamp() + ".mp4");
				} catch (IOException e) {
					ErrorLogger.logException(e);
					break;
				}
				if (captureFile == null) {
					break;
				}
				File file = new File(captureFile.getAbsolutePath());
				if(context.getApplicationInfo().targetSdkVersion > 23) {
					intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context,context.getPackageName()+".fileProvider",file));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}else
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				// Quality 0 asks the recorder for its low-quality setting.
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);// 设置清晰度0,1
				if (fragment != null)
					fragment.startActivityForResult(intent,
							819);
			default:
				break;
			}
		}
	};

	public AttachmentView(Context context) {
		super(context);
		this.init(context, null);
	}

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	public AttachmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}

	/**
	 * Shared by all three constructors; attrs is not read. The adapter and every listener are
	 * attached here, so the view works as soon as it is constructed.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.attachment_scrollview_layout,
				null);
		this.addView(view);
		listView = (HorizontalListView) view.findViewById(R.id.attachment_list);
		listLayout = view.findViewById(R.id.attachment_list_layout);
		attachmentLayout = view.findViewById(R.id.attachment_layout);

		showButton = (ImageButton) view.findViewById(R.id.attachment_icon_show);
		imageButton = (ImageButton) view.findViewById(R.id.attachment_icon_image);
		fileButton = (ImageButton) view.findViewById(R.id.attachment_icon_file);
		countText = (TextView) view.findViewById(R.id.attachment_num_text);
		videoButton = (ImageButton) view.findViewById(R.id.attachment_icon_video);
		// Each reported file whose path is already a key is skipped, so a file reported twice
		// yields one row.
		fileChooser=new FilePickerDialog(context) {
			
			@Override
			public void onSelectionChanged(final ArrayList<File> selectedFiles) {

				for(File f : selectedFiles) {
					if(filePaths.contains(f.getPath()))
						continue;
					AttachFile a = new AttachFile();
					a.setAttachFileByFile(f);
					filePaths.add(f.getPath());
					attachFiles.add(a);
				}
				refreshCount();
				adapter.notifyDataSetChanged();
			}
		};
		// This view also receives single-file events from the picker, handled by onFileSelected.
		fileChooser.setOnFileSelectedListener(this);
		adapter = new AttachmentAdapter();
		this.listView.setAdapter(adapter);
		this.listView.setOnItemLongClickListener(this);
		this.listView.setOnItemClickListener(this);
		this.showButton.setOnClickListener(clickListener);
		this.imageButton.setOnClickListener(clickListener);
		this.fileButton.setOnClickListener(clickListener);
		this.videoButton.setOnClickListener(clickListener);
		tasks = new ArrayList<DownloadTask>();
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * With items, the list and the count label are shown, for example three items give "附件(3)";
	 * with none, the list is hidden but keeps its space and the label loses its count.
	 * attachmentLayout is only ever shown here.
	 */
	private void refreshCount() {
		if (attachFiles.size() > 0) {
			this.attachmentLayout.setVisibility(View.VISIBLE);
			this.listLayout.setVisibility(View.VISIBLE);
			countText.setText("附件(" + attachFiles.size() + ")");
		} else {
			this.listLayout.setVisibility(View.INVISIBLE);
			countText.setText("附件");
		}
	}

	/**
	 * Skips any item whose local path is already a key. Items without a server URL are keyed by
	 * local path; items with one are keyed by URL and skipped if that URL is known or the name
	 * ends in .3gpp or .mp3. A null list is ignored.
	 */
	public void addAttachFiles(List<AttachFile> files) {
		if (files == null)
			return;
		for(AttachFile f : files) {
			if(filePaths.contains(f.getFilePath()))
				continue;
			
			if(f.getFileActualUrl() == null)
			{
				filePaths.add(f.getFilePath());
			}
			else if (filePaths.contains(f.getFileActualUrl())) {
				continue;
			} else if (f.getFileName().endsWith(".3gpp")) {
				continue;
			} else if (f.getFileName().endsWith(".mp3")) {
				continue;
			}else {
				filePaths.add((f.getFileActualUrl()));
			}
			attachFiles.add(f);
		}
		
		refreshCount();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each pending download is cancelled with interruption before the lists are emptied, so a
	 * failing task's retry check sees the cancellation.
	 */
	public void clearAll() {
		for (DownloadTask task : tasks) {
			if (!task.isCancelled())
				task.cancel(true);
		}
		tasks.clear();
		filePaths.clear();
		attachFiles.clear();
		refreshCount();
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Adds captureFile without checking or recording a dedup key, so it should run once per
	 * capture.
	 */
	public void addCapturedFile() {
		AttachFile a = new AttachFile();
		a.setAttachFileByFile(captureFile);
		attachFiles.add(a);
		refreshCount();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获得当前附件的file列表
	 */
	public List<File> getAttachmentsList() {
		// Items with no local path yet, such as server files not downloaded, are left out.
		List<File> files = new ArrayList<File>();
		for (AttachFile f : attachFiles) {
			if(f.getFilePath()!=null)
				files.add(new File(f.getFilePath()));
		}
		return files;
	}

	/**
	 * 获得更新时候的附件表，只包含服务器地址为空的本地文件
	 */
	public List<File> getAttachmentsListForUpdate() {

		// Only items with no server URL are returned, so items already on the server are not sent
		// again; these items need a local path.
		List<File> files = new ArrayList<File>();
		for (AttachFile f : attachFiles) {
			if (null == f.getFileActualUrl()){
				files.add(new File(f.getFilePath()));
			}
		}
		return files;
	}


	/**
	 * Binds attachFiles to rows. The deleteView and nameView fields point at whichever row was
	 * built most recently.
	 */
	private class AttachmentAdapter extends BaseAdapter {

		ImageView deleteView;
		TextView nameView;
		/**
		 * Requested thumbnail size shared by all rows, starting at 240 by 240 until a row reports
		 * its measured size.
		 */
		Point thumbSize = new Point(240,
				240);
		@Override
		public int getCount() {
			return attachFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return attachFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AttachFile item = (AttachFile) getItem(position);
			// convertView is not reused, so every rebuild creates fresh listeners and re-checks
			// whether a download must start.
			View view = inflater.inflate(R.layout.attachment_item_layout, null);
			nameView = (TextView) view.findViewById(R.id.attachment_item_name);
			MyImageView image = (MyImageView) view
					.findViewById(R.id.attachment_item);
			deleteView = (ImageView) view
					.findViewById(R.id.attachment_item_delete);
			deleteView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The list changes run on the main thread, at the item's current position;
					// only the server delete runs on a worker thread.
					int position = attachFiles.indexOf(item);
					// A negative index means the item was already removed, for instance by a
					// second tap or clearAll.
					if (position < 0) {
						return;
					}
							//如果删除的不是上传的临时文件
							if(attachFiles.get(position).getFileActualUrl()!=null){
								// Server-backed items are deleted remotely by id on a new thread;
								// the listener is optional and the local removal happens either
								// way.
								if (postDeleteListener != null) {
								final String id = attachFiles.get(position).getId();
								new Thread(new Runnable() {
									@Override
									public void run() {
										postDeleteListener.onPostDelete(id);
									}
								}).start();
								}
								filePaths.remove(attachFiles.get(position)
										.getFileActualUrl());	
							}else{//如果是临时文件，直接删除
								filePaths.remove(attachFiles.get(position).getFilePath());
								// The file also leaves the picker's selection, matched by the File
								// that convertToFile builds.
								fileChooser.selectedFiles.remove(attachFiles.get(position).convertToFile());
							}
							attachFiles.remove(position);
							// Posting the refresh lets this click finish before the list rebuilds
							// its rows.
							AttachmentView.this.handler.post(refreshTask);
				
				
				}
			});

			image.setOnMeasureListener(new MyImageView.OnMeasureListener() {

				@Override
				public void onMeasured(int width, int height) {
					// While either dimension still equals 240, a row's measured size replaces the
					// default; for example a 180 by 180 row sets it once for later loads.
					if (thumbSize.x == 240
							|| thumbSize.y == 240)
						thumbSize.set(width, height);
				}
			});
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.attachment_progressBar);
			// In selection mode every row shows a shaking delete icon.
			if (selectionMode) {
				deleteView.setVisibility(View.VISIBLE);
				ToastUtil.shake(deleteView);
			} else {
				deleteView.setVisibility(View.INVISIBLE);
			}
			String path = item.getFilePath();
			// Items without a local path are looked up in savePath by name, e.g. "a.pdf" gives
			// savePath + "a.pdf".
			if(path ==null) path = savePath +item.getFileName();
			File f = new File(path);
			String fileName = item.getFileName();
			// The path tag lets the load callback find this row; if the row has been replaced,
			// findViewWithTag returns null and the bitmap is dropped.
			image.setTag(path);
			if (f != null) {
				if (f.exists()) {
					if (FileUtils.isImageFile(fileName)) {
						Bitmap bitmap = ImageLoader.getInstance().loadBitmap(
								path, thumbSize, new ImageLoader.LoadCallback() {

									@Override
									public void onBitmapLoaded(Bitmap bitmap,
											String tag) {
										ImageView image = (ImageView) listView
												.findViewWithTag(tag);
										if (bitmap != null && image != null) {
											image.setImageBitmap(bitmap);
										}
									}
								});

						// A bitmap returned at once is shown directly; otherwise a placeholder
						// stays until the callback delivers one.
						if (bitmap != null) {
							image.setImageBitmap(bitmap);
						} else {
							image.setImageResource(R.drawable.image_scan_null);
						}
						// Once found on disk, the looked-up path is stored so getAttachmentsList
						// and later clicks see it.
						if(item.getFilePath()==null)
							item.setFilePath(path);
						nameView.setText("");
					} else if (fileName.endsWith(".mp4")) {
						String newName = "vedio" + fileName.substring(
								fileName.indexOf("."), fileName.length());
						nameView.setText(fileName);
						image.setImageResource(R.drawable.attachment_file_def_video);
						if(item.getFilePath()==null)
							item.setFilePath(path);

					} else {
						image.setImageResource(R.drawable.attachment_file_def_image);
						nameView.setText(fileName);
						if(item.getFilePath()==null)
							item.setFilePath(path);
					}
				} else if (!isDownloading(position)) {
					// All three branches start the same download and differ only in placeholder
					// and label; videos keep the layout's default image.
					if (FileUtils.isImageFile(fileName)) {
						image.setImageResource(R.drawable.image_scan_null);
						DownloadTask dt =new DownloadTask(progressBar, position);
						dt.execute(new Integer[] { position });
						tasks.add(dt);
					} else if (fileName.endsWith(".mp4")) {
						DownloadTask dt = new DownloadTask(progressBar, position);
						dt.execute(new Integer[] { position });
						tasks.add(dt);
					} else {
						image.setImageResource(R.drawable.file_scan_null);
						nameView.setText(fileName);
						DownloadTask dt = new DownloadTask(progressBar, position);
						dt.execute(new Integer[] { position });
						tasks.add(dt);
					}
				}
			}
			return view;
		}
	}

	/**
	 * Delete-selection mode: entered by a long press, left by a tap on any row or by the image or
	 * file button.
	 */
	private boolean selectionMode = false;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		selectionMode = true;
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap while deleting only leaves selection mode and opens nothing.
		if (selectionMode) {
			selectionMode = false;
			adapter.notifyDataSetChanged();
			return;
		}
		// An image path with the "(slImg)" marker from downloadFile opens ViewImageActivity with
		// the server URL and savePath plus file name, and the item's path is switched to that
		// plain path; other images go to ToastUtil.openFile.
		String path=attachFiles.get(position).getFilePath();
		if (FileUtils.isImageFile(path)) {
			if(path.contains("(slImg)")){
				Intent intent = new Intent(context, ViewImageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("cachePath", path);
				intent.putExtra("view_image_url", attachFiles.get(position).getFileActualUrl());
				intent.putExtra("view_image_data", savePath+attachFiles.get(position).getFileName());
				attachFiles.get(position).setFilePath(savePath+attachFiles.get(position).getFileName());
				context.startActivity(intent);
			}else{
				ToastUtil.openFile(path,context);
			}
		}
		// Videos play only from disk; a missing file shows a toast asking to download first.
		if (FileUtils.isVideoFile(path)) {
			File fs = new File(path);

			if (fs.exists()) {// 文件本地存在时直接播放
				try {
					Intent intent = new Intent(getContext(),
							PlayVideoActivity.class);
					intent.putExtra("path", path);
					getContext().startActivity(intent);
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			} else {
				ToastUtil.showToast("文件不在本地，请下载后查看", false);
			}
		}
	}

	/**
	 * Without the long-click listener selection mode cannot start, so rows can no longer be
	 * deleted, while taps still open files.
	 */
	public void disableControls() {
		this.showButton.setEnabled(false);
		this.imageButton.setEnabled(false);
		this.fileButton.setEnabled(false);
		this.listView.setOnItemLongClickListener(null);
		this.videoButton.setEnabled(false);
	}

	/**
	 * Receives the server id of a deleted server-backed item, on a new background thread.
	 */
	public interface PostDeleteListener {
		public void onPostDelete(String id);
	}

	public void setPostDeleteRequestListener(PostDeleteListener listener) {
		postDeleteListener = listener;
	}

	public List<AttachFile> getAttachFiles() {
		return attachFiles;
	}

	/**
	 * Downloads the item at a row position into savePath on a worker thread, showing progress on
	 * that row's bar and refreshing the adapter once the file exists.
	 */
	private class DownloadTask extends AsyncTask<Integer, Integer, File> {

		ProgressBar progressBar;

		int position;

		/**
		 * Content length in 1024-byte units, the divisor for progress.
		 */
		double scale;

		/**
		 * Set only on the retry task, so a second failure starts no further retry.
		 */
		boolean isRetry;

		public DownloadTask(ProgressBar progressBar, int position) {
			this.progressBar = progressBar;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			// Images show no progress bar; other files show it while downloading.
			if (FileUtils.isImageFile(attachFiles.get(position).getFileActualUrl())) {
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected File doInBackground(Integer... params) {
			return downloadFile(params);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected void onPostExecute(File result) {
			hideProgress(result);
		}

		protected File downloadFile(Integer... params) {
			InputStream input = null;
			FileOutputStream output = null;
			// The item is read once, before the stream opens: clearAll may empty or refill the list
			// while this thread waits on the network.
			AttachFile attachFile = attachFiles.get(params[0]);
			String url = attachFile.getFileActualUrl();
			// Without mounted storage, or when the stream cannot be opened, a toast is shown and
			// null returned, so hideProgress only hides the bar.
			boolean isMounted = FileUtils.isSdCardAvailable();
			if (!isMounted) {
				ToastUtil.showToast(R.string.sdcard_unmounted, false);
				return null;
			}
			input = HttpDownloader.openStream(url, "(slImg)");
			if (input == null) {
				ToastUtil.showToast("文件下载失败", false);
				return null;
			}
			File dir = new File(savePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// Image downloads get the "(slImg)" marker plus the URL's extension; e.g. name "a.jpg"
			// with a URL ending ".png" becomes savePath + "a.jpg(slImg).png", the marker
			// onItemClick looks for.
			String path = savePath + attachFile.getFileName();
			
			if(FileUtils.isImageFile(path)){
				path =path+"(slImg)"+url.substring(url.lastIndexOf("."));
			}

			File file = new File(path);
			// The name comes from the item, so a target resolving outside savePath is refused and
			// the open stream closed.
			if (!isInsideDir(dir, file)) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				ToastUtil.showToast("文件下载失败", false);
				return null;
			}
			// The item's path is recorded before any bytes are written.
			attachFile.setFilePath(path);
			byte[] buffer = new byte[1024];
			int offset = -1;
			int total = 0;
			try {
				// With 1024-byte reads, total counts chunks, so total / scale approximates the
				// fraction done; e.g. a 10240-byte file gives scale 10 and the sixth chunk reports
				// 5, shown as 50.
				scale = HttpDownloader.getContentLength() / 1024;
				if (!file.exists()) {
					file.createNewFile();
				}
				output = new FileOutputStream(file);
				while ((offset = input.read(buffer)) != -1) {
					output.write(buffer, 0, offset);

					publishProgress(total);
					total++;

				}
				output.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// 下载出错时在主线程重新下载一次, unless clearAll has cancelled this download
				if (!isRetry && !isCancelled()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							DownloadTask dt = new DownloadTask(progressBar, position);
							dt.isRetry = true;
							dt.execute(position);
							tasks.add(dt);
						}
					});
				}
			} finally {
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The file is returned even after an IOException, so hideProgress refreshes whenever
			// it exists.
			return file;
		}

		protected void updateProgress(Integer... params) {
			int i = (int) ((params[0] / scale) * 100);
			progressBar.setProgress(i);
		}

		protected void hideProgress(File result) {
			// Refreshing only when the file exists lets getView rebuild the row from disk instead
			// of starting another download.
			progressBar.setVisibility(View.INVISIBLE);
			if (result != null && result.exists()) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * A row rebuilt while its file is still downloading starts no second download.
	 */
	private boolean isDownloading(int position) {
		for (DownloadTask task : tasks) {
			if (task.position == position && task.getStatus() != AsyncTask.Status.FINISHED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Canonical paths resolve ".." and links; the added separator stops a sibling such as
	 * "/cache2/x" matching "/cache". Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Shared refresh posted after a delete; updates the count label, then the rows.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			refreshCount();
			adapter.notifyDataSetChanged();
		};
	};

	
	
	// 从附件列表中移除该文件
	@Override
	public void onFileSelected(File file) {
		// Removes only the first item whose local path equals the file's path, together with its
		// key.
		for (int i = 0; i < attachFiles.size(); i++) {
			if (file.getPath()
					.equals(attachFiles.get(i).getFilePath())) {
				attachFiles.remove(i);
				filePaths.remove(file.getPath());
				return;
			}
		}
	}
	
}
