/*
 * A download progress dialog showing a bar, a percent label, size and speed text, a status title
 * and an optional bottom button. Builder setters store the title, button text and flags before
 * show; onCreateView inflates and binds the views, and setUiBeforShow applies texts and resets all
 * progress state. The caller then pushes updateProgress repeatedly; on completion the bottom bar
 * appears and the status text changes. A button click reports the save path and closes the dialog
 * unless it is forced.
 */
package com.aldelin.lib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyco.dialog.d.a.a_2;
import com.aldelin.lib.R;
import com.aldelin.lib.util.ResourceUtils;
import com.aldelin.lib.widget.progressbar.MagicProgressBar;

public class DownloadProgressDialog extends a_2<DownloadProgressDialog> implements View.OnClickListener{

    private TextView mTitleText;
    private TextView mProgressSizeText;
    private TextView mSpeedText;
    private MagicProgressBar mProgressbar;
    private TextView mProgressText;
    private View mBottomLine;
    private Button mInstallBtn;
    private String mTitle;
    private String mBtnText;
    private RelativeLayout mBottomLay;
    private TextView mProgressTitle;
    /**
     * Stays null unless setSavePath is called, and is passed to the listener as given.
     */
    private String mSavePath;
    private boolean mIsForce;
    private OnBtnClickListener mOnBtnClickListener;
    /**
     * Both flags default to true and must be set before the view is created or shown, because they
     * are read in initView and setUiBeforShow.
     */
    private boolean mIsShowDetail = true;
    private boolean mIsShowBottomBtn = true;

    public DownloadProgressDialog(Context context) {
        super(context);
    }

    public DownloadProgressDialog(Context context, boolean singleBtnMode) {
        super(context, singleBtnMode);
    }

    @Override
    public View onCreateView() {
        View view = View.inflate(mContext, R.layout.dialog_download_progress, null);
        // The inflated root gets a white background with 5 dp rounded corners, built in code
        // rather than taken from the layout.
        ResourceUtils.setBackground(view, com.flyco.dialog.c.a_2.a(Color.parseColor("#ffffff"), dp2px(5)));
        initView(view);
        return view;
    }

    private void initView(View view) {
        mTitleText = (TextView) view.findViewById(R.id.tv_title);
        mProgressSizeText = (TextView) view.findViewById(R.id.tv_progress_size);
        mSpeedText = (TextView) view.findViewById(R.id.tv_speed);
        mProgressbar = (MagicProgressBar) view.findViewById(R.id.progressbar_download);
        mProgressText = (TextView) view.findViewById(R.id.tv_progress);
        mBottomLine = view.findViewById(R.id.line_bottom);
        mInstallBtn = (Button) view.findViewById(R.id.btn_install);
        mBottomLay = (RelativeLayout) view.findViewById(R.id.rl_bottom);
        mProgressTitle = (TextView) view.findViewById(R.id.tv_progress_title);
        // The detail row is hidden only once, here; later calls to setIsShowDetail(false) do not
        // hide it, although updateProgress then stops filling it.
        if(!mIsShowDetail){
            view.findViewById(R.id.ll_progress_size).setVisibility(View.GONE);
        }
    }

    @Override
    public void setUiBeforShow() {
        // With the bottom button disabled, no click listener is attached and updateProgress never
        // reveals the bottom bar.
        if(mIsShowBottomBtn) {
            mInstallBtn.setOnClickListener(this);
            if(!TextUtils.isEmpty(mBtnText)){
                mInstallBtn.setText(mBtnText);
            }
        }

        if(!TextUtils.isEmpty(mTitle)){
            mTitleText.setText(mTitle);
        }

        // The reset runs last, so every pass through this method leaves the dialog at zero
        // progress with the bottom bar hidden and the downloading title shown.
        clearState();
    }

    /**
     * The percent is expected in the 0..100 range; sizes and speed are in bytes and formatted by
     * the platform Formatter.
     */
    public void updateProgress(int percent, long currentSize, long totalSize, long speed) {
        if(mIsShowDetail){
            String currentSizeText = Formatter.formatFileSize(getContext(),currentSize);
            String totalSizeText = Formatter.formatFileSize(getContext(),totalSize);
            mProgressSizeText.setText(currentSizeText + "/" + totalSizeText);

            String speedText = Formatter.formatFileSize(getContext(),speed);
            mSpeedText.setText(String.format("%s/s",speedText));
        }

        // The bar value is capped at 1, while the text is not; for example, percent 120 fills the
        // bar fully but shows "120%".
        float targetPercent = Math.min(1, percent / 100.0f);
        mProgressbar.setSmoothPercent(targetPercent);
        String percentText = percent + "%";
        mProgressText.setText(percentText);
        // Either condition marks completion; for example, percent 40 with currentSize 100 and
        // totalSize 100 already reveals the bottom bar, and a zero totalSize triggers it at once.
        if(percent >= 100 || currentSize >= totalSize){
            if(mIsShowBottomBtn) {
                mBottomLay.setVisibility(View.VISIBLE);
                mBottomLine.setVisibility(View.VISIBLE);
            }
            mProgressTitle.setText(R.string.text_downloaded);
        }
        // Only percents 51 through 54 change the text colour, and nothing in this method changes
        // it back; only clearState resets it to white.
        if(percent > 50 && percent < 55){
            mProgressText.setTextColor(Color.rgb(28,236,190));
        }
    }

    /**
     * Hands the duration to the animation when it is not null, then delegates to the inherited
     * single-argument showAnim.
     */
    public DownloadProgressDialog showAnim(com.flyco.a.a_2 showAnim, long duration){
        if(showAnim != null){
            showAnim.a(duration);
        }
        return showAnim(showAnim);
    }

    public DownloadProgressDialog dismissAnim(com.flyco.a.a_2 exitAnim, long duration){
        if(exitAnim != null){
            exitAnim.a(duration);
        }
        return dismissAnim(exitAnim);
    }

    public DownloadProgressDialog title(String title){
        mTitle = title;
        return this;
    }

    public DownloadProgressDialog btnText(String btnText){
        mBtnText = btnText;
        return this;
    }

    public DownloadProgressDialog onBtnClickListener(OnBtnClickListener listener){
        mOnBtnClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_install){
            if(mOnBtnClickListener != null){
                mOnBtnClickListener.onBtnClick(mSavePath);
            }
            // A forced dialog stays open after the click, so the caller must dismiss it.
            if(!mIsForce){
                dismiss();
            }
        }

    }

    /**
     * Each view is null-checked because this can run before initView has bound them.
     */
    private void clearState(){
        if(mBottomLay != null){
            mBottomLay.setVisibility(View.GONE);
        }
        if(mBottomLine != null){
            mBottomLine.setVisibility(View.GONE);
        }
        if(mProgressSizeText != null){
            mProgressSizeText.setText("");
        }
        if(mSpeedText != null){
            mSpeedText.setText("");
        }
        if(mProgressbar != null){
            mProgressbar.setPercent(0f);
        }
        if(mProgressText != null){
            mProgressText.setText("");
        }
        if(mProgressText != null){
            mProgressText.setTextColor(Color.WHITE);
        }
        if(mProgressTitle != null){
            mProgressTitle.setText(R.string.text_downloading);
        }
    }

    public DownloadProgressDialog setSavePath(String savePath) {
        mSavePath = savePath;
        return this;
    }

    /**
     * Passing true disables back-press and outside-touch cancel; passing false does not re-enable
     * them.
     */
    public DownloadProgressDialog setIsForce(boolean isForce){
        mIsForce = isForce;
        if(mIsForce){
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
        return this;
    }

    public DownloadProgressDialog setIsShowDetail(boolean isShowDetail){
        mIsShowDetail = isShowDetail;
        return this;
    }

    public DownloadProgressDialog setIsShowBottomBtn(boolean isShowBottomBtn){
        mIsShowBottomBtn = isShowBottomBtn;
        return this;
    }

    public interface OnBtnClickListener {
        void onBtnClick(String filePath);
    }
}
