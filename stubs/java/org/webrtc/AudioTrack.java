package org.webrtc;

/** Stand-in for libjingle's AudioTrack. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
