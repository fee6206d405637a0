package org.webrtc;

/** Stand-in for libjingle's VideoSource: the camera source of a video track; no camera runs here, so stop and restart change nothing. */
public class VideoSource {
    VideoSource() {
    }

    public void stop() {
    }

    public void restart() {
    }

    public void dispose() {
    }
}
