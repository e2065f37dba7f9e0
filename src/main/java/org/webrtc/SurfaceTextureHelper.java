package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;

/**
 * Holds a SurfaceTexture, a handler and a single listener, which can only be set once.
 */
public class SurfaceTextureHelper {
    private final static String TAG = "SurfaceTextureHelper";

    public interface a_2 {
    }

    private SurfaceTexture surfaceTexture;
    // The current listener; cleared by stopListening().
    private a_2 listener;
    // The listener passed to startListening(); cleared by stopListening().
    private a_2 pendingListener;
    // Listener changes are run on this handler's thread.
    private Handler handler;
    private volatile boolean e;
    // Posted to |handler| by startListening().
    Runnable a;

    /**
     * Start to stream textures to the given |listener|.
     * A Listener can only be set once.
     */
    public void startListening(final a_2 listener) {
        // Both fields are checked, so a second call throws even before the posted runnable has
        // run.
        if (this.listener != null || this.pendingListener != null) {
            throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
        }
        this.pendingListener = listener;
        // The listener takes effect only when runnable a runs on the handler thread.
        handler.post(a);
    }

    /**
     * Stop listening: clears both listeners on the handler thread.
     */
    public void stopListening() {
        Logging.a(TAG, "stopListening()");
        // The pending runnable is dropped first so it cannot run after the listeners are cleared.
        handler.removeCallbacks(a);
        // This blocks the caller until the handler thread has cleared both fields. On the handler
        // thread itself it runs inline.
        ThreadUtils.invokeUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                listener = null;
                pendingListener = null;
            }
        });
    }

    /**
     * Retrieve the underlying SurfaceTexture.
     */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Retrieve the handler.
     */
    public Handler getHandler() {
        return handler;
    }

    public boolean d() {
        return e;
    }

}
