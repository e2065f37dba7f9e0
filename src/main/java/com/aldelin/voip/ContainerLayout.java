/*
 * Centers one video slot in a RelativeLayout, sized to keep the frame's aspect ratio within the
 * bounds given to showVideo, and lays it out again when the render view reports a new frame size.
 */
package com.aldelin.voip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.view.VoipVideoView;

public class ContainerLayout extends RelativeLayout {
    private int maxWidth;
    private int maxHeight;

    public ContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener clears all children before re-adding the container, so only this slot remains
     * after a size change.
     */
    public void showVideo(final CallVideoManager.VideoSlot videoSlot, int width, int height) {
        this.maxWidth = width;
        this.maxHeight = height;
        super.addView(videoSlot.container, buildLayoutParams(videoSlot.renderView));
        // 视频尺寸变化时重新布局
        videoSlot.renderView.setOnSizeChangedListener(new VoipVideoView.OnSizeChangedListener() {
            @Override
            public void onChanged(VoipVideoView.Size size) {
                FinLog.d("得到准确尺寸，重新刷新视图：size= W:" + size.with + " H:" + size.height);
                removeAllViews();
                addView(videoSlot.container, buildLayoutParams(videoSlot.renderView));
            }
        });
    }

    /**
     * In portrait the slot fills the width and the height is scaled: maxWidth 720 with a 480x640
     * rotated frame gives 720x960. In landscape it fills the height and the width is capped:
     * maxHeight 720, maxWidth 1280 and a 640x480 frame give 960x720. A zero frame dimension falls
     * back to WRAP_CONTENT, and integer division truncates.
     */
    private LayoutParams buildLayoutParams(VoipVideoView videoView) {
        LayoutParams params;

        if (this.maxHeight > this.maxWidth) {
            //竖屏
            params = new LayoutParams(this.maxWidth,
                    videoView.rotatedFrameWidth != 0 && videoView.rotatedFrameHeight != 0 ? this.maxWidth * videoView.rotatedFrameHeight / videoView.rotatedFrameWidth : LayoutParams.WRAP_CONTENT);
        } else {
            //横屏
            params = new LayoutParams(videoView.rotatedFrameWidth != 0 && videoView.rotatedFrameHeight != 0 ? (this.maxHeight * videoView.rotatedFrameWidth / videoView.rotatedFrameHeight > this.maxWidth ? this.maxWidth : this.maxHeight * videoView.rotatedFrameWidth / videoView.rotatedFrameHeight) : LayoutParams.WRAP_CONTENT, this.maxHeight);
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }
}
