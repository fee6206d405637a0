package org.webrtc;

import java.util.LinkedList;

/** Stand-in for libjingle's VideoTrack: keeps the renderers attached to it (no frames are produced). */
public class VideoTrack extends MediaStreamTrack {
    final LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    public void dispose() {
        renderers.clear();
        super.dispose();
    }
}
