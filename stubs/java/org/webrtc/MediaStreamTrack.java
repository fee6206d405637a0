package org.webrtc;

/** Stand-in for libjingle's MediaStreamTrack: an audio or video track, which carries no media here. */
public class MediaStreamTrack {
    private final String id;
    boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        enabled = false;
    }
}
