/*
 * A LinearLayout widget that shows a horizontal strip of attachments and lets the user add photos,
 * videos and picked files, remove them in a select mode, and open them on tap. attachFiles holds
 * the shown items and is what AttachmentAdapter reads. filePaths holds one de-duplication key per
 * item: the local path for local files and the server URL for server files. Server items whose
 * file is not in fileDir are downloaded by DownloadTask while their row is bound, and the adapter
 * is refreshed when the download ends. Camera and preview requests go through the Activity given
 * to setActivity, and addCapturedFile relies on capturedFile from the last capture.
 */
package com.aldelin.sgcp.widget.attachments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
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
import com.aldelin.sgcp.util.image.ImageLoader;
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
 * 附件控件
 */
@SuppressLint("NewApi")
public class AttachmentView1 extends LinearLayout implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, FilePickerDialog.OnFileSelectedListener {

    private HorizontalListView attachmentList;
    private ImageButton btnImage;
    private ImageButton btnFile;
    private ImageButton btnVideo;
    private ImageButton btnShow;
    private AttachmentAdapter adapter;
    /**
     * Directory used as the video capture target, as the download target, and as the fallback
     * location for a server item that has no local path yet.
     */
    private final String fileDir = StoragePaths.IMAGE_CACHE_DIR;
    /**
     * Set by the photo and video branches of clickListener before the camera starts. It is read
     * later by addCapturedFile.
     */
    private File capturedFile;
    private FilePickerDialog filePicker;
    /**
     * Tracks whether attachmentLayout is shown. Only the show button flips it.
     */
    private boolean expanded = false;
    /**
     * Items in display order. AttachmentAdapter positions and DownloadTask positions index into
     * this list.
     */
    private List<AttachFile> attachFiles = new ArrayList<AttachFile>();
    private LayoutInflater inflater;
    /**
     * Keys used to skip duplicates. A local file adds its path, and a server file adds its URL.
     * The delete handler removes the matching key, so the same file can be added again after it is
     * deleted.
     */
    private List<String> filePaths = new ArrayList<String>();
    private View listLayout;
    private View attachmentLayout;
    /**
     * Every DownloadTask started by this view. isDownloading scans it so a rebound row does not
     * start a second download for the same position.
     */
    private List<DownloadTask> downloadTasks;
    /**
     * A no-argument Handler is bound to the Looper of the thread that builds the view. Runnables
     * posted from the delete button and from a failed download run on that thread.
     */
    private Handler handler = new Handler();
    private TextView countText;
    private Activity activity;
    private Context context;
    /**
     * Optional. It is told the id of each server item removed with the delete button.
     */
    private PostDeleteListener deleteListener;
    public LinearLayout selectLayout;
    private View handBarLayout;
    /***
     * 活动入口
     * @param activity
     */
    public void setActivity(Activity activity) {
        // The camera and image-preview branches start activities only when this is non-null, so
        // they do nothing until it is set. Results arrive at this activity with request code 819
        // for capture and 1092 for preview.
        this.activity = activity;
    }

    public AttachmentView1(Context context) {
        super(context);
        init(context, null);
    }

    public AttachmentView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AttachmentView1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Shared by all three constructors. It inflates the layout, looks up the child views, creates
     * the picker and adapter, and wires the listeners.
     */
    private void init(final Context context, AttributeSet attrs) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent and then added as this view's only child.
        View view = inflater.inflate(R.layout.attachment_scrollview_layout, null);
        addView(view);

        attachmentList = (HorizontalListView) view.findViewById(R.id.attachment_list);
        listLayout = view.findViewById(R.id.attachment_list_layout);
        handBarLayout=view.findViewById(R.id.ll_hand_bar_layout);
        attachmentLayout = view.findViewById(R.id.attachment_layout);
        btnShow = (ImageButton) view.findViewById(R.id.attachment_icon_show);
        btnImage = (ImageButton) view.findViewById(R.id.attachment_icon_image);
        btnFile = (ImageButton) view.findViewById(R.id.attachment_icon_file);
        countText = (TextView) view.findViewById(R.id.attachment_num_text);
        btnVideo = (ImageButton) view.findViewById(R.id.attachment_icon_video);
        selectLayout = (LinearLayout) view.findViewById(R.id.select_attachement_layout);

        // The anonymous picker appends each newly chosen file. adapter is assigned only after this
        // block, but the callback reads it when a selection changes, and by then it is set.
        filePicker = new FilePickerDialog(context) {
            @Override
            public void onSelectionChanged(ArrayList<File> selectedFiles) {
                for (File file : selectedFiles) {
                    // A path already in filePaths is skipped. Choosing the same file twice
                    // therefore adds it once.
                    if (filePaths.contains(file.getPath())) {
                        continue;
                    }
                    AttachFile attachFile = new AttachFile();
                    attachFile.setAttachFileByFile(file);
                    filePaths.add(file.getPath());
                    attachFiles.add(attachFile);
                }
                refreshCount();
                adapter.notifyDataSetChanged();
            }
        };
        filePicker.setOnFileSelectedListener(this);
        adapter = new AttachmentAdapter();
        attachmentList.setAdapter(adapter);
        attachmentList.setOnItemLongClickListener(this);
        attachmentList.setOnItemClickListener(this);
        btnShow.setOnClickListener(clickListener);
        btnImage.setOnClickListener(clickListener);
        btnFile.setOnClickListener(clickListener);
        btnVideo.setOnClickListener(clickListener);
        downloadTasks = new ArrayList<DownloadTask>();
    }

    /**
     * One listener serves the show, image, file and video buttons and branches on the view id.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.attachment_icon_show:
                    // Toggles between INVISIBLE and VISIBLE, with a matching icon. INVISIBLE keeps
                    // the strip's space in the layout.
                    if (expanded) {
                        expanded = false;
                        attachmentLayout.setVisibility(View.INVISIBLE);
                        btnShow.setImageResource(R.drawable.attachment_icon_normal);
                    } else {
                        expanded = true;
                        attachmentLayout.setVisibility(View.VISIBLE);
                        btnShow.setImageResource(R.drawable.attachment_icon_press);
                    }
                    break;
                case R.id.attachment_icon_image:
                    // Leaving select mode and refreshing the list hides the delete badges before
                    // the photo dialog opens.
                    if (selectMode) {
                        selectMode = false;
                        adapter.notifyDataSetChanged();
                    }
                    // The dialog items come from a string-array resource. Position 0 captures a
                    // photo and position 1 opens the preview screen.
                    new DialogHelper.DialogBuilder(context)
                            .showCloseIcon()
                            .setTitleResource(R.string.operation)
                            .setItems(
                                    context.getResources().getStringArray(R.array.population_photo),
                                    new DialogHelper.DialogBuilder.ItemClickListener() {

                                        @Override
                                        public boolean onChoice(AdapterView<?> parent, View view,
                                                int position, boolean isLongPress) {
                                            switch (position) {

                                                case 0:// 拍照
                                                    if (activity != null) {
                                                        Intent intent = new Intent(
                                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                                        // The output file is chosen before the camera
                                                        // starts, so addCapturedFile can later wrap the same
                                                        // File.
                                                        capturedFile = new File(
                                                                FileUtils.newImagePath());
                                                        try {
                                                            if (!capturedFile.exists()) {
                                                                FileUtils.createFile(FileUtils
                                                                        .newImagePath());
                                                            }
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        File file = new File(capturedFile
                                                                .getAbsolutePath());
                                                        // Apps targeting above API 23 pass a FileProvider
                                                        // content URI under the authority
                                                        // "<package>.fileProvider", plus a read grant. Older
                                                        // targets pass a plain file URI.
                                                        if (context.getApplicationInfo().targetSdkVersion > 23) {
                                                            intent.putExtra(
                                                                    MediaStore.EXTRA_OUTPUT,
                                                                    android.support.v4.content.FileProvider.getUriForFile(
                                                                            context,
                                                                            context.getPackageName()
                                                                                    + ".fileProvider",
                                                                            file));
                                                            intent.addFlags(
                                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        } else {
                                                            intent.putExtra(
                                                                    MediaStore.EXTRA_OUTPUT,
                                                                    Uri.fromFile(file));
                                                        }

                                                        // Photo capture and video capture both use request
                                                        // code 819.
                                                        activity
                                                                .startActivityForResult(intent,
                                                                        819);
                                                    }
                                                    break;
                                                case 1:// 预览图片
                                                    if (activity != null) {
                                                        Intent intent = new Intent(context,
                                                                ImageScanActivity.class);
                                                        // The current de-duplication keys, meaning local
                                                        // paths and server URLs, are handed to
                                                        // ImageScanActivity as its initial selection.
                                                        intent.putStringArrayListExtra("SelectedFile", (ArrayList<String>)filePaths);
                                                        activity.startActivityForResult(intent, 1092);
                                                    }
                                                    break;
                                            }
                                            return false;
                                        }
                                    }).show();
                    break;
                // Leaves select mode and then opens the file picker. Results come back through
                // onSelectionChanged and onFileSelected.
                case R.id.attachment_icon_file:
                    if (selectMode) {
                        selectMode = false;
                    }
                    filePicker.show();
                    break;
                case R.id.attachment_icon_video:
                    Intent intentv = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // The video file is named from the current timestamp with an ".mp4" suffix
                    // inside fileDir.
                    try {
                        // If the file cannot be created, no capture is started.
                        capturedFile = FileUtils.createFile(fileDir + FileUtils.currentTimestamp()
                                + ".mp4");
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                        break;
                    }
                    if (capturedFile == null) {
                        break;
                    }
                    File file = new File(capturedFile.getAbsolutePath());
                    // 设定视频文件的储存路径和其他项目
                    if (context.getApplicationInfo().targetSdkVersion > 23) {
                        // Same URI choice as the photo branch: a FileProvider URI for targets
                        // above API 23, otherwise a file URI.
                        intentv.putExtra(MediaStore.EXTRA_OUTPUT,
                                android.support.v4.content.FileProvider.getUriForFile(context, context.getPackageName()
                                        + ".fileProvider", file));
                        intentv.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intentv.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    }
                    // Passing 0 for EXTRA_VIDEO_QUALITY requests the low-quality setting.
                    intentv.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    // The output file is created before this check, so with no activity the file
                    // exists but no recording starts.
                    if (activity != null) {
                        activity.startActivityForResult(intentv, 819);
                    }
                    break;
            }
        }

    };

    /**
     * Syncs the header with the list size. For example, three items show the list and set the text
     * to "附件(3)". An empty list hides only the list row, leaves attachmentLayout as it is, and
     * shows the bare label.
     */
    private void refreshCount() {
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
     * Merges items supplied from outside. A null list is ignored. The count and adapter are
     * refreshed once, after the whole loop.
     */
    public void addAttachFiles(List<AttachFile> fileList) {
        if (fileList == null) {
            return;
        }
        for (AttachFile file : fileList) {
            if (filePaths.contains(file.getFilePath())) {
                continue;// 去掉本地路径已存在的文件
            }
            // An item without a server URL is keyed by its local path. An item with a URL is keyed
            // by that URL.
            if (file.getFileActualUrl() == null) {
                filePaths.add(file.getFilePath());// 将本地文件路径都添加到filePaths
            } else {
                // A server item is skipped if its URL is already present or if its name ends in
                // ".3gpp". Such items never reach attachFiles.
                if (filePaths.contains(file.getFileActualUrl()) || file.getFileName().endsWith(".3gpp")) {
                    continue;
                }
                filePaths.add(file.getFileActualUrl());
            }
            attachFiles.add(file);// 将带AttachFile的添加到attachFiles
        }
        refreshCount();
        adapter.notifyDataSetChanged();
    }

    /**
     * Wraps capturedFile from the last camera or video launch and appends it. No key is added to
     * filePaths here. Call this only after the capture that set capturedFile has finished.
     */
    public void addCapturedFile() {
        AttachFile attachFile = new AttachFile();
        attachFile.setAttachFileByFile(capturedFile);
        attachFiles.add(attachFile);
        refreshCount();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns every item that has a local path. This includes server items whose path was filled
     * in by a download or by a row bind.
     */
    public List<File> getAttachmentsList() {
        List<File> files = new ArrayList<File>();
        for (AttachFile attachFile : attachFiles) {
            if (attachFile.getFilePath() != null) {
                files.add(new File(attachFile.getFilePath()));
            }
        }
        return files;
    }

    /**
     * Returns only items without a server URL, meaning files added locally. Items that came from
     * the server are left out whether or not they were downloaded.
     */
    public List<File> getAttachmentsListForUpdate() {
        List<File> files = new ArrayList<File>();
        for (AttachFile attachFile : attachFiles) {
            if (attachFile.getFileActualUrl() != null) {

            } else {
                files.add(new File(attachFile.getFilePath()));
            }
        }
        return files;
    }

    /**
     * A new row view is built for each bind, and convertView is ignored. Each row shows a
     * thumbnail or icon, a name, a delete badge and a progress bar.
     */
    private class AttachmentAdapter extends BaseAdapter {
        /**
         * Both deleteButton and nameText are overwritten on every getView call, so they always
         * refer to the most recently bound row.
         */
        ImageView deleteButton;
        /**
         * Requested thumbnail size. It starts at 240x240 and is replaced by the first measured
         * item size.
         */
        Point imageSize = new Point(240, 240);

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

        TextView nameText;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The row's item is captured here, so the delete runnable can find the item even if
            // positions have shifted.
            final AttachFile attachFile = (AttachFile) getItem(position);
            View view = inflater.inflate(R.layout.attachment_item_layout, null);
            nameText = (TextView) view.findViewById(R.id.attachment_item_name);
            MyImageView imageView = (MyImageView) view.findViewById(R.id.attachment_item);
            deleteButton = (ImageView) view.findViewById(R.id.attachment_item_delete);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clickView) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // position is looked up from the row's item when the removal runs. Server files report
                            // their id to the listener before removal, and local files are also
                            // dropped from the picker's selection so they can be picked again.
                            int position = attachFiles.indexOf(attachFile);
                            if (position < 0) {
                                return;
                            }
                            if (attachFiles.get(position).getFileActualUrl() != null) {
                                if (deleteListener != null) {
                                    deleteListener.onPostDelete(attachFiles.get(position).getId());
                                }
                                filePaths.remove(attachFiles.get(position).getFileActualUrl());
                            } else {
                                filePaths.remove(attachFiles.get(position).getFilePath());
                                filePicker.selectedFiles.remove(attachFiles.get(position)
                                        .convertToFile());
                            }
                            attachFiles.remove(position);
                            // The count and list refresh are posted through handler.
                            handler.post(refreshRunnable);
                        }
                    });
                }
            });
            imageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasured(int width, int height) {
                    // While either coordinate is still the initial 240, the measured size replaces
                    // it. Later measurements leave it alone.
                    if (imageSize.x == 240 || imageSize.y == 240) {
                        imageSize.set(width, height);
                    }
                }
            });
            ProgressBar progressBar = (ProgressBar) view
                    .findViewById(R.id.attachment_progressBar);
            // In select mode every rebound row shows its delete badge and shakes it.
            if (selectMode) {
                deleteButton.setVisibility(View.VISIBLE);
                ToastUtil.shake(deleteButton);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
            }
            // A server item with no local path is looked up as fileDir plus its file name.
            String filePath = attachFile.getFilePath();
            if (filePath == null) {
                filePath = fileDir + attachFile.getFileName();
            }
            File file = new File(filePath);
            String fileName = attachFile.getFileName();
            // The path tag lets the asynchronous image callback find this row's ImageView again
            // through findViewWithTag.
            imageView.setTag(filePath);
            // A file that is already on disk is shown directly. Its path is also written back into
            // the item, so clicks and the list getters see it.
            if (file.exists()) {
                if (FileUtils.isImageFile(fileName)) {
                    // loadBitmap returns a bitmap right away when it has one. Otherwise it returns
                    // null and delivers the bitmap later through the callback.
                    Bitmap bitmap = ImageLoader.getInstance().loadBitmap(filePath, imageSize,
                            new ImageLoader.LoadCallback() {

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, String filePath) {
                                    // If the row was rebuilt or scrolled away, no view carries
                                    // this tag, the lookup returns null, and the bitmap is
                                    // dropped.
                                    ImageView imageView = (ImageView) attachmentList
                                            .findViewWithTag(filePath);
                                    if (bitmap == null || imageView == null) {
                                        return;
                                    }
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                    // When no bitmap is available yet, the placeholder is shown until the callback
                    // replaces it.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.image_scan_null);
                    }
                    if (attachFile.getFilePath() == null) {
                        attachFile.setFilePath(filePath);
                    }
                    nameText.setText("");
                } else if (fileName.endsWith(".3gp")) {
                    // For "clip.3gp" this yields "vedio.3gp". The row shows the original name with
                    // the default video icon.
                    String videoName = "vedio" + fileName.substring(fileName.indexOf("."), fileName.length()
                            );
                    String displayName = fileName;
                    nameText.setText(displayName);
                    imageView.setImageResource(R.drawable.attachment_file_def_video);
                    if (attachFile.getFilePath() == null) {
                        attachFile.setFilePath(filePath);
                    }
                } else {
                    // Files that are neither images nor ".3gp" show a generic icon and their name.
                    imageView.setImageResource(R.drawable.attachment_file_def_image);
                    nameText.setText(fileName);
                    if (attachFile.getFilePath() == null) {
                        attachFile.setFilePath(filePath);
                    }
                }
            } else if (!isDownloading(position)) {
                // A missing file starts a download for this position unless one is still running.
                // Images first show the placeholder, and ".3gp" files keep the default item image.
                if (FileUtils.isImageFile(fileName)) {
                    imageView.setImageResource(R.drawable.image_scan_null);
                    // The task is given this row's progress bar and this position. The position is
                    // also how isDownloading recognises the task later.
                    DownloadTask downloadTask = new DownloadTask(progressBar, position);
                    downloadTask.execute(position);
                    downloadTasks.add(downloadTask);
                } else if (fileName.endsWith(".3gp")) {
                    DownloadTask downloadTask = new DownloadTask(progressBar, position);
                    downloadTask.execute(position);
                    downloadTasks.add(downloadTask);
                } else {
                    // Non-image, non-".3gp" files also show a generic placeholder icon and their
                    // name while they download.
                    imageView.setImageResource(R.drawable.file_scan_null);
                    nameText.setText(fileName);
                    DownloadTask downloadTask = new DownloadTask(progressBar, position);
                    downloadTask.execute(position);
                    downloadTasks.add(downloadTask);
                }
            }
            return view;
        }

        /**
         * Posted after a delete, so the header count and the list update after attachFiles has
         * changed.
         */
        private Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshCount();
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Set by a long press. While true, rows show delete badges, and the next item tap only clears
     * it.
     */
    private boolean selectMode = false;

    /**
     * A long press on any item switches on select mode and rebinds all rows so their delete badges
     * appear.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectMode = true;
        adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // In select mode, a tap only clears the mode. Nothing is opened.
        if (selectMode) {
            selectMode = false;
            adapter.notifyDataSetChanged();
            return;
        }
        String filePath = attachFiles.get(position).getFilePath();
        if (FileUtils.isImageFile(filePath)) {
            // Only files downloaded by DownloadTask carry the "(slImg)" marker in their path.
            // These open in ViewImageActivity with the cached path, the server URL and the plain
            // fileDir-plus-name path.
            if (filePath.contains("(slImg)")) {
                Intent intentImg = new Intent(context, ViewImageActivity.class);
                intentImg.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intentImg.putExtra("cachePath", filePath);
                intentImg.putExtra("view_image_url", attachFiles.get(position).getFileActualUrl());
                intentImg.putExtra("view_image_data", fileDir + attachFiles.get(position).getFileName());
                // The item's path is switched to fileDir plus the file name before the viewer
                // starts. Later binds and clicks then use that path instead of the marked one.
                attachFiles.get(position).setFilePath(fileDir + attachFiles.get(position).getFileName());
                context.startActivity(intentImg);
            } else {
                // Images without the marker, such as local or captured files, are passed to
                // ToastUtil.openFile.
                ToastUtil.openFile(filePath, context);
            }
        }
        // Videos play in PlayVideoActivity only when the file exists locally. Otherwise a toast
        // asks the user to download it first.
        if (FileUtils.isVideoFile(filePath)) {
            if (new File(filePath).exists()) {
                try {
                    Intent intent = new Intent(getContext(), PlayVideoActivity.class);
                    intent.putExtra("path", filePath);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else {
                ToastUtil.showToast("文件不在本地，请下载后查看", false);
            }

        }
    }

    /**
     * Turns the widget read-only. All four buttons are disabled and long press no longer enters
     * select mode. Taps on items still open files.
     */
    public void disableButtons() {
        btnShow.setEnabled(false);
        btnImage.setEnabled(false);
        btnFile.setEnabled(false);
        btnVideo.setEnabled(false);
        attachmentList.setOnItemLongClickListener(null);
    }

    /**
     * A row rebuilt while its file is still downloading starts no second download.
     */
    private boolean isDownloading(int position) {
        for (DownloadTask downloadTask : downloadTasks) {
            if (downloadTask.position == position && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the server file for one position into fileDir off the main thread. It reports
     * progress to the row's bar and refreshes the adapter when done. The item is read by position,
     * so the position must still point at the same item when the task runs.
     */
    private class DownloadTask extends AsyncTask<Integer, Integer, File> {

        ProgressBar progressBar;
        /**
         * Content length in kilobytes, the divisor for progress.
         */
        double totalSizeKb;
        int position;
        /**
         * True only for the single follow-up task started after an interrupted read. That task
         * starts no further retry.
         */
        boolean isRetry;

        public DownloadTask(ProgressBar progressBar, int position) {
            this.progressBar = progressBar;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            // Image downloads keep the progress bar hidden. Other types show it.
            if (FileUtils.isImageFile(attachFiles.get(position).getFileActualUrl())) {
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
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
            onDownloadFinished(result);
        }

        /**
         * Runs on the background thread. It fails with a toast and a null result if storage is
         * unavailable, the stream cannot be opened, or the target resolves outside fileDir.
         */
        protected File downloadFile(Integer... params) {
            String urlPath = attachFiles.get(params[0]).getFileActualUrl();
            if (!FileUtils.isSdCardAvailable()) {
                ToastUtil.showToast(R.string.sdcard_unmounted, false);
                return null;
            }
            InputStream inputStream = HttpDownloader.openStream(urlPath, "(slImg)");
            if (inputStream == null) {
                ToastUtil.showToast("文件下载失败", false);
                return null;
            }
            FileOutputStream outputStream = null;
            File fileDirmeire = new File(fileDir);
            if (!fileDirmeire.exists()) {
                fileDirmeire.mkdirs();
            }
            // Image files get the "(slImg)" marker plus the URL's extension. For example, name
            // "a.jpg" with URL ".../x.png" becomes "a.jpg(slImg).png".
            String filePathName = fileDir + attachFiles.get(params[0]).getFileName();
            if (FileUtils.isImageFile(filePathName)) {
                filePathName += "(slImg)" + urlPath.substring(urlPath.lastIndexOf("."));
            }
            // 给图片添加标记
            File file = new File(filePathName);
            // The name comes from the server item, so the resolved path is checked against fileDir
            // before anything is written.
            if (!isInsideFileDir(file)) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ToastUtil.showToast("文件下载失败", false);
                return null;
            }
            // The item's path is set before the bytes are written. A row bound during the download
            // therefore looks for this file.
            attachFiles.get(params[0]).setFilePath(filePathName);
            byte[] buffer = new byte[1024];
            try {
                totalSizeKb = HttpDownloader.getContentLength() / 1024.0;
                if (!file.exists()) {
                    file.createNewFile();
                }
                outputStream = new FileOutputStream(file);
                int size, progress = 0;
                while ((size = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, size);
                    // Progress counts read calls, and each call reads at most 1024 bytes. The
                    // count is therefore roughly the number of kilobytes read.
                    publishProgress(progress++);
                }
                outputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // 下载中断时重新下载
                e.printStackTrace();
                // An interrupted read starts one fresh task for the same position on the main
                // thread, and that task opens the stream again and rewrites the file from the start.
                if (!isRetry) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DownloadTask downloadTask = new DownloadTask(progressBar, position);
                            downloadTask.isRetry = true;
                            downloadTask.execute(position);
                            downloadTasks.add(downloadTask);
                        }
                    });
                }
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The File is returned even after an IOException. onDownloadFinished decides whether
            // to refresh based on whether the file exists.
            return file;
        }

        /**
         * Adding the separator to the base path makes a sibling directory whose name starts with
         * the same text fail the prefix test. Canonical paths resolve segments such as "..". Any
         * IOException counts as outside.
         */
        private boolean isInsideFileDir(File file) {
            try {
                String base = new File(fileDir).getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        protected void updateProgress(Integer... values) {
            // Converts the read count to a percentage of the total size. For example, 50 reads of
            // a 200 KB file gives 50 / 200 * 100 = 25.
            progressBar.setProgress((int) (values[0] * 1.0 / totalSizeKb * 100));
        }

        protected void onDownloadFinished(File result) {
            // The list is refreshed so the row rebinds and shows the downloaded file. A null
            // result or a file that was never written leaves the list as it is.
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null && result.exists()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setPostDeleteRequestListener(PostDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Implemented by the host to act on the server id of a deleted server-side attachment.
     */
    public interface PostDeleteListener {
        public void onPostDelete(String id);
    }

    /**
     * Returns the live list that backs the adapter, not a copy.
     */
    public List<AttachFile> getAttachFiles() {
        return attachFiles;
    }

    /**
     * Picker callback for a single file. If an item with that exact local path exists, the item
     * and its key are removed, and the loop stops after the first match.
     */
    @Override
    public void onFileSelected(File filePath) {
        for (int i = 0; i < attachFiles.size(); i++) {
            if (filePath.getPath().equals(attachFiles.get(i).getFilePath())) {
                attachFiles.remove(i);
                filePaths.remove(filePath.getPath());
                break;
            }
        }
    }
}
