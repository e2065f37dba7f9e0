/*
 * A SurfaceView that receives I420 frames from a video track and moves each one onto the UI thread
 * with post. There it tracks the first frame and size changes, then hands the frame back with
 * renderFrameDone. Before init supplies a shared context, and after release clears it, frames are
 * returned unprocessed.
 */
package com.aldelin.appcloud.voip.sdk.engine.view;

import android.content.Context;
import android.view.SurfaceView;

import org.webrtc.VideoRenderer;
import org.webrtc.k;

/**
 * A surface a video track renders into. It remembers the size of the last frame turned upright and
 * tells the size listener when it changes.
 */
public class VoipVideoView extends SurfaceView implements VideoRenderer.Callbacks {

    public interface OnSizeChangedListener {
        void onChanged(Size size);
    }

    public interface RendererEvents {
        void onFirstFrameRendered();
    }

    public static class Size {
        public final int with;
        public final int height;

        public Size(int with, int height) {
            this.with = with;
            this.height = height;
        }
    }

    /**
     * Public, and zero until the first frame arrives; each frame is compared against these to
     * detect a size change.
     */
    public int rotatedFrameWidth;
    public int rotatedFrameHeight;

    private boolean isLocal;
    private boolean mirror;
    private k.a_2 eglContext;
    private RendererEvents rendererEvents;
    private OnSizeChangedListener onSizeChangedListener;
    private boolean firstFrameRendered;

    public VoipVideoView(Context context) {
        super(context);
    }

    public void init(k.a_2 sharedContext, RendererEvents rendererEvents) {
        this.eglContext = sharedContext;
        this.rendererEvents = rendererEvents;
        // Calling init again resets the flag, so the first-frame callback fires again for the next
        // stream.
        firstFrameRendered = false;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.onSizeChangedListener = listener;
    }

    public void release() {
        eglContext = null;
        rendererEvents = null;
    }

    @Override
    public void renderFrame(final VideoRenderer.I420Frame frame) {
        // Posting runs the bookkeeping on the UI thread, where the listeners are called and the
        // view fields are read and written.
        post(new Runnable() {
            @Override
            public void run() {
                if (eglContext == null) {
                    // Every path returns the frame with renderFrameDone so that its buffers are
                    // released.
                    VideoRenderer.renderFrameDone(frame);
                    return;
                }
                if (!firstFrameRendered) {
                    firstFrameRendered = true;
                    if (rendererEvents != null) {
                        rendererEvents.onFirstFrameRendered();
                    }
                }
                // Rotated sizes are compared, so a turn from 640x480 to 480x640 counts as a change
                // and reaches the listener.
                if (frame.rotatedWidth() != rotatedFrameWidth || frame.rotatedHeight() != rotatedFrameHeight) {
                    rotatedFrameWidth = frame.rotatedWidth();
                    rotatedFrameHeight = frame.rotatedHeight();
                    if (onSizeChangedListener != null) {
                        onSizeChangedListener.onChanged(new Size(rotatedFrameWidth, rotatedFrameHeight));
                    }
                }
                VideoRenderer.renderFrameDone(frame);
            }
        });
    }
}
