package org.webrtc;

import android.content.Context;

public class c extends f {
    private final boolean a;

    /**
     * useTextures is kept in field a and is also passed to the d constructor.
     */
    public c(String codecName, j.a_2 frameObserver,
             boolean useTextures) {
        super(codecName, frameObserver, new d(useTextures));
        this.a = useTextures;
    }

    @Override
    protected void a(i.a_2 callback, i.b settings,
                     Context context, SurfaceTextureHelper surfaceTextureHelper, String codecName,
                     int height, int width, int maxFrameRate) {
        // Arguments are forwarded in the order received, with height before width.
        e.a(callback, settings, a, context, surfaceTextureHelper,
                d.c(codecName), height, width, maxFrameRate);
    }

}
