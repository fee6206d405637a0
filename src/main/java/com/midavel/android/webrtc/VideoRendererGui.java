package com.midavel.android.webrtc;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc.VideoRenderer;

/**
 * The call screen's GL renderer: binds the stream view and hands out the renderer callbacks placed
 * on it (in percent of the view). The stand-in tracks deliver no frames, so it draws the
 * background only.
 */
public class VideoRendererGui implements GLSurfaceView.Renderer {
    public enum ScalingType {SCALE_ASPECT_FIT}

    private static VideoRendererGui instance = null;
    private static EGLContext eglContext = null;

    private final GLSurfaceView view;

    private VideoRendererGui(GLSurfaceView view) {
        this.view = view;
    }

    /**
     * GLSurfaceView's pause and resume need a renderer, so the view gets this one, once.
     */
    public static synchronized void setView(GLSurfaceView view) {
        // The same view already has this renderer, and GLSurfaceView allows setRenderer only once
        // per view.
        if (instance != null && instance.view == view)
            return;

        instance = new VideoRendererGui(view);
        // These two must come before setRenderer, as GLSurfaceView requires.
        view.setPreserveEGLContextOnPause(true);
        view.setEGLContextClientVersion(2);
        view.setRenderer(instance);
        // After setRenderer, which this needs; frames are drawn only on requestRender.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Null until the view's GL surface exists.
     */
    public static synchronized EGLContext getEGLContext() {
        return eglContext;
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height, ScalingType scalingType) {
        // Needs setView first; instance is null until then.
        instance.view.requestRender();
        return new VideoRenderer.Callbacks() {};
    }

    public static synchronized void dispose(VideoRenderer.Callbacks callbacks) {
        instance.view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        synchronized (VideoRendererGui.class) {
            // Taken on the GL thread, where the context is current, under the lock getEGLContext
            // reads with.
            eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        }
        // Clears to opaque black.
        GLES20.glClearColor(0, 0, 0, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
