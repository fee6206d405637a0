package org.webrtc;

/** Stand-in for libjingle's DataChannel (the stand-in peer connection opens none). */
public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
