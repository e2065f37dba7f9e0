/*
 * Builds a form field that pairs a text input with a list of audio attachments. New recordings
 * arrive from RecorderDialog2 through onRecorderAdded, and server attachments arrive through
 * loadAttachFiles. Both paths append to recorders and attachFiles together, so index i of one
 * matches index i of the other. RecorderListAdapter draws the recorders and starts a
 * DownloadAudioTask for any row whose local file is missing. It also drives one shared play/remove
 * dialog, whose target row is dialogPosition. Each change to the lists posts updateRunnable, so
 * the count label and the list refresh on the handler's thread.
 */
package com.aldelin.sgcp.widget.attachments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.file.HttpDownloader;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;
import com.aldelin.sgcp.util.sound_recorder.RecorderDialog2;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InputViewWithMP3Recorder extends LinearLayout {

    private String hint;
    private boolean required;
    private int maxLength;
    private String title;
    private int inputLines;
    /**
     * Only the record button's id has a branch here, so a click on either of the other two buttons
     * that share this listener does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.inputrecorder_icon_btn) {
                soundRecorder.showDialog();
            }
        }
    };
    private RecorderListAdapter adapter;
    public ImageButton recorderButton;
    public ImageButton videoButton;
    public ImageButton photoButton;
    private ListViewInScrollView recorderListView;
    private TextView recorderNumView;
    private TextView titleView;
    private TextView rateView;
    private EditText inputEditText;
    private RecorderDialog2 soundRecorder;
    private Context context;
    private LinearLayout contentLayout;
    private LayoutInflater inflater;
    private String contentType;
    private Fragment fragment;
    private final String androidNamespace = "http://schemas.android.com/apk/res/android";
    private final String recordDirectory = StoragePaths.RECORDING_CACHE_DIR;
    private int iconHeight = 45;
    /**
     * recorders and attachFiles are parallel lists: each add, remove and clear touches both at the
     * same index, and the adapter reads attachFiles.get(position) for the recorder at position.
     */
    private List<AudioRecordPlayer> recorders = new ArrayList<AudioRecordPlayer>();
    private List<AttachFile> attachFiles = new ArrayList<AttachFile>();
    /**
     * Holds the names of attachments added by loadAttachFiles. It is used to skip duplicates there
     * and to tell loaded entries apart from new local recordings in getRecordersForUpdate.
     */
    private List<String> attachFileNames = new ArrayList<String>();
    /**
     * Bound to the thread that builds the view, so posted updates run on the thread that may touch
     * these views.
     */
    private Handler handler = new Handler();
    /**
     * Holds the tasks started by getView so that clearRecorders can cancel them.
     */
    private List<DownloadAudioTask> downloadTasks = new ArrayList<DownloadAudioTask>();
    private boolean disabled; // 该控件是否处于禁用状态
    private PostDeleteRequestListener deleteListener;

    /**
     * Shared refresh step that redraws the count label and rebinds the list from the current
     * recorders.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            setRecorderNums(recorders.size());
            adapter.notifyDataSetChanged();
        }
    };

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public String getmContentType() {
        return contentType;
    }

    public void setInputLine(int inputLines) {
        this.inputLines = inputLines;
        inputEditText.setLines(this.inputLines);
    }

    /**
     * Any value other than "content" gets the bordered background; contentType must not be null
     * because equals is called on it.
     */
    public void setmContentType(String contentType) {
        this.contentType = contentType;
        if (contentType.equals("content")) {
            contentLayout.setBackground(null);
        } else {
            contentLayout
                    .setBackground(getResources().getDrawable(R.drawable.inputview_with_recorder_bg));
        }
    }

    public void setTitleVisible(boolean b) {
        if(b){
            titleView.setVisibility(VISIBLE);
        }else{
            titleView.setVisibility(GONE);
        }
    }

    public InputViewWithMP3Recorder(Context context) {
        super(context);
        init(context, null);
    }

    public InputViewWithMP3Recorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InputViewWithMP3Recorder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Inflates the layout, binds the child views and then applies the XML attributes.
     * soundRecorder and the adapter are created at the end of every constructor path, before any
     * click or list binding can use them.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.new_inputview_with_recorder, null);
        addView(view);

        inputEditText = (EditText) view.findViewById(R.id.inputrecorder_edittext);
        titleView = (TextView) view.findViewById(R.id.inputrecorder_title);
        recorderButton = (ImageButton) view.findViewById(R.id.inputrecorder_icon_btn);
        videoButton = (ImageButton) view.findViewById(R.id.inputvideo_icon_btn);
        photoButton = (ImageButton) view.findViewById(R.id.inputphoto_icon_btn);
        recorderListView = (ListViewInScrollView) view.findViewById(R.id.inputrecorder_list);
        recorderNumView = (TextView) view.findViewById(R.id.inputrecoder_num);
        rateView = (TextView) view.findViewById(R.id.rateMap);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_layoutId);

        iconHeight = context.getResources().getDimensionPixelSize(R.dimen.requiredicon_height);
        if (null != attrs) {
            // getAttributeResourceValue returns the fallback when android:hint is absent or is
            // literal text rather than a resource reference, so the use_recorder string is shown
            // in those cases.
            hint = context.getString(attrs.getAttributeResourceValue(androidNamespace, "hint",
                    R.string.use_recorder));
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.InputViewWithRecorder);
            // 按InputViewWithRecorder样式属性的下标读取
            required = array.getBoolean(2, false);
            // 0 is the default for maxLength and inputLines and means the EditText is left as it
            // is; both are checked below.
            maxLength = array.getInt(1, 0);
            title = array.getString(3);
            inputLines = array.getInt(0, 0);
            array.recycle();

            setInputHint(hint);
            refreshRequiredIcon();
            titleView.setText(title);
            if (0 != maxLength) {
                setMaxInputLength(maxLength);
            }
            if(0 !=inputLines){
                setInputLine(inputLines);
            }

            // clearRecorders and starting a download in getView both use this list.
            downloadTasks = new ArrayList<DownloadAudioTask>();
        }

        // Recordings with no output file are dropped. An accepted one gets an AttachFile built
        // from its file but no entry in attachFileNames, which makes getRecordersForUpdate report
        // it as new.
        soundRecorder = new RecorderDialog2(context) {
            @Override
            public void onRecorderAdded(AudioRecordPlayer player) {
                if (null != player.getOutputFile()) {
                    recorders.add(player);
                    AttachFile attachFile = new AttachFile();
                    attachFile.setAttachFileByFile(player.getOutputFile());
                    attachFiles.add(attachFile);
                    handler.post(updateRunnable);
                }
            }
        };
        adapter = new RecorderListAdapter();
        recorderButton.setOnClickListener(clickListener);
        videoButton.setOnClickListener(clickListener);
        photoButton.setOnClickListener(clickListener);
        recorderListView.setAdapter(adapter);
    }

    public void setMaxInputLength(int maxLength) {
        this.maxLength = maxLength;
        // Replaces any existing filters on the EditText with a single length cap, e.g. maxLength
        // 200 stops input at 200 characters.
        inputEditText.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(this.maxLength)
        });
    }

    public void setInputHint(String hint) {
        this.hint = hint;
        inputEditText.setHint(this.hint);
    }

    public void refreshRequiredIcon() {
        titleView.setCompoundDrawablesWithIntrinsicBounds(
                ToastUtil.getRequiredIcon(iconHeight, required), null,
                null, null);
    }

    public void setRequiredIconDisplay(boolean required) {
        this.required = required;
        titleView.setCompoundDrawablesWithIntrinsicBounds(
                ToastUtil.getRequiredIcon(iconHeight, this.required), null,
                null, null);
    }

    public void setText(CharSequence text) {
        inputEditText.setText(text);
    }

    public void setText(String text) {
        inputEditText.setText(text);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int titleResId) {
        titleView.setText(context.getString(titleResId));
    }

    public String getText() {
        return inputEditText.getText().toString();
    }

    /**
     * 设置录音个数
     */
    private void setRecorderNums(int num) {
        // Zero shows an empty label instead of "0".
        recorderNumView.setText(num == 0 ? "" : "" + num);
    }

    /**
     * Only names ending in .mp3 that are not already loaded are added, so calling this twice with
     * the same list adds nothing the second time. Each recorder points at a local path in the
     * record directory that may not exist yet; getView downloads the file when the row is bound.
     */
    public void loadAttachFiles(List<AttachFile> attachFiles) {
        for (AttachFile file : attachFiles) {
            if (file.getFileName().endsWith(".mp3")
                    && !(this.attachFileNames.contains(file.getFileName()))) {
                File outputFile = new File(recordDirectory + file.getFileName());
                // Skips entries whose name resolves outside the record directory, e.g. a name
                // containing "../" segments.
                if (!isInRecordDirectory(outputFile)) {
                    continue;
                }
                AudioRecordPlayer recoder = new AudioRecordPlayer();
                recoder.setOutputFile(outputFile);
                this.attachFiles.add(file);
                this.attachFileNames.add(file.getFileName());
                recorders.add(recoder);
            }
        }
        handler.post(updateRunnable);
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
     * The trailing separator stops a sibling directory such as "recordings2" from matching a base
     * of "recordings". Any I/O failure counts as outside.
     */
    private boolean isInRecordDirectory(File file) {
        try {
            String base = new File(recordDirectory).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancels pending downloads with interruption before emptying the lists, so a cancelled task
     * does not run onPostExecute for entries that are gone. All three lists are cleared together.
     */
    public void clearRecorders() {
        for (DownloadAudioTask task : downloadTasks) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
        downloadTasks.clear();
        attachFileNames.clear();
        attachFiles.clear();
        recorders.clear();
        handler.post(updateRunnable);
    }

    /**
     * 将录音转换为AttachFile列表
     */
    public List<AttachFile> getAttachFileRecorder() {
        // Each entry is built fresh from a recorder's local output file, not copied from
        // attachFiles.
        List<AttachFile> newAttachFiles = new ArrayList<AttachFile>();
        for (AudioRecordPlayer recorder : recorders) {
            AttachFile attachFile = new AttachFile();
            attachFile.setAttachFileByFile(recorder.getOutputFile());
            newAttachFiles.add(attachFile);
        }
        return newAttachFiles;
    }

    public List<AudioRecordPlayer> getRecordersForUpdate() {
        List<AudioRecordPlayer> retRecorders = new ArrayList<AudioRecordPlayer>();
        for (AudioRecordPlayer recorder : recorders) {
            // Entries loaded through loadAttachFiles have their names in attachFileNames, so this
            // returns only recordings added through the recorder dialog.
            if (!this.attachFileNames.contains(recorder.getOutputFile().getName()))
                retRecorders.add(recorder);
        }
        return retRecorders;
    }

    public List<AudioRecordPlayer> getRecorders() {
        // Returns the live list, not a copy, so callers who change it change what the adapter
        // shows.
        return recorders;
    }

    /**
     * Disables the remove button through the adapter's shared dialog view, which also covers rows
     * already bound. The flag makes rows inflated later grey out the button too.
     */
    public void disableInput() {
        inputEditText.setEnabled(false);
        recorderButton.setEnabled(false);
        TextView removeButton = (TextView) adapter.dialogView.findViewById(R.id.recorder_remove);
        removeButton.setEnabled(false);
        removeButton.setTextColor(context.getResources().getColor(R.color.sgcp_gray));
        disabled = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Downloads one remote attachment into the record directory and hides its row's progress bar
     * when done. attachFile must be set before execute is called.
     */
    private class DownloadAudioTask extends AsyncTask<Integer, Integer, File> {
        ProgressBar progressBar;
        AttachFile attachFile;

        public DownloadAudioTask(ProgressBar progressBar) {
            super();
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            // 下载前显示进度条
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected File doInBackground(Integer... position) {
            return downloadFile(position);
        }

        @Override
        protected void onPostExecute(File file) {
            // 更新UI界面
            onDownloadFinished(file);
        }

        /**
         * Runs on the worker thread. It works on attachFile, taken from attachFiles when the row
         * was bound, so later changes to the list do not affect it. The path is checked before any stream
         * is opened, so nothing is fetched for a name outside the record directory.
         */
        protected File downloadFile(Integer... position) {
            if (null == attachFiles) {
                return null;
            }
            InputStream in = null;
            FileOutputStream out = null;

            // Builds the same local path that loadAttachFiles gave the recorder, so after a
            // successful copy that row's output file exists.
            String path = recordDirectory + attachFile.getFileName();
            File audioFile = new File(path);
            if (!isInRecordDirectory(audioFile)) {
                return null;
            }
            in = HttpDownloader
                    .openStream(attachFile.getFileActualUrl(), null);
            // 确保录音目录存在
            File fileDir = new File(recordDirectory);
            // mkdirs also creates any missing parent directories.
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // Create a new file and write
            boolean copied = false;
            try {
                out = new FileOutputStream(audioFile);

                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // Set only after the whole stream is written; an exception anywhere in the copy
                // leaves it false.
                copied = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
            } finally {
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
            // A failed copy leaves no file behind, so the row downloads again when bound again.
            if (!copied) {
                audioFile.delete();
                return null;
            }
            // Stores the local path on the shared AttachFile so later reads see where the audio
            // was saved.
            attachFile.setFilePath(path);
            return audioFile;
        }

        /**
         * Runs on the UI thread. On success it posts a refresh, so the row is bound again, finds
         * its file and gets the play button; the progress bar is hidden either way.
         */
        protected void onDownloadFinished(File file) {
            if (null != file) {
                handler.post(updateRunnable);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * All rows share one dialog view and one dialog. The row that opens the dialog sets
     * dialogPosition, which the play and remove listeners read to pick their entry.
     */
    private class RecorderListAdapter extends BaseAdapter {
        AudioRecordPlayer currentRecorder;
        /**
         * 0 means idle; the play button increments it on start and resets it to 0 on stop.
         */
        private int playState;
        private int dialogPosition;
        private AudioRecordPlayer playingRecorder;
        private ViewHolder holder = null;
        String sizeText = "";
        long size = 0;
        View dialogView = null;
        DialogHelper.DialogBuilder dialog;

        public RecorderListAdapter() {
            dialogView = inflater.inflate(R.layout.recorder_play_dialog_layout,
                    null);
            dialog = new DialogHelper.DialogBuilder(context)
                    .setTitleResource(R.string.operation).setCustomView(dialogView);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // currentRecorder is adapter-level state that every bind overwrites, so it holds this
            // row's recorder only during this call.
            currentRecorder = (AudioRecordPlayer) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sound_recorder_list_item_layout, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.audio_name);
                holder.sizeView = (TextView) convertView.findViewById(R.id.audio_size);
                holder.infoLayout = (LinearLayout) convertView
                        .findViewById(R.id.audio_info_layout);
                // These dialog widgets are the same views for every row, so every holder points at
                // the same objects.
                holder.dialogNameView = (TextView) dialogView.findViewById(R.id.recorder_name);
                holder.removeButton = (TextView) dialogView.findViewById(R.id.recorder_remove);
                if (disabled) {
                    holder.removeButton.setEnabled(false);
                    holder.removeButton.setTextColor(context.getResources().getColor(
                            R.color.sgcp_gray));
                } else {
                    holder.removeButton.setEnabled(true);
                    holder.removeButton.setTextColor(context.getResources().getColor(
                            R.color.Black));
                    holder.removeButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // An entry with a remote URL is also reported to the delete listener
                            // on a new thread. The id is read first because the entry is removed
                            // below.
                            if (null != attachFiles.get(dialogPosition).getFileActualUrl()
                                    && deleteListener != null) {
                                final String id = attachFiles.get(dialogPosition).getId();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteListener.onPostDelete(id);
                                    }
                                }).start();
                            }
                            // Entries leave both lists only if the local file is deleted, which
                            // keeps the parallel indices in step. Otherwise a toast reports the
                            // failure and the lists stay as they were.
                            if (recorders.get(dialogPosition).getOutputFile().delete()) {
                                recorders.remove(dialogPosition);
                                attachFiles.remove(dialogPosition);
                            } else {
                                ToastUtil.show("移除失败", false);
                            }
                            handler.post(updateRunnable);
                            dialog.hideKeyboardAndDismiss();
                        }
                    });
                }
                holder.showPathView = (TextView) dialogView.findViewById(R.id.recorder_show_path);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ProgressBar progressBar = (ProgressBar) convertView
                    .findViewById(R.id.audio_download_progressbar);

            holder.playButton = (TextView) dialogView.findViewById(R.id.recorder_play);
            // A missing file means the attachment has not been downloaded yet. Each such bind
            // starts a new task, and a failed task leaves the file missing, so the next bind tries
            // again.
            if (currentRecorder.getOutputFile().exists()) {
                holder.playButton.setText(R.string.play);
                holder.playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first press plays the recorder at dialogPosition and shows the stop
                        // text. The next press stops that same recorder, even if dialogPosition
                        // has changed since.
                        if (playState <= 0) {
                            playingRecorder = recorders.get(dialogPosition);
                            dialog.setRecorder(playingRecorder);
                            playingRecorder.playFile();
                            holder.playButton.setText("停止");
                            playState++;
                        } else {
                            playingRecorder.stopPlayback();
                            playState = 0;
                            holder.playButton.setText("播放");
                        }
                    }
                });
                holder.showPathView.setText(currentRecorder.getOutputFile().getPath());
            } else {
                DownloadAudioTask downloadTask = new DownloadAudioTask(progressBar);
                downloadTask.attachFile = attachFiles.get(position);
                downloadTask.execute(position);
                downloadTasks.add(downloadTask);
                holder.showPathView.setText(R.string.recorder_store_path);
            }

            holder.moreButton = (ImageButton) convertView.findViewById(R.id.audio_more_icon);

            holder.moreButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogPosition = position;
                    dialog.show();
                }
            });

            holder.infoLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogPosition = position;
                    dialog.show();
                }
            });
            String fileName = currentRecorder.getOutputFile().getName();
            // Keeps everything from the first dot onward, e.g. "a.b.mp3" is shown as
            // "recoder.b.mp3".
            String suffixString = fileName.substring(fileName.indexOf("."), fileName.length());
            holder.nameView.setText("recoder" + suffixString);
            holder.dialogNameView.setText(currentRecorder.getOutputFile().getName());

            size = currentRecorder.getOutputFile().length();
            // Integer division truncates, e.g. 1536 bytes shows 1KB and 3,000,000 bytes shows 2MB.
            if (size < 1024) {
                sizeText = size + "B";
            } else if (size < 1048576) {
                sizeText = size / 1024 + "KB";
            } else if (size < 1073741824) {
                sizeText = size / 1048576 + "MB";
            }
            holder.sizeView.setText(sizeText);
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return recorders.get(position);
        }

        @Override
        public int getCount() {
            return recorders.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView nameView;
            TextView sizeView;
            TextView dialogNameView;
            ImageButton moreButton;
            TextView playButton;
            TextView removeButton;
            TextView showPathView;
            LinearLayout infoLayout;
        }
    }

    /**
     * 删除操作回调
     */
    public interface PostDeleteRequestListener {
        /**
         * Called on a new thread started by the remove button, with the id of the removed remote
         * attachment.
         */
        void onPostDelete(String id);
    }

    public void setRecorderPostDeleteRequestListener(
            PostDeleteRequestListener listener) {
        this.deleteListener = listener;
    }
}
