package org.webrtc;

/** Stand-in for libjingle's SdpObserver: the outcome of creating or setting a description. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
