package com.ambarella.streamview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Stand-in for the Ambarella stream view (a renderer no registry here serves): a GLSurfaceView
 * that keeps its settings and whether it runs, and draws nothing.
 */
public class AmbaStreamView extends GLSurfaceView {
    private float density;
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    private boolean running;

    public AmbaStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRendererDensity(float density) {
        this.density = density;
    }

    /** Kept here: the stand-in has no render thread to hand it to. */
    @Override
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
