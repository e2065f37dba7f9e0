/*
 * Shows a recording dialog whose single button moves recordState through start and stop, with an
 * HH:mm:ss elapsed-time label and a level indicator. Each stopped AudioRecordPlayer is added to
 * recorders and passed to onRecorderAdded. Closing the dialog stops the recorder, cancels the
 * timer and passes the whole list to onRecordersChanged. Both hooks have empty bodies and can be
 * overridden. The timer ticks on a Timer thread and posts text to uiHandler, which updates the
 * label on the thread that built this object.
 */
package com.aldelin.sgcp.util.sound_recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.IndicatorView;
import com.aldelin.sgcp.widget.dialog.BaseDialog;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderDialog2 implements View.OnClickListener, AudioRecordPlayer.StateListener {
    private Context context;
    /**
     * Finished recordings, in the order they were stopped.
     */
    List<AudioRecordPlayer> recorders;

    BaseDialog dialog;
    ImageButton recordButton;
    AudioRecordPlayer recorder;
    IndicatorView indicator;
    private TextView timeText;
    private View contentView;
    private Timer timer;
    private TimerTask timerTask;
    private long elapsedMillis = 0;
    private Date elapsedDate = new Date(elapsedMillis);
    /**
     * Formatted in GMT so an elapsed millisecond count reads as a duration: 65000 gives 00:01:05.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public RecorderDialog2(Context context) {

        this.context = context;
        this.recorders = new ArrayList<AudioRecordPlayer>();
        // Any stopAll call on this player moves the dialog to RECORD_PAUSED. That includes calls
        // from completion, player errors and dismissal.
        this.recorder = new AudioRecordPlayer() {
            @Override
            public void stopAll() {
                super.stopAll();
                recordState = RECORD_PAUSED;
            }
        };
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    /**
     * Only builds the Timer and its task; callers schedule it with no delay and a 1000 ms period.
     * The first run already adds 1000, so the label shows 00:00:01 right after starting.
     */
    private void startTimer() {
        elapsedMillis = 0;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                elapsedMillis = elapsedMillis + 1000;
                elapsedDate.setTime(elapsedMillis);
                Message message = new Message();
                message.what = 291;
                message.obj = timeFormat.format(elapsedDate);
                // The Timer thread must not touch views, so the text goes through the handler; 291
                // is the only message code it acts on.
                uiHandler.sendMessage(message);
            }
        };
    }

    /**
     * Inflates a new view on each call. The dialog cannot be cancelled, so it closes through the
     * close icon or dismiss(), and either way the dismiss listener runs the cleanup.
     */
    public void showDialog() {
        contentView = LayoutInflater.from(context).inflate(
                R.layout.sound_recorder, null);
        recordButton = (ImageButton) contentView.findViewById(R.id.uvMeter);
        recordButton.setOnClickListener(this);

        timeText = (TextView) contentView.findViewById(R.id.sound_timing_text);
        timeText.setText(timeFormat.format(elapsedDate));

        indicator = (IndicatorView) contentView
                .findViewById(R.id.sound_indicator);
        indicator.setRange(0, 16);
        updateButton(recordState);

        dialog = new DialogHelper.DialogBuilder(context)
                .showCloseIcon()
                .setCustomView(contentView)
                .setContentPadding(
                        (int) context.getResources().getDimension(
                                R.dimen.widget_medium))
                .setTitle(context.getString(R.string.record)).setCancelable(false).build();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                recorder.stopAll();
                if (timer != null) {
                    timer.cancel();
                }
                onRecordersChanged(recorders);
            }
        });
        dialog.show();
    }

    public static final int IDLE = 10;
    public static final int RECORD_STARTED = 11;
    public static final int RECORD_PAUSED = 12;
    public static final int PLAY_STARTED = 13;
    int recordState = IDLE;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the dialog object.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 291) {
                timeText.setText((String) msg.obj);
            }
        }
    };

    /**
     * RECORD_PAUSED also dismisses the dialog, so stopping a recording from onClick closes it and
     * triggers the dismiss listener.
     */
    public void updateButton(int recordState) {
        switch (recordState) {
            case IDLE:
                recordButton.setBackgroundResource(R.drawable.start_recording_audio);
                break;
            case RECORD_STARTED:
                recordButton.setBackgroundResource(R.drawable.stop_recording_audio);
                break;
            case RECORD_PAUSED:
                if (dialog != null) {
                    dialog.dismiss();
                }
                recordButton.setBackgroundResource(R.drawable.start_recording_audio);
                break;
            case PLAY_STARTED:
                break;
        }
    }

    /**
     * Left empty; the dialog tracks its own progress in recordState.
     */
    @Override
    public void onStateChanged(int state) {
    }

    /**
     * Maps the player's error codes to messages; any code not listed shows no toast.
     */
    @Override
    public void onError(int error) {
        Resources res = context.getResources();
        String message = null;
        switch (error) {
            case AudioRecordPlayer.SDCARD_ACCESS_ERROR:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case AudioRecordPlayer.INTERNAL_ERROR:
            case 3:
                message = res.getString(R.string.error_app_internal);
                break;
        }
        if (message != null) {
            ToastUtil.show(message, false);
        }
    }

    /**
     * Drives the button. After a start attempt, the timer is scheduled only if startRecording set
     * recordState to RECORD_STARTED. Stopping stores the current player and cancels the timer. The
     * last step refreshes the button image.
     */
    @Override
    public void onClick(View view) {
        switch (recordState) {
            case IDLE:
                startRecording();
                elapsedMillis = 0;
                if (recordState == RECORD_STARTED) {
                    startTimer();
                    timer.schedule(timerTask, 0, 1000);
                }
                break;
            case RECORD_STARTED:
                recorder.stopAll();
                recordState = RECORD_PAUSED;
                recorders.add(recorder);
                onRecorderAdded(recorder);
                indicator.clearPositions();
                timer.cancel();
                break;
            case RECORD_PAUSED:
                // A fresh player has no output file, so each new recording gets its own
                // timestamped file.
                recorder = new AudioRecordPlayer() {
                    @Override
                    public void stopAll() {
                        super.stopAll();
                        recordState = RECORD_PAUSED;
                    }
                };
                startRecording();
                if (recordState == RECORD_STARTED) {
                    startTimer();
                    timer.schedule(timerTask, 0, 1000);
                }
                break;
            case PLAY_STARTED:
                startRecording();
                break;
        }
        updateButton(recordState);
    }

    /**
     * The FileNotFoundException from the player is an IOException; when it is caught, recordState
     * keeps its previous value.
     */
    void startRecording() {
        recorder.setStateListener(this);
        try {
            recorder.startRecording(".mp3", context);
            recordState = RECORD_STARTED;
        } catch (IOException e) {
            onError(AudioRecordPlayer.SDCARD_ACCESS_ERROR);
        }
    }


    public void onRecorderAdded(AudioRecordPlayer recorder) {
    }

    public void onRecordersChanged(List<AudioRecordPlayer> recorders) {
    }
}
