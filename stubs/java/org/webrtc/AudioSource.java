package org.webrtc;

/** Stand-in for libjingle's AudioSource: the microphone, which records nothing here. */
public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
