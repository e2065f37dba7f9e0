/*
 * Draws a needle gauge whose angle follows the attached recorder's amplitude, rising at once and
 * falling back gradually. The needle pivots near the bottom centre and is drawn over a two-pixel
 * offset shadow. While the recorder reports state 1, each draw schedules another one 70 ms later.
 */
package com.aldelin.sgcp.util.sound_recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VUMeter extends View {
    float angle;
    Paint shadowPaint;
    Paint foregroundPaint;
    VoiceRecorder recorder;

    public VUMeter(Context context) {
        super(context);
        initPaints(context);
    }

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    void initPaints(Context context) {

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(0xffffffff);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.argb(0x3c, 0x00, 0x00, 0x00));

        recorder = null;
        angle = 0;
    }

    public void setRecorder(VoiceRecorder r) {
        recorder = r;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Amplitude is added to a resting angle of π/8. Full scale, 32768, adds 3π/4 (2.356), and
        // 16384 gives about 1.571, which is an upright needle.
        float angleTarget = (float) Math.PI / 8;
        if (recorder != null)
            angleTarget += recorder.getAmplitude() * 2.3561947f / 32768;
        // A higher target is taken at once; a lower one is approached by at most 0.18 radians per
        // frame.
        if (angleTarget > angle)
            angle = angleTarget; // For peak detection
        else
            angle = Math.max(angle - 0.18f, angleTarget);
        // 2.7489 is 7π/8, the angle reached at full amplitude.
        angle = Math.min(2.7488937f, angle);
        float width = this.getWidth();
        float height = this.getHeight();
        float mx = width / 2;
        float my = height - 3.5f - 10;
        float radius = height * 4 / 5;
        float x0 = mx - radius * (float) Math.cos(angle);
        float y0 = my - radius * (float) Math.sin(angle);
        // The shadow is drawn first so the white needle covers it.
        canvas.drawLine(x0 + 2, y0 + 2, mx + 2, my + 2, shadowPaint);
        canvas.drawCircle(mx + 2, my + 2, 3.5f, shadowPaint);
        canvas.drawLine(x0, y0, mx, my, foregroundPaint);
        canvas.drawCircle(mx, my, 3.5f, foregroundPaint);
        // keep redrawing while the recorder is in state 1
        if (recorder != null)
            if (recorder.getState() == 1)
                this.postInvalidateDelayed(70);
    }

}
