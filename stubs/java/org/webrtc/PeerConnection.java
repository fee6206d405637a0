package org.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for libjingle's PeerConnection: runs the offer/answer exchange for real, without
 * media. Descriptions are built from the local streams' tracks and checked against the signalling
 * state; setting the local one gathers one host candidate per media line; a remote description
 * whose media lines send brings a remote stream; with both set, ICE connects and the stats'
 * byte counters grow with time. Observers are called later on the main thread, as the real
 * library calls them on its own thread.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onError();

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /** Bytes per second a track of each kind sends once connected. */
    private static final int AUDIO_RATE = 4000, VIDEO_RATE = 40000;

    private final Observer observer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<MediaStream> localStreams = new LinkedList<MediaStream>();
    private final long sessionId = System.nanoTime() & Long.MAX_VALUE;
    private int version;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private SessionDescription local, remote;
    private MediaStream remoteStream;
    private long connectedAt;
    private boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        return localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
            post(() -> sdpObserver.onCreateFailure("createOffer in state " + signalingState));
            return;
        }
        StringBuilder sdp = header();
        for (String kind : new String[]{"audio", "video"}) {
            MediaStreamTrack track = localTrack(kind);
            boolean receive = constraints.isMandatoryTrue(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            if (track != null || receive) section(sdp, kind, track, receive);
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            post(() -> sdpObserver.onCreateFailure("createAnswer in state " + signalingState));
            return;
        }
        StringBuilder sdp = header();
        for (String[] media : sections(remote.description)) {
            section(sdp, media[0], localTrack(media[0]), sends(media[1]));
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        SignalingState next = nextState(description.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER);
        if (next == null) {
            post(() -> sdpObserver.onSetFailure("setLocalDescription(" + description.type.canonicalForm() + ") in state " + signalingState));
            return;
        }
        local = description;
        changeSignaling(next);
        post(sdpObserver::onSetSuccess);
        if (gatheringState == IceGatheringState.NEW) {
            changeGathering(IceGatheringState.GATHERING);
            List<String[]> media = sections(description.description);
            for (int i = 0; i < media.size(); i++) {
                IceCandidate candidate = new IceCandidate(media.get(i)[0], i, "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host");
                post(() -> observer.onIceCandidate(candidate));
            }
            changeGathering(IceGatheringState.COMPLETE);
        }
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        SignalingState next = nextState(description.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER);
        if (next == null) {
            post(() -> sdpObserver.onSetFailure("setRemoteDescription(" + description.type.canonicalForm() + ") in state " + signalingState));
            return;
        }
        remote = description;
        changeSignaling(next);
        if (remoteStream == null) {
            MediaStream stream = null;
            for (String[] media : sections(description.description)) {
                if (!sends(media[1])) continue;
                if (stream == null) stream = new MediaStream(media[2] != null ? media[2] : "default");
                String id = media[3] != null ? media[3] : stream.label() + media[0].charAt(0) + "0";
                if (media[0].equals("audio")) stream.addTrack(new AudioTrack(id));
                if (media[0].equals("video")) stream.addTrack(new VideoTrack(id));
            }
            if (stream != null) {
                MediaStream added = remoteStream = stream;
                post(() -> observer.onAddStream(added));
            }
        }
        post(sdpObserver::onSetSuccess);
        connectIfReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remote != null && candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < sections(remote.description).size();
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        long now = SystemClock.elapsedRealtime();
        long elapsed = iceState == IceConnectionState.CONNECTED ? now - connectedAt : 0;
        long sent = 0;
        for (MediaStream stream : localStreams) sent += rate(stream) * elapsed / 1000;
        long received = remoteStream == null ? 0 : rate(remoteStream) * elapsed / 1000;
        StatsReport report = new StatsReport("Conn-" + sessionId, "googCandidatePair", now, new StatsReport.Value[]{
                new StatsReport.Value("bytesReceived", Long.toString(received)),
                new StatsReport.Value("bytesSent", Long.toString(sent))});
        post(() -> statsObserver.onComplete(new StatsReport[]{report}));
        return true;
    }

    public void dispose() {
        disposed = true;
        for (MediaStream stream : localStreams) stream.dispose();
        localStreams.clear();
    }

    /** The state after setting a description of this type, or null if the current state forbids it. */
    private SignalingState nextState(SessionDescription.Type type, SignalingState haveOwnOffer, SignalingState haveOtherOffer) {
        if (type == SessionDescription.Type.OFFER)
            return signalingState == SignalingState.STABLE || signalingState == haveOwnOffer ? haveOwnOffer : null;
        return signalingState == haveOtherOffer ? SignalingState.STABLE : null;
    }

    private void connectIfReady() {
        if (local != null && remote != null && iceState == IceConnectionState.NEW) {
            changeIce(IceConnectionState.CHECKING);
            changeIce(IceConnectionState.CONNECTED);
            connectedAt = SystemClock.elapsedRealtime();
        }
    }

    private void changeSignaling(SignalingState state) {
        if (state == signalingState) return;
        signalingState = state;
        post(() -> observer.onSignalingChange(state));
    }

    private void changeGathering(IceGatheringState state) {
        gatheringState = state;
        post(() -> observer.onIceGatheringChange(state));
    }

    private void changeIce(IceConnectionState state) {
        iceState = state;
        post(() -> observer.onIceConnectionChange(state));
    }

    /** Observers hear nothing once the connection is disposed. */
    private void post(Runnable callback) {
        handler.post(() -> {
            if (!disposed) callback.run();
        });
    }

    private MediaStreamTrack localTrack(String kind) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty()) return tracks.get(0);
        }
        return null;
    }

    private static long rate(MediaStream stream) {
        return stream.audioTracks.size() * AUDIO_RATE + stream.videoTracks.size() * VIDEO_RATE;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private void section(StringBuilder sdp, String kind, MediaStreamTrack track, boolean receive) {
        String direction = track != null ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        sdp.append("m=").append(kind).append(kind.equals("audio") ? " 9 RTP/SAVPF 111\r\n" : " 9 RTP/SAVPF 100\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=").append(direction).append("\r\n");
        if (track != null) {
            String label = localStreams.isEmpty() ? "default" : localStreams.getFirst().label();
            sdp.append("a=msid:").append(label).append(' ').append(track.id()).append("\r\n");
        }
    }

    private static boolean sends(String direction) {
        return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    /** The media lines of an SDP text: kind, direction, msid stream label and track id (null if absent). */
    private static List<String[]> sections(String sdp) {
        List<String[]> sections = new ArrayList<String[]>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new String[]{line.substring(2).split(" ")[0], "sendrecv", null, null});
            } else if (!sections.isEmpty()) {
                String[] media = sections.get(sections.size() - 1);
                if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) media[1] = line.substring(2);
                if (line.startsWith("a=msid:")) {
                    String[] msid = line.substring(7).split(" ");
                    media[2] = msid[0];
                    media[3] = msid.length > 1 ? msid[1] : null;
                }
            }
        }
        return sections;
    }
}
