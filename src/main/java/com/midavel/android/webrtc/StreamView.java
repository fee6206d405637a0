/*
 * Shows a call's local and remote video on one GL surface: the remote track spans the whole view
 * and the local track sits in a small inset. Each Origin has a VideoTrackRenderer holder for the
 * track, the VideoRenderer attached to it and the VideoRendererGui callbacks behind that renderer.
 * Renderers are removed and created again whenever the size changes or restartRendering is called.
 * Creation is skipped while the view has zero width or height. setVideoTrack only detaches the old
 * renderer and stores the new track, so its video appears on the next rebuild.
 */
package com.midavel.android.webrtc;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.EnumMap;

import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class StreamView extends GLSurfaceView {
    public enum Origin{LOCAL, REMOTE}

    private final WebrtcUtils.Logger logger = new WebrtcUtils.Logger(getClass().getSimpleName());
    /**
     * The constructor fills both origins, so get never returns null here.
     */
    private final EnumMap<Origin, VideoTrackRenderer> videoTrackRenderers = new EnumMap<Origin, VideoTrackRenderer>(Origin.class);

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoTrackRenderers.put(Origin.LOCAL, new VideoTrackRenderer());
        videoTrackRenderers.put(Origin.REMOTE, new VideoTrackRenderer());
    }

    public void setVideoTrack(Origin origin, VideoTrack videoTrack) {
        logger.log("-- setVideoTrack(): %s, %s", origin, videoTrack.id());
        // Removal must come before the track is replaced, because detaching needs the old track
        // that the renderer is attached to.
        removeRenderer(origin);
        setTrack(origin, videoTrack);
    }

    public void restartRendering() {
        logger.log("-- startRendering()");
        rebuildRenderers();
    }

    public void stopRendering() {
        logger.log("-- stopRendering()");

        for (Origin origin : videoTrackRenderers.keySet()) {
            removeRenderer(origin);
        }
    }

    public void stopRendering(Origin origin) {
        logger.log("-- stopRendering(): %s", origin);
        removeRenderer(origin);
    }

    public void removeTracks() {
        logger.log("-- removeTracks()");

        for (Origin origin : videoTrackRenderers.keySet()) {
            // A renderer still attached is detached first: without its track it could not be later.
            removeRenderer(origin);
            setTrack(origin, null);
        }
    }

    private void rebuildRenderers() {
        logger.log("rebuildRenderers()");

        // Both renderers are removed before either is added, so a rebuild never leaves a renderer
        // from before attached. Remote is created before local.
        removeRenderer(Origin.LOCAL);
        removeRenderer(Origin.REMOTE);

        addRenderer(Origin.REMOTE);
        addRenderer(Origin.LOCAL);
    }

    private void setTrack(Origin origin, VideoTrack videoTrack) {
        logger.log("setTrack(): %s, %s", origin, videoTrack != null ? videoTrack.id() : "null");
        videoTrackRenderers.get(origin).track = videoTrack;
    }

    private void addRenderer(Origin origin) {
        logger.log("addRenderer(): %s", origin);

        // Before layout nothing is created. onSizeChanged rebuilds again once the view has a size.
        if(getWidth() == 0 || getHeight() == 0)
            return;

        VideoTrackRenderer videoTrackRenderer = videoTrackRenderers.get(origin);

        if (videoTrackRenderer.track != null) {
            if (origin == Origin.LOCAL) {
                // The local region, 25 by 25 at (70, 5), lies inside the remote region from (0, 0)
                // to (100, 100), in the same units.
                videoTrackRenderer.rendererCallbacks = VideoRendererGui.create(70, 5, 25, 25,
                        VideoRendererGui.ScalingType.SCALE_ASPECT_FIT);
            } else {
                videoTrackRenderer.rendererCallbacks = VideoRendererGui.create(0, 0, 100, 100,
                        VideoRendererGui.ScalingType.SCALE_ASPECT_FIT);
            }

            videoTrackRenderer.renderer = new VideoRenderer(videoTrackRenderer.rendererCallbacks);
            videoTrackRenderer.track.addRenderer(videoTrackRenderer.renderer);
        }
    }

    private void removeRenderer(Origin origin) {
        logger.log("removeRenderer(): %s", origin);
        VideoTrackRenderer videoTrackRenderer = videoTrackRenderers.get(origin);

        // The renderer is null when none was ever added (no track or zero size) or after an
        // earlier removal, so calling this again does nothing.
        if (videoTrackRenderer.track != null && videoTrackRenderer.renderer != null) {
            videoTrackRenderer.track.removeRenderer(videoTrackRenderer.renderer);
            VideoRendererGui.dispose(videoTrackRenderer.rendererCallbacks);
            // Clearing both fields keeps a later removal from detaching or disposing the same
            // callbacks twice.
            videoTrackRenderer.rendererCallbacks = null;
            videoTrackRenderer.renderer = null;
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Runs on every size change, including the first layout, which is when renderers for
        // tracks set earlier get created.
        rebuildRenderers();
    }

    private class VideoTrackRenderer {
        public VideoTrack track;
        public VideoRenderer renderer;
        public VideoRenderer.Callbacks rendererCallbacks;
    }

}
