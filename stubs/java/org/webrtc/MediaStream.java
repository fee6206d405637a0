package org.webrtc;

import java.util.LinkedList;

/** Stand-in for libjingle's MediaStream: a labelled set of audio and video tracks. */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public String label() {
        return label;
    }

    public void dispose() {
        for (MediaStreamTrack track : audioTracks) track.dispose();
        for (MediaStreamTrack track : videoTracks) track.dispose();
        audioTracks.clear();
        videoTracks.clear();
    }
}
