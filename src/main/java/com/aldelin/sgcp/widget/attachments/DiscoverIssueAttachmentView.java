/*
 * Collects up to ten attachments (camera photos, images from a scan screen, picked files and voice
 * recordings) and shows them as thumbnails in a horizontal list, downloading remote attachments
 * into a local cache on demand. attachFiles is the displayed list and the adapter reads it
 * directly, while attachPaths holds one key per added attachment (its remote URL, or its local
 * path when there is none) for duplicate checks and for preselection in the scan screen. Recording
 * state is split across recordings, pendingRecordings and recordAttachFiles, which are handed to
 * the recorder dialog when it opens. Row deletes and list refreshes are posted to a Handler so
 * list changes happen on the main thread, and each download task rebinds the list once its file is
 * written. The host must call setFragment first, because the camera and scan options only launch
 * when a fragment is set, and their results come back to that fragment with request codes 819 and
 * 1092.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.DiscoverImageScanActivity;
import com.aldelin.sgcp.android.activity.ViewImageActivity;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.file.FileUtils;
import com.aldelin.sgcp.util.file.HttpDownloader;
import com.aldelin.sgcp.util.filepicker.FilePickerDialog;
import com.aldelin.sgcp.util.image.ImageLoader;
import com.aldelin.sgcp.util.sound_recorder.RecorderDialog;
import com.aldelin.sgcp.util.sound_recorder.VoiceRecorder;
import com.aldelin.sgcp.widget.HorizontalListView;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for list clicks, file-picker deselection and recorder delete requests, so
 * the host only has to embed the view and forward activity results.
 */
@SuppressLint("NewApi")
public class DiscoverIssueAttachmentView extends LinearLayout implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		FilePickerDialog.OnFileSelectedListener,
		InputViewWithMP3Recorder.PostDeleteRequestListener {

	/**
	 * Receives the id of a remote attachment that the user removed, either from a row's delete
	 * button or from the recorder dialog's remove callback.
	 */
	public interface AttachmentDeleteListener {
		void onDeleteRequested(String url);
	}

	/**
	 * Builds one row per entry of attachFiles; nameView and deleteButton are overwritten on every
	 * getView call, so they only ever refer to the most recently built row. thumbSize starts at
	 * 240x240 and is replaced by the first real measurement.
	 */
	private class AttachmentAdapter extends BaseAdapter {
		TextView nameView;
		ImageView deleteButton;
		Point thumbSize = new Point(240, 240);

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

		/**
		 * Inflates a new row on every call and picks what to show: the cached "(slImg)" thumbnail
		 * if it exists, else the file path. An existing file is shown at once; a missing one
		 * starts a download unless a task for this position is still running.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final AttachFile attachFile = (AttachFile) getItem(position);
			final View v = inflater.inflate(R.layout.attachment_item_layout,
					null);
			nameView = (TextView) v.findViewById(R.id.attachment_item_name);
			final MyImageView imageView = (MyImageView) v
					.findViewById(R.id.attachment_item);
			deleteButton = (ImageView) v
					.findViewById(R.id.attachment_item_delete);
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The removal is posted to the handler so the lists are only changed on the
					// main thread, where the view and adapter read them.
					handler.post(new Runnable() {

						@Override
						public void run() {
							// The position is the one captured when the row was built. A remote
							// attachment reports its id and drops its URL key, while a local one
							// drops its path key and is deselected in the file picker.
							if (attachFiles.get(position).getFileActualUrl() != null) {
								if (deleteListener != null) {
									deleteListener.onDeleteRequested(attachFiles.get(position).getId());
								}
								attachPaths.remove(attachFiles.get(position)
										.getFileActualUrl());
							} else {
								attachPaths.remove(attachFiles.get(position)
										.getFilePath());
								fileSelector.selectedFiles
										.remove(attachFiles.get(position)
												.convertToFile());
							}
							// 移除语音文件
							for(int i=0; i<pendingRecordings.size();i++){
								if (attachFiles.get(position).getFileName().equals(pendingRecordings.get(i).getOutputFile().getName())) {
									pendingRecordings.remove(i);
									i--;
								}
							}
							// The attachment is removed last because every earlier step reads it
							// through attachFiles.get(position).
							attachFiles.remove(position);
							handler.post(refreshRunnable);
						}
					});
				}

			});
			// The size is replaced only while either side still holds the initial 240. For
			// example, a first measurement of 180x200 becomes the load size for later rows.
			imageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				@Override
				public void onMeasured(int width, int height) {
					if (thumbSize.x == 240 || thumbSize.y == 240)
						thumbSize.set(width, height);
				}
			});
			ProgressBar progressBar = (ProgressBar) v
					.findViewById(R.id.attachment_progressBar);
			// INVISIBLE rather than GONE keeps the row's layout unchanged when edit mode toggles.
			if (editMode) {
				deleteButton.setVisibility(VISIBLE);
				ToastUtil.shake(deleteButton);
			} else
				deleteButton.setVisibility(View.INVISIBLE);
			// A null path means the remote file was never downloaded, so the expected cache
			// location cacheDir + file name is checked instead.
			String filePath = attachFile.getFilePath();
			if (filePath == null)
				filePath = cacheDir + attachFile.getFileName();
			File cacheFile = new File(filePath);
			String fileName = attachFile.getFileName();
			if (FileUtils.isImageFile(fileName)) {
				// The thumbnail name inserts the marker before a copy of the extension. For
				// example, ".../a.jpg" becomes ".../a.jpg(slImg).jpg", the name the download task
				// writes images to.
				String thumbPath = filePath + SLC_IMG
						+ filePath.substring(filePath.lastIndexOf("."));
				cacheFile = new File(thumbPath);
				if (cacheFile.exists()) {
					fileName = cacheFile.getName();
					filePath = thumbPath;
				} else {
					cacheFile = new File(filePath);
				}
			}
			// The tag lets the asynchronous load callback find this row through
			// listView.findViewWithTag, so it must be the same path that is passed to loadBitmap.
			imageView.setTag(filePath);
			if (cacheFile != null) {
				if (cacheFile.exists()) {
					if (FileUtils.isImageFile(fileName)) {
						// A non-null return is shown immediately; otherwise the placeholder stays
						// until the callback locates the row by its tag.
						Bitmap bitmap = ImageLoader.getInstance().loadBitmap(
								filePath, thumbSize,
								new ImageLoader.LoadCallback() {
									@Override
									public void onBitmapLoaded(Bitmap bitmap,
											String url) {
										ImageView targetView = (ImageView) listView
												.findViewWithTag(url);
										if (bitmap != null && targetView != null) {
											targetView.setImageBitmap(bitmap);
										}
									}
								});
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
						else
							imageView
									.setImageResource(R.drawable.image_scan_null);
						// Storing the resolved path lets item clicks and getAttachmentsList use
						// the cached copy of a remote attachment.
						if (attachFile.getFilePath() == null) {
							attachFile.setFilePath(filePath);
						}
						nameView.setText("");
					} else {
						imageView
								.setImageResource(R.drawable.attachment_file_def_image);
						nameView.setText(fileName);
						if (attachFile.getFilePath() == null) {
							attachFile.setFilePath(filePath);
						}
					}
				} else if (!isDownloading(position)) {
					if (FileUtils.isImageFile(fileName)) {
						imageView.setImageResource(R.drawable.image_scan_null);
						AttachmentDownloadTask task = new AttachmentDownloadTask(
								progressBar, position);
						task.execute(position);
						downloadTasks.add(task);
					} else {
						imageView.setImageResource(R.drawable.file_scan_null);
						nameView.setText(fileName);
						AttachmentDownloadTask task = new AttachmentDownloadTask(
								progressBar, position);
						task.execute(position);
						downloadTasks.add(task);
					}
				}
			}
			return v;
		}

		private Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				refreshAttachmentView();
				AttachmentAdapter.this.notifyDataSetChanged();
			}
		};
	}

	/**
	 * A row rebuilt while its file is still downloading starts no second download.
	 */
	private boolean isDownloading(int index) {
		for (AttachmentDownloadTask task : downloadTasks) {
			// Only unfinished tasks count, so a finished task for the same position does not
			// prevent a new download.
			if (task.index == index && task.getStatus() != AsyncTask.Status.FINISHED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads one remote attachment into cacheDir on a background thread. Images are saved under
	 * the thumbnail name, and progress is published once per buffer read.
	 */
	private class AttachmentDownloadTask extends AsyncTask<Integer, Integer, File> {

		int index;
		ProgressBar progressBar;
		double totalKb;
		AttachFile attachFile;
		boolean isRetry;

		public AttachmentDownloadTask(ProgressBar progressBar, int index) {
			this.progressBar = progressBar;
			this.index = index;
			// The attachment object is captured here so the task keeps writing to the same entry
			// even if later removals shift positions.
			this.attachFile = attachFiles.get(index);
		}

		@Override
		protected void onPreExecute() {
			// Images keep their placeholder and get no progress bar; only other files show one.
			if (FileUtils
					.isImageFile(attachFile.getFileActualUrl()))
				return;
			else
				progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected File doInBackground(Integer... index) {
			// A missing SD card, a null stream or a rejected target path returns null, which
			// onDownloadFinished treats as failure without rebinding.
			final String url = attachFile.getFileActualUrl();
			// 检查SDCard是否可用
			if (!FileUtils.isSdCardAvailable()) {
				ToastUtil.showToast(R.string.sdcard_unmounted, false);
				return null;
			}
			// 下载文件
			InputStream in = null;
			FileOutputStream out = null;
			// Images are requested with the SLC_IMG marker and other files with an empty one; the
			// marker is passed to HttpDownloader.openStream.
			if (FileUtils.isImageFile(url))
				in = HttpDownloader.openStream(url, SLC_IMG);
			else
				in = HttpDownloader.openStream(url, "");
			if (in == null) {
				ToastUtil.showToast("文件下载失败", false);
				return null;
			}
			// 缓存文件
			File cacheDirection = new File(cacheDir);
			if (!cacheDirection.exists()) {
				cacheDirection.mkdirs();
			}
			// For example, a name "a.jpg" with a URL ending ".jpg" gives cacheDir +
			// "a.jpg(slImg).jpg", the same thumbnail path that getView looks for.
			String targetFilePath = cacheDir + attachFile.getFileName();
			if (FileUtils.isImageFile(targetFilePath))
				targetFilePath += SLC_IMG
						+ url.substring(url.lastIndexOf("."));
			File targetFile = new File(targetFilePath);
			// The name comes from the attachment, so a name containing parent-directory segments
			// could resolve outside the cache; such a target is rejected and the stream is closed.
			if (!isInsideDirectory(targetFile, cacheDirection)) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				ToastUtil.showToast("文件下载失败", false);
				return null;
			}
			// The path is set before copying so that rows and clicks point at the cache file; the
			// FileNotFoundException branch resets it to null.
			attachFile.setFilePath(targetFilePath);

			byte[] buffer = new byte[1024];
			int flag = 0;
			int count = 0;
			try {
				try {
					// totalKb is the reported length in KB, and count goes up by one per read of
					// at most 1 KB. For example, 512000 bytes gives 500 KB, so 250 reads show
					// about 50 percent.
					totalKb = HttpDownloader.getContentLength() / 1024.0;
					if (!targetFile.exists()) {
						targetFile.createNewFile();
					}
					out = new FileOutputStream(targetFile);
					while ((flag = in.read(buffer)) != -1) {
						out.write(buffer, 0, flag);
						publishProgress(count++);
					}
					out.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					targetFile.delete();
					attachFile.setFilePath(null);
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException during the first copy starts one new task for the same
					// attachment on the main thread.
					if (!isRetry) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The attachment is looked up again because the list may have
								// changed since this task began; if it has been removed, no retry
								// starts. isRetry limits the retries to one.
								int current = attachFiles.indexOf(attachFile);
								if (current < 0) {
									return;
								}
								AttachmentDownloadTask task = new AttachmentDownloadTask(
										progressBar, current);
								task.isRetry = true;
								task.execute(current);
								downloadTasks.add(task);
							}
						});
					}
				}
			} finally {
				// 释放网络资源
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// targetFile is returned after caught errors too; the FileNotFoundException branch
			// deletes it so that this case reads as a failure.
			return targetFile;
		}

		/**
		 * Canonical paths resolve ".." segments and links before the comparison. The trailing
		 * separator stops a sibling from matching, so "/cache2/x" does not match base "/cache/".
		 * An IOException counts as outside.
		 */
		private boolean isInsideDirectory(File file, File directory) {
			try {
				String base = directory.getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					base += File.separator;
				}
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Converts the read count into a percentage of totalKb, as traced in doInBackground.
			progressBar.setProgress((int) ((values[0] / totalKb) * 100));
		}

		@Override
		protected void onPostExecute(File result) {
			onDownloadFinished(result);
		}

		protected void onDownloadFinished(File file) {
			progressBar.setVisibility(View.INVISIBLE);
			// Only a written file rebinds the list; otherwise the rebind would start the same
			// failing download again.
			if (file != null && file.exists()) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public View attachmentLayout;
	private LinearLayout buttonLayout;
	private Context context;
	private LayoutInflater inflater;
	private HorizontalListView listView;
	public View listLayout;
	public ImageButton showButton;
	public ImageButton imageButton;
	public ImageButton fileButton;
	public ImageButton recordButton;
	public FilePickerDialog fileSelector;
	private AttachmentAdapter adapter;
	private boolean editMode = false;
	public TextView countText;
	private AttachmentDeleteListener deleteListener;
	/**
	 * Marker inserted between the name and a copy of the extension for cached downloaded images;
	 * onItemClick tests paths for the same literal.
	 */
	private final String SLC_IMG = "(slImg)";
	private final String cacheDir = StoragePaths.IMAGE_CACHE_DIR;
	private final String recordDir = StoragePaths.RECORDING_CACHE_DIR;
	private Fragment fragment;
	private File photoFile;
	private RecorderDialog recorder;
	/**
	 * recordings is the list shown in the recorder dialog and is deduplicated by output file name;
	 * pendingRecordings holds the recordings made since this view was built.
	 */
	private List<VoiceRecorder> recordings = new ArrayList<>();
	private List<VoiceRecorder> pendingRecordings = new ArrayList<>();
	private List<AttachFile> recordAttachFiles = new ArrayList<>();
	private List<AttachFile> attachFiles = new ArrayList<>();
	/**
	 * Holds the remote URL, or else the local path, of each attachment added through the picker or
	 * addAttachFiles, and is used to skip duplicates.
	 */
	private List<String> attachPaths = new ArrayList<String>();// 用于处理扫描选中图片列表
	/**
	 * Created with the constructing thread's Looper, normally the main thread for a view, so
	 * posted runnables run where the adapter reads the lists.
	 */
	private Handler handler = new Handler();
	/**
	 * Every task started by a row or a retry is kept here so isDownloading can see unfinished
	 * ones.
	 */
	private List<AttachmentDownloadTask> downloadTasks;

	public DiscoverIssueAttachmentView(Context context) {
		super(context);
		init(context, null);
	}

	public DiscoverIssueAttachmentView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DiscoverIssueAttachmentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Inflates the layout, looks up the public buttons, and builds the recorder dialog and file
	 * picker as anonymous subclasses whose callbacks feed attachFiles. The adapter and click
	 * listeners are attached afterwards.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		View layout = inflater
				.inflate(
						R.layout.discoverissue_attachment_scrollview_layout,
						null);
		addView(layout);
		buttonLayout = (LinearLayout) layout
				.findViewById(R.id.attachment_buttonId);
		listView = (HorizontalListView) layout
				.findViewById(R.id.attachment_list);
		listLayout = layout.findViewById(R.id.attachment_list_layout);
		attachmentLayout = layout.findViewById(R.id.attachment_layout);
		showButton = (ImageButton) layout.findViewById(R.id.attachment_icon_show);
		imageButton = (ImageButton) layout.findViewById(R.id.attachment_icon_image);
		fileButton = (ImageButton) layout.findViewById(R.id.attachment_icon_file);
		recordButton = (ImageButton) layout.findViewById(R.id.attachment_icon_record);
		countText = (TextView) layout.findViewById(R.id.attachment_num_text);
		recorder = new RecorderDialog(context) {
			@Override
			public void onRecordingComplete(VoiceRecorder recorder) {
				if (recorder.getOutputFile() != null) {
					AttachFile attach=new AttachFile();
					attach.setAttachFileByFile(recorder.getOutputFile());

					// A recording is added only while fewer than ten attachments exist; recordings
					// is checked by file name so the same output file is not listed twice.
					if(attachFiles.size() < 10){
						attachFiles.add(attach);
						pendingRecordings.add(recorder);
						boolean isRepeat = false;		
						for(int i=0;i<recordings.size();i++){
							if(recorder.getOutputFile().getName().equals(recordings.get(i).getOutputFile().getName())){
								isRepeat = true;
							}
						}
						if (!isRepeat) {
							recordings.add(recorder);
						}
					}else{
						Toast.makeText(context,"附件不能超过10个",Toast.LENGTH_SHORT).show();
					}

					attachPaths.add(attach.getFilePath());
					refreshAttachmentView();
					adapter.notifyDataSetChanged();
					// Posts the dialog's refreshTask so that it runs after this callback returns.
					handler.post(DiscoverIssueAttachmentView.this.recorder.refreshTask);
				}
			}

			/***
			 * 删除录音时同步移除对应的附件
			 * 
			 * @param index
			 */
			@Override
			public void onRecordingRemove(int index) {
				if (recordings != null) {
					if (recordings.size() > 0 & recordings.get(index) != null) {
						if (recordings.get(index).getOutputFile() != null) {
							AttachFile attach=new AttachFile();
							attach.setAttachFileByFile(recordings.get(index).getOutputFile());
							for (int i = 0; i < attachFiles.size(); i++) {
								if (attach.getFilePath().equals(attachFiles.get(i).getFilePath())) {
									attachFiles.remove(i);
								}
							}
						}						
					}
				}
				recordings.remove(index);
				refreshAttachmentView();
				adapter.notifyDataSetChanged();
				handler.post(DiscoverIssueAttachmentView.this.recorder.refreshTask);
			}
		};
		// Forwards the uid of a recording deleted in the dialog to the host's delete listener.
		recorder.setRemoveListener(new RecorderDialog.RemoveListener() {
			@Override
			public void onRemove(String uid) {
				if (deleteListener != null) {
					deleteListener.onDeleteRequested(uid);
				}
			}
		});
		fileSelector = new FilePickerDialog(context) {
			@Override
			public void onSelectionChanged(ArrayList<File> selectedFiles) {
				// Files whose path is already a key are skipped. With an empty list and twelve new
				// files, ten are added and each of the remaining two shows the limit toast.
				for(File file:selectedFiles){
					if(attachPaths.contains(file.getPath()))
						continue;
					AttachFile attach = new AttachFile();
					attach.setAttachFileByFile(file);
					if (attachFiles.size() < 10) {
						attachPaths.add(file.getPath());
						attachFiles.add(attach);
					} else {
						Toast.makeText(context,"附件不能超过10个",Toast.LENGTH_SHORT).show();
					}
				}
				refreshAttachmentView();
				adapter.notifyDataSetChanged();
			}
		};
		// The picker calls onFileSelected with a deselected file so the matching attachment is
		// dropped.
		fileSelector.setOnFileSelectedListener(this);
		adapter = new AttachmentAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		imageButton.setOnClickListener(clickListener);
		fileButton.setOnClickListener(clickListener);
		recordButton.setOnClickListener(clickListener);
		downloadTasks = new ArrayList<>();
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.attachment_icon_image:
				// Leaving edit mode first hides the delete buttons before the chooser dialog
				// opens.
				if (editMode) {
					editMode = false;
					adapter.notifyDataSetChanged();
				}
				new DialogHelper.DialogBuilder(context)
						.showCloseIcon()
						.setTitleResource(R.string.operation)
						.setItems(
								context.getResources().getStringArray(
										R.array.population_photo),
								new DialogHelper.DialogBuilder.ItemClickListener() {

									@Override
									public boolean onChoice(
											AdapterView<?> parent, View view,
											int position, boolean isChecked) {
										switch (position) {
										// Camera option: a new image file is created and passed to
										// the camera as EXTRA_OUTPUT. The photo result comes back
										// to the fragment with request code 819.
										case 0:
											if (fragment != null) {
												Intent photoIntent = new Intent(
														MediaStore.ACTION_IMAGE_CAPTURE);
												photoFile = new File(
														FileUtils.newImagePath());
												try {
													if (!photoFile.exists()) {
														FileUtils
																.createFile(FileUtils
																		.newImagePath());
													}
												} catch (IOException e) {
													e.printStackTrace();
												}
												File file = new File(photoFile
														.getAbsolutePath());
												if (context
														.getApplicationInfo().targetSdkVersion > 23) {
													photoIntent
															.putExtra(
																	MediaStore.EXTRA_OUTPUT,
																	FileProvider
																			.getUriForFile(context,
																					context.getPackageName()
																							+ ".fileProvider",
																					file));
													photoIntent
															.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												} else {
													photoIntent
															.putExtra(
																	MediaStore.EXTRA_OUTPUT,
																	Uri.fromFile(file));
												}
												fragment.startActivityForResult(
														photoIntent,
														819);
											}
											break;
										case 1:
											if (fragment != null) {
												Intent intent = new Intent(
														context,
														DiscoverImageScanActivity.class);
												// The cast works because attachPaths is always
												// created as an ArrayList; the scan screen receives
												// the current keys as its preselection, and its
												// result returns with request code 1092.
												intent.putStringArrayListExtra("SelectedFile", (ArrayList<String>) attachPaths);
												fragment.startActivityForResult(intent, 1092);
											}
											break;
										default:
											break;
										}
										return false;
									}
								}).show();
				break;
			case R.id.attachment_icon_record:
				// Each open hands the dialog a new pair of empty lists, which replaces the lists
				// held in recordings and recordAttachFiles.
				recordings = new ArrayList<VoiceRecorder>();
				recordAttachFiles = new ArrayList<>();
				recorder.setRecordings(recordings);
				recorder.setAttachments(recordAttachFiles);
				recorder.setReadOnly(false);
				recorder.show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 刷新附件界面显示
	 */
	private void refreshAttachmentView() {
		// With attachments, both layouts show and the label carries the count, for example
		// "附件(3)"; with none, only the list is hidden and its space is kept.
		if (attachFiles.size() > 0) {
			attachmentLayout.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.VISIBLE);
			countText.setText("附件(" + attachFiles.size() + ")");
		} else {
			listLayout.setVisibility(View.INVISIBLE);
			countText.setText("附件");
		}
	}

	/**
	 * 添加附件
	 * @param attachFiles
	 */
	public void addAttachFiles(List<AttachFile> attachFiles) {
		if (attachFiles == null) {
			return;
		}
		for (AttachFile attach : attachFiles) {
			// The duplicate key is the remote URL when there is one, otherwise the local path,
			// which matches what the row delete removes.
			if (attachPaths.contains(attach.getFileActualUrl() == null ? attach.getFilePath() : attach.getFileActualUrl())) {
				continue; 
			}
			if (attach.getFileActualUrl() == null) {
				attachPaths.add(attach.getFilePath());
			} else {
				attachPaths.add(attach.getFileActualUrl());
			}
			if (this.attachFiles.size() < 10) {
				this.attachFiles.add(attach);
			} else {
				Toast.makeText(context,"附件不能超过10个",Toast.LENGTH_SHORT).show();
			}
		}
		refreshAttachmentView();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 添加语音
	 * @param attachments
	 */
	public void addRecordings(List<AttachFile> attachments) {
		// Only names ending in ".3gpp" are taken. Each gets a VoiceRecorder pointing at recordDir
		// plus the name, so the dialog can play the cached recording.
		for (AttachFile attach : attachments) {
			if (!attach.getFileName().endsWith(".3gpp") 
					|| attachPaths.contains(attach.getFileName())) {
				continue; 
			}
			VoiceRecorder recorder = new VoiceRecorder();
			recorder.setOutputFile(new File(recordDir + attach.getFileName()));
			recordings.add(recorder);
			recordAttachFiles.add(attach);
		}
	}

	
	
	/**
	 * Returns a File for every attachment that has a path, including downloaded copies of remote
	 * ones.
	 */
	public List<File> getAttachmentsList() {
		List<File> fileAttachments = new ArrayList<File>();
		for (AttachFile attach : attachFiles) {
			if (attach.getFilePath() != null) {
				fileAttachments.add(new File(attach.getFilePath()));
			}
		}
		return fileAttachments;
	}
	
	/**
	 * Returns only attachments without a remote URL, that is, the ones added locally that still
	 * need to be uploaded.
	 */
	public List<File> getAttachmentsListForUpdate() {
		List<File> fileAttachments = new ArrayList<File>();
		for (AttachFile attach : attachFiles) {
			if (attach.getFileActualUrl() != null) {
				continue;
			}
			fileAttachments.add(new File(attach.getFilePath()));
		}
		return fileAttachments;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Entering edit mode rebinds every row so each one shows and shakes its delete button.
		editMode = true;
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In edit mode, a tap only leaves edit mode and does not open the item.
		if (editMode) {
			editMode = false;
			adapter.notifyDataSetChanged();
		} else {
			String filePath = attachFiles.get(position).getFilePath();
			if (FileUtils.isImageFile(filePath)) {
				// A cached thumbnail opens the viewer with the thumbnail, the remote URL and the
				// full-size cache path, and the attachment's path is then switched to that
				// full-size path.
				if (filePath.contains("(slImg)")) {
					Intent intent = new Intent(context,ViewImageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.putExtra("cachePath", filePath);
					intent.putExtra("view_image_url", attachFiles.get(position).getFileActualUrl());
					intent.putExtra("view_image_data", cacheDir + attachFiles.get(position).getFileName());
					attachFiles.get(position).setFilePath(cacheDir + attachFiles.get(position).getFileName());
					context.startActivity(intent);
				}else{
					ToastUtil.openFile(filePath, context);
				}
			} else if (FileUtils.isThreeGpFile(filePath)) {
				// Recordings made since the view was built take priority; otherwise the loaded
				// recordings are shown, in a read-only dialog.
				if(pendingRecordings.size() > 0){
					recorder.setRecordings(pendingRecordings);
				} else{
					recorder.setRecordings(recordings);
				}
				recorder.setAttachments(recordAttachFiles);
				recorder.setReadOnly(true);
				recorder.show();
			}
		}
	}

	/**
	 * Disables the add buttons, the long-press edit mode and the recorder, while leaving taps to
	 * open attachments working.
	 */
	public void disableInput() {
		showButton.setEnabled(false);
		imageButton.setEnabled(false);
		fileButton.setEnabled(false);
		listView.setOnItemLongClickListener(null);
		recorder.setBusy(true);
		recordButton.setEnabled(false);
	}

	public void setPostDeleteRequestListener(AttachmentDeleteListener listener) {
		this.deleteListener = listener;
	}

	/**
	 * Returns the live list, so changes made by a caller also change what the adapter shows.
	 */
	public List<AttachFile> getAttachFiles(){
		return attachFiles;
	}
	
	@Override
	public void onFileSelected(File deleteFile) {
		// Removes the first entry whose local path equals the deselected file, together with its
		// key.
		for (int i = 0; i < attachFiles.size(); i++) {
			if (deleteFile.getPath().equals(attachFiles.get(i).getFilePath())) {
				attachFiles.remove(i);
				attachPaths.remove(deleteFile.getPath());
				break;
			}
		}
	}

	@Override
	public void onPostDelete(String id) {
		Log.d("test", "postDeleteRecorderRequest");
		Log.d("test", "deleteRecordFilePosition:" + id);
		Log.d("test", "deleteRecordFileId:" + id);
		// Removes every entry whose id matches the deleted id, then updates the count and the
		// recorder dialog.
		for(int i=0; i<attachFiles.size();i ++){
			if(attachFiles.get(i).getId().equals(id)){
				Log.d("test", "deleteRecordFileName:" + attachFiles.get(i).getFileName());
				attachFiles.remove(i);
			}
		}
		refreshAttachmentView();
		adapter.notifyDataSetChanged();
		handler.post(recorder.refreshTask);
	}

	/**
	 * Takes a View visibility constant and applies it to both the button row and the show button.
	 */
	public void setButtonLayoutVisible(int visibility){
		buttonLayout.setVisibility(visibility);
		showButton.setVisibility(visibility);
	}

}
