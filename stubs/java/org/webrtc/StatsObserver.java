package org.webrtc;

/** Stand-in for libjingle's StatsObserver. */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
