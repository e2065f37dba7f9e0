/*
 * Shows a dialog that records voice clips and lists them with size, play, remove and download
 * actions. A click on the record button branches on recordState: 10 (idle) and 12 (stopped) start
 * a VoiceRecorder and a one-second Timer, and 11 (recording) stops it. Each tick of the Timer
 * sends the formatted elapsed time to uiHandler. A finished clip is appended to recordings and an
 * AttachFile to attachments, and the list adapter reads both lists by the same position for
 * removal and download. Dismissing the dialog stops the recorder and the timer. setReadOnly and
 * setAttachments only affect later calls, so they are set before show.
 */
package com.aldelin.sgcp.util.sound_recorder;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.file.HttpDownloader;
import com.aldelin.sgcp.widget.IndicatorView;
import com.aldelin.sgcp.widget.attachments.ListViewInScrollView;
import com.aldelin.sgcp.widget.dialog.BaseDialog;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderDialog implements View.OnClickListener, VoiceRecorder.RecorderListener {

    ImageButton recordButton;
    private Context context;
    VoiceRecorder recorder;
    private TimerTask timerTask;
    private Timer timer;
    public RecordingListAdapter adapter;
    private RemoveListener removeListener;
    private List<VoiceRecorder> recordings;
    IndicatorView indicator;
    private TextView timingText;
    private View contentView;
    /**
     * File paths are built by appending a file name directly to this string in downloadFile.
     */
    private final String storageDir = StoragePaths.RECORDING_CACHE_DIR;
    private long elapsedMillis = 0;
    /**
     * A single Date is reused by every timer tick and by show.
     */
    private Date elapsedDate = new Date(elapsedMillis);
    /**
     * The zone is set to GMT+0 in the constructor so that elapsed milliseconds format as a
     * duration. For example, 65000 shows as 00:01:05 and is not shifted by the local offset.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private List<AttachFile> attachments = new ArrayList<AttachFile>();
    private boolean readOnly = false;
    private boolean deletable = false;
    // state codes 10-13, handled in onClick and updateButtonIcon
    int recordState = 10;
    // 下载任务队列
    private List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    /**
     * Has no explicit looper, so it runs on the thread that constructs this object. Timer ticks
     * send message 291 here so that timingText is only touched on that thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 291) {
                timingText.setText((String) msg.obj);
            }
        }
    };

    private boolean busy = false;

    /**
     * 刷新所有下载状态
     */
    public Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            // Posted through uiHandler by the remove action and by finished downloads to rebuild
            // the list rows.
            adapter.notifyDataSetChanged();
        }
    };

    public RecorderDialog(Context context) {
        this.context = context;
        recordings = new ArrayList<VoiceRecorder>();
        // The override puts the button state back to 12 whenever stopAll runs, which the dismiss
        // listener triggers. The next click then creates a new recorder.
        recorder = new VoiceRecorder() {
            @Override
            public void stopAll() {
                super.stopAll();
                recordState = 12;
            }
        };
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        adapter = new RecordingListAdapter();
    }

    /**
     * Only creates the timer and task; callers schedule them. The first run happens at once and
     * adds 1000 first, so the display reads 00:00:01 as soon as recording starts.
     */
    private void startTimer() {
        elapsedMillis = 0;
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                elapsedMillis = elapsedMillis + 1000;
                elapsedDate.setTime(elapsedMillis);
                Message msgTimer = new Message();
                msgTimer.what = 291;
                msgTimer.obj = timeFormat.format(elapsedDate);
                uiHandler.sendMessage(msgTimer);

            }
        };
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated again on every call, so the view fields point at the latest dialog.
        contentView = inflater.inflate(R.layout.sound_record_layout, null);
        recordButton = (ImageButton) contentView.findViewById(R.id.uvMeter);
        ListViewInScrollView list_view = (ListViewInScrollView) contentView.findViewById(R.id.discoverrecorder_list);
        // The read-only flag is applied only here, so it must be set before show.
        if (readOnly) {
            recordButton.setEnabled(false);
            recordButton.setClickable(false);
        } else {
            recordButton.setEnabled(true);
            recordButton.setClickable(true);
        }
        recordButton.setOnClickListener(this);
        list_view.setAdapter(adapter);
        timingText = (TextView) contentView.findViewById(R.id.sound_timing_text);
        timingText.setText(timeFormat.format(elapsedDate));
        indicator = (IndicatorView) contentView.findViewById(R.id.sound_indicator);
        // Amplitude values from the recorder are passed to this 0..16 scale without conversion.
        indicator.setRange(0, 16);
        recorder.setAmplitudeListener(new VoiceRecorder.AmplitudeListener() {

            @Override
            public void onAmplitude(int amplitude) {
                indicator.setCurrentScal(amplitude);
            }
        });
        // Restores the icon for the state left over from an earlier show.
        updateButtonIcon(recordState);
        BaseDialog dialog = new DialogHelper.DialogBuilder(context).showCloseIcon()
                .setCustomView(contentView)
                .setContentPadding((int) context.getResources().getDimension(R.dimen.widget_medium))
                .setTitle(context.getString(R.string.record))
                .setCancelable(false)
                .build();
        // The close icon is the way out because the dialog is not cancelable. stopAll also sets
        // recordState to 12 through the override, and the timer is cancelled so ticks stop.
        dialog.setOnDismissListener((dlg)->{
            recorder.stopAll();
            if (timer != null)
                timer.cancel();
            onRecordingsChanged(recordings);
        });
        dialog.show();
    }

    /**
     * Only logs. It is reached from the dismiss listener with the current recordings list.
     */
    public void onRecordingsChanged(List<VoiceRecorder> updatedRecordings) {
        Log.d("test", "onDismiss");
    }

    public void onRecordingComplete(VoiceRecorder r) {
        Log.d("test", "onRecordingComplete");

    }

    public void onRecordingRemove(int idx) {
        Log.d("test", "onRecordingRemove");

    }

    /**
     * States other than 10, 11 and 12, such as 13, leave the background unchanged.
     */
    public void updateButtonIcon(int state) {

        switch (state) {
            case 10:
                recordButton.setBackgroundResource(R.drawable.start_recording_audio);
                break;
            case 11:
                recordButton.setBackgroundResource(R.drawable.stop_recording_audio);
                break;
            case 12:
                recordButton.setBackgroundResource(R.drawable.start_recording_audio);
                break;
        }
    }

    @Override
    public void onError(int error) {
        // Error codes not listed below leave message null, so no toast is shown.
        Resources res = context.getResources();
        String message = null;
        switch (error) {
            case VoiceRecorder.SDCARD_ACCESS_ERROR:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case VoiceRecorder.INTERNAL_ERROR:
            case VoiceRecorder.IN_CALL_RECORD_ERROR:
                message = res.getString(R.string.error_app_internal);
                break;
        }
        if (message != null) {
            ToastUtil.show(message, false);
        }
    }

    @Override
    public void onClick(View view) {
        // Transitions: 10 and 12 start recording and end in 11; 11 stops and ends in 12; 13 starts
        // recording without the timer.
        switch (recordState) {
            case 10:
                startRecording();
                elapsedMillis = 0;
                startTimer();
                // Ticks every 1000 ms starting at once; the timer is cancelled in case 11 or on
                // dismiss.
                timer.schedule(timerTask, 0, 1000);
                break;
            case 11:
                recorder.stopRecording();
                recordState = 12;
                // recordings and attachments are appended together so their indexes stay paired
                // for the adapter.
                recordings.add(recorder);
                AttachFile attachment = new AttachFile();
                attachment.setAttachFileByFile(recorder.getOutputFile());
                attachments.add(attachment);
                onRecordingComplete(recorder);
                indicator.clearPositions();
                // A cancelled Timer cannot be reused, which is why startTimer builds a new one.
                timer.cancel();
                break;
            case 12:
                // A new instance keeps the finished recorder and its output file intact in
                // recordings.
                recorder = new VoiceRecorder() {
                    @Override
                    public void stopAll() {
                        super.stopAll();
                        recordState = 12;
                    }
                };
                startTimer();
                timer.schedule(timerTask, 0, 1000);
                startRecording();
                break;
            case 13:
                startRecording();
                break;
        }
        // Reflects the state that the chosen branch just set.
        updateButtonIcon(recordState);
    }

    void startRecording() {
        // The listener is set before starting so that start failures reach onError.
        recorder.setRecorderListener(this);
        recorder.startRecording(MediaRecorder.AudioSource.MIC, ".3gpp", context);
        // The listener is set again here because case 12 replaces the recorder that show
        // configured.
        recorder.setAmplitudeListener(new VoiceRecorder.AmplitudeListener() {

            @Override
            public void onAmplitude(int amplitude) {
                indicator.setCurrentScal(amplitude);
            }
        });
        // Set after the start call without checking its outcome.
        recordState = 11;
    }

    /**
     * 是否为 “忙”状态
     */
    public boolean isBusy() {
        // Checked, together with deletable, before the remove action is enabled in an item's
        // dialog.
        return busy;
    }

    /**
     * 设置为 "空闲/繁忙"状态
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public interface RemoveListener {
        public void onRemove(String uid);
    }

    /**
     * 初始化录音文件列表
     * @param recordings
     */
    public void setRecordings(List<VoiceRecorder> recordings) {
        // Keeps the caller's list by reference, so the adapter and later recordings share it.
        this.recordings = recordings;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setAttachments(List<AttachFile> attachments) {
        // Kept by reference and read by position alongside recordings, so entries must line up
        // index for index.
        this.attachments = attachments;
    }

    @Override
    public void onStateChanged(int state) {

    }

    /**
     * Reads recordings on each call, so changes appear after notifyDataSetChanged.
     */
    public class RecordingListAdapter extends BaseAdapter {
        VoiceRecorder currentRecording;
        String sizeText = "";
        long size = 0;

        @Override
        public Object getItem(int position) {
            return recordings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView nameView;
            TextView sizeView;
            ImageButton moreButton;
        }

        @Override
        public int getCount() {
            return recordings.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Overwritten on every bind; the click handlers below look rows up again by position.
            currentRecording = (VoiceRecorder) getItem(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.sound_recorder_list_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.audio_name);
                viewHolder.sizeView = (TextView) convertView.findViewById(R.id.audio_size);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Looked up on every bind so each download shows progress on the row that started it.
            final ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.audio_download_progressbar);
            viewHolder.moreButton = (ImageButton) convertView.findViewById(R.id.audio_more_icon);
            // Replaced on every bind so the listener captures this row's position.
            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View contentView = inflater.inflate(R.layout.recorder_play_dialog_layout, null);
                    DialogHelper.DialogBuilder dialogBuilder = new DialogHelper.DialogBuilder(context).showCloseIcon()
                            .setTitleResource(R.string.operation)
                            .setCustomView(contentView);
                    TextView nameText = (TextView) contentView.findViewById(R.id.recorder_name);
                    TextView remove = (TextView) contentView.findViewById(R.id.recorder_remove);
                    // Removal is offered only when the dialog is not busy and deletable is set.
                    if (!isBusy() && deletable) {
                        remove.setEnabled(true);
                        remove.setTextColor(context.getResources().getColor(R.color.Black));
                        remove.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Remote removal runs only when the paired attachment has a remote
                                // URL and a listener is set. The id is read before the lists
                                // change, and the listener is called on a new thread.
                                if (attachments.size() > 0 && attachments.get(position).getFileActualUrl() != null && removeListener != null) {
                                    final String removedId = attachments.get(position).getId();
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeListener.onRemove(removedId);
                                        }
                                    }).start();
                                }
                                onRecordingRemove(position);
                                // Both branches remove the entry, so the list shrinks whether or
                                // not the local file was deleted.
                                boolean deleted = recordings.get(position).getOutputFile().delete();
                                if (deleted) {
                                    recordings.remove(position);
                                } else {
                                    recordings.remove(position);
                                }
                                // attachments can be shorter than recordings, so its entry is
                                // removed only when the index exists.
                                if (position < attachments.size()) {
                                    attachments.remove(position);
                                }
                                uiHandler.post(refreshTask);
                                dialogBuilder.hideKeyboardAndDismiss();
                            }
                        });
                    } else {
                        remove.setEnabled(false);
                        remove.setTextColor(context.getResources().getColor(R.color.sgcp_gray));
                    }

                    TextView showPath = (TextView) contentView.findViewById(R.id.recorder_show_path);
                    TextView play = (TextView) contentView.findViewById(R.id.recorder_play);
                    // A local file can be played; otherwise the action downloads it using the
                    // paired attachment.
                    if (((VoiceRecorder) getItem(position)).getOutputFile().exists()) {
                        play.setText(R.string.play);
                        play.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((VoiceRecorder) getItem(position)).playFile();
                            }
                        });
                        showPath.setText(((VoiceRecorder) getItem(position)).getOutputFile().getPath());

                    } else {

                        play.setText(R.string.download);
                        play.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                DownloadTask task = new DownloadTask(pb);
                                // The position is passed as the task parameter and used as an
                                // index into attachments.
                                task.execute(new Integer[]{position});
                                downloadTasks.add(task);
                                dialogBuilder.hideKeyboardAndDismiss();
                            }
                        });
                        showPath.setText(R.string.recorder_store_path);
                    }
                    nameText.setText(((VoiceRecorder) getItem(position)).getOutputFile().getName());
                    dialogBuilder.show();
                }
            });
            viewHolder.nameView.setText(currentRecording.getOutputFile().getName());
            size = currentRecording.getOutputFile().length();
            // Uses integer division. For example, 1536 bytes shows as 1KB and 5000000 bytes as
            // 4MB. At 1 GiB or more no branch matches, and sizeText keeps its previous value.
            if (size < 1024) {
                sizeText = size + "B";
            } else if (size < 1024 * 1024) {
                sizeText = size / 1024 + "KB";
            } else if (size < 1024 * 1024 * 1024) {
                sizeText = size / (1024 * 1024) + "MB";
            }
            viewHolder.sizeView.setText(sizeText);
            return convertView;

        }
    }

    /**
     * A raw AsyncTask: downloadFile runs on a worker thread, and onPreExecute and onPostExecute
     * run on the UI thread.
     */
    private class DownloadTask extends AsyncTask {

        ProgressBar progressBar;

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadFile((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            // 加载后的结果
            onDownloaded((File) result);
        }

        public DownloadTask(ProgressBar pb) {
            progressBar = pb;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Returns null when attachments is null, when the target path falls outside storageDir, or
         * when the copy does not finish. A partial file is deleted. On success the attachment's
         * file path is updated.
         */
        protected File downloadFile(Integer... params) {
            if (attachments == null)
                return null;
            String path = storageDir + attachments.get(params[0]).getFileName();
            File downLoadFile = new File(path);
            // Checked before any network access. For example, a file name of "../x" resolves
            // outside storageDir, so null is returned.
            if (!isInsideStorageDir(downLoadFile))
                return null;
            InputStream is = HttpDownloader.openStream(attachments.get(params[0]).getFileActualUrl(), null);

            FileOutputStream fileOutputStream = null;
            boolean completed = false;

            try {
                fileOutputStream = new FileOutputStream(downLoadFile);
                byte[] buffer = new byte[1024];
                int length = -1;
                // Copies in 1 KiB blocks until read returns -1.
                while (true) {
                    length = is.read(buffer);
                    if (length != -1) {
                        fileOutputStream.write(buffer, 0, length);
                    } else {
                        break;
                    }
                }
                // Reached only when the whole stream was copied without an exception.
                completed = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // ignored; the streams are closed below
            } finally {
                // Both streams are closed whatever the outcome; a close error is only printed.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!completed) {
                downLoadFile.delete();
                return null;
            }
            attachments.get(params[0]).setFilePath(path);
            return downLoadFile;

        }

        private boolean isInsideStorageDir(File file) {
            try {
                String base = new File(storageDir).getCanonicalPath();
                String target = file.getCanonicalPath();
                // The trailing separator stops a sibling such as "/cache/rec2/a" from matching
                // base "/cache/rec". An IOException while resolving a path counts as outside.
                return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * The returned file is not used. The list is refreshed and the bar hidden even when the
         * download returned null.
         */
        protected void onDownloaded(File photo) {

            uiHandler.post(refreshTask);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

}
