package org.webrtc;

/** Stand-in for libjingle's VideoRenderer: hands a track's frames to its callbacks (the stand-in tracks have none). */
public class VideoRenderer {
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
