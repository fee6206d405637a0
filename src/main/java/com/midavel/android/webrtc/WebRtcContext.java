/*
 * Wraps one WebRTC call for an Android app: a process-wide factory set up by initialize and
 * released by terminate, plus per-instance state for the local audio/video stream, one peer
 * connection and the camera source. The expected order is initialize, construct,
 * createLocalStream, createPeerConnection, then the offer/answer exchange through createOffer or
 * through setRemoteDescription and createAnswer, addIceCandidate for remote candidates, and
 * finally dispose. Results and failures arrive asynchronously through EventListener rather than as
 * return values, and the peer connection's own events come in through one observer field. Work
 * that must run on the UI thread is posted through the activity kept by initialize.
 */
package com.midavel.android.webrtc;

import android.app.Activity;

import com.midavel.android.Utils;

import java.util.LinkedList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRtcContext
{
    /**
     * Tags every log line from this class with its simple name, so output reads like
     * "[WebRtcContext] -- dispose()".
     */
    private static final WebrtcUtils.Logger LOGGER = new WebrtcUtils.Logger(WebRtcContext.class.getSimpleName());

    /**
     * ICE servers given to every peer connection this class creates: one STUN entry for address
     * discovery and one TURN entry, with credentials, for relaying when no direct path works.
     */
    private static final LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>() {{
        add(new PeerConnection.IceServer("stun:turn.calls.example"));
        add(new PeerConnection.IceServer("turn:turn.calls.example", "TURN_USERNAME", "TURN_PASSWORD"));
    }};

    /**
     * Constraints for creating the peer connection: it asks to receive both audio and video, and
     * DTLS-SRTP key agreement is listed as optional rather than mandatory.
     */
    private static final MediaConstraints peerConnectionMediaConstraints = new MediaConstraints() {{
        mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
    }};

    /**
     * Used for both offers and answers, so both media kinds are requested for receiving even when
     * the local stream is audio-only.
     */
    private static final MediaConstraints sdpMediaConstraints = new MediaConstraints() {{
        mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }};

    /**
     * Static because initialize sets it once for all instances; SDP callbacks and stream removal
     * post their work through it, so those paths cannot run before initialize or after terminate
     * clears it.
     */
    private static Activity activity = null;

    /**
     * Shared factory for streams, sources, tracks and peer connections; it is null until
     * initialize and again after terminate, and every method that creates media dereferences it.
     */
    private static PeerConnectionFactory peerConnectionFactory = null;

    private final EventListener eventListener;
    private final StreamView streamView;

    /**
     * Kept apart from the stream so the camera can be stopped, restarted and disposed on its own;
     * it stays null for audio-only calls.
     */
    private VideoSource videoSource = null;
    /**
     * Track references let setVideoEnabled and setAudioEnabled mute media without removing tracks
     * from the stream.
     */
    private VideoTrack localVideoTrack = null;
    private AudioTrack localAudioTrack = null;
    /**
     * Pairs stop and restart so each is issued only when the source is in the opposite state.
     */
    private boolean isVideoSourceStopped = false;
    private MediaStream localMediaStream = null;
    /**
     * Set and cleared by the observer as the remote side adds and removes its stream.
     */
    private MediaStream remoteMediaStream = null;
    private PeerConnection peerConnection = null;

    /**
     * Slot zero becomes true on the first dispose call; later calls see it and skip teardown, so
     * an instance is single-use once disposed.
     */
    private final Boolean[] disposeMutex = new Boolean[]{false};

    /**
     * Both collaborators are checked and fixed for the instance's lifetime; no media is created
     * here, so createLocalStream has to follow.
     */
    public WebRtcContext(EventListener eventListener, StreamView streamView)
    {
        LOGGER.log("-- WebRtcContext()");

        Utils.assertArgumentNotNull(eventListener, "eventListener");
        Utils.assertArgumentNotNull(streamView, "streamView");

        this.eventListener = eventListener;
        this.streamView = streamView;
    }

    /**
     * Must run before any instance creates media: it sets up the library's Android globals with
     * audio and video enabled and the renderer's EGL context, then builds the shared factory.
     */
    public static void initialize(Activity activity)
    {
        LOGGER.log("-- initialize()");

        WebRtcContext.activity = activity;

        PeerConnectionFactory.initializeAndroidGlobals(activity, true, true, VideoRendererGui.getEGLContext());
        peerConnectionFactory = new PeerConnectionFactory();
    }

    /**
     * Dereferences the factory, so it needs a prior initialize; afterwards the activity is gone
     * and no instance can create media until initialize runs again.
     */
    public static void terminate()
    {
        LOGGER.log("-- terminate()");

        activity = null;

        peerConnectionFactory.dispose();
        peerConnectionFactory = null;
    }

    /**
     * Tears down in a fixed order: the peer connection first, which takes the local stream with
     * it, or else the bare local stream, and the camera source last, after everything using its
     * track.
     */
    public void dispose()
    {
        LOGGER.log("-- dispose()");

        synchronized (disposeMutex[0])
        {
            if (!disposeMutex[0])
            {
                disposeMutex[0] = true;

                // Only one branch runs so the local stream is not disposed twice;
                // destroyPeerConnection already clears localMediaStream.
                if (peerConnection != null)
                {
                    destroyPeerConnection();
                }
                else if (localMediaStream != null)
                {
                    LOGGER.log("localMediaStream.dispose()");

                    localMediaStream.dispose();

                    LOGGER.log("localMediaStream = null");

                    localMediaStream = null;
                }

                if (videoSource != null)
                {
                    LOGGER.log("videoSource.dispose()");

                    videoSource.dispose();

                    LOGGER.log("videoSource = null");

                    videoSource = null;
                }
            }
        }
    }

    /**
     * Builds the local stream with one audio track always and one front-camera video track when
     * enableVideo is true, then stores it and reports it through onLocalStreamCreated; the ARDAMS
     * labels are fixed identifiers for the stream and its tracks.
     */
    public void createLocalStream(boolean enableVideo)
    {
        LOGGER.log("-- createLocalStream(%s)", enableVideo);

        LOGGER.log("creating audio track");

        MediaStream localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");

        AudioSource audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        AudioTrack localAudioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);

        localStream.addTrack(localAudioTrack);
        this.localAudioTrack = localAudioTrack;

        LOGGER.log("creating video track");

        // If no camera opens, the half-built stream is disposed, an error is reported and
        // localMediaStream stays null, so a later createPeerConnection refuses to run.
        if (enableVideo)
        {
            VideoCapturer videoCapturer = getCameraVideoCapturer("front");

            if (videoCapturer == null)
            {
                LOGGER.log("createLocalStream(): failed to get video capturer");
                localStream.dispose();
                eventListener.onError("createLocalStream(): failed to get video capturer");
                return;
            }

            // Requests a small capture size: width 160 to 320 and height 120 to 240 at an aspect
            // ratio of at most 16:9, at 24 to 30 frames per second.
            MediaConstraints videoConstraints = new MediaConstraints();
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxAspectRatio", "16:9"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", "160"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "320"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", "120"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "240"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", "24"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "30"));

            videoSource = peerConnectionFactory.createVideoSource(videoCapturer, videoConstraints);
            VideoTrack localVideoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);

            localStream.addTrack(localVideoTrack);
            this.localVideoTrack = localVideoTrack;
        }

        localMediaStream = localStream;
        eventListener.onLocalStreamCreated(localStream, enableVideo);
    }

    /**
     * Tries the known camera device names until a capturer can be created.
     */
    private VideoCapturer getCameraVideoCapturer(String facing)
    {
        LOGGER.log("getCameraVideoCapturer()");

        // Eight names are tried, camera-major: "Camera 0, Facing front, Orientation 0", then
        // orientations 90, 180 and 270 for camera 0, then the same four for camera 1; the first
        // that yields a capturer wins, and null means none matched.
        int[] cameraIndexes = new int[]{0, 1};
        int[] orientations = new int[]{0, 90, 180, 270};

        for (int index : cameraIndexes)
        {
            for (int orientation : orientations)
            {
                String cameraDeviceName = String.format("Camera %s, Facing %s, Orientation %s", index, facing, orientation);
                VideoCapturer videoCapturer = VideoCapturer.create(cameraDeviceName);

                if (videoCapturer != null)
                {
                    LOGGER.log("Got video capturer for '%s'", cameraDeviceName);
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Null before createLocalStream succeeds, and again after dispose or destroyPeerConnection.
     */
    public MediaStream getLocalMediaStream()
    {
        LOGGER.log("-- getLocalMediaStream()");

        return localMediaStream;
    }

    public boolean hasPeerConnection()
    {
        return (peerConnection != null);
    }

    /**
     * Needs a local stream first; the connection uses the shared ICE servers and this instance's
     * observer, and the local stream is attached so the next offer or answer includes its tracks.
     */
    public void createPeerConnection()
    {
        LOGGER.log("-- createPeerConnection()");

        if (localMediaStream == null)
        {
            LOGGER.log("createPeerConnection(): localMediaStream is null");
            eventListener.onError("createPeerConnection(): localMediaStream is null");
            return;
        }

        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, peerConnectionMediaConstraints, peerConnectionObserver);
        peerConnection.addStream(localMediaStream, new MediaConstraints());

        eventListener.onPeerConnectionCreated();
    }

    /**
     * Can be called alone to end the call while keeping the camera source; because the local
     * stream reference is cleared, createLocalStream must run again before another
     * createPeerConnection.
     */
    public void destroyPeerConnection()
    {
        LOGGER.log("-- destroyPeerConnection()");

        if (peerConnection != null)
        {
            LOGGER.log("peerConnection.dispose()");

            peerConnection.dispose();

            LOGGER.log("peerConnection = null");

            peerConnection = null;
            // The peer connection disposed the local stream it was given.
            localMediaStream = null;
        }
    }

    /**
     * Does nothing without a connection, so the observer is then never called.
     */
    public void getStats(StatsObserver statsObserver)
    {
        if (peerConnection != null)
        {
            peerConnection.getStats(statsObserver, null);
        }
    }

    /**
     * Requires an existing peer connection, as it dereferences it directly. The same observer
     * receives both the create result and the later set result, so onLocalSessionDescriptionSet
     * reports the offer only once it has been applied locally.
     */
    public void createOffer()
    {
        LOGGER.log("-- createOffer()");

        peerConnection.createOffer(new SdpObserver() {

            // Inside the Runnable below, this would mean the Runnable, so the observer keeps a
            // reference to itself to pass to setLocalDescription.
            private final SdpObserver thisSdpObserver = this;
            // Saved at creation so onSetSuccess, which gets no argument, can hand the description
            // to the listener.
            private SessionDescription sessionDescription = null;

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription)
            {
                LOGGER.log("createOffer(): onCreateSuccess():\n%s", sessionDescription.description);

                this.sessionDescription = sessionDescription;

                // Applying the description is posted to the UI thread, and the null check skips it
                // if the connection was destroyed before the post ran.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (peerConnection != null)
                            peerConnection.setLocalDescription(thisSdpObserver, sessionDescription);
                    }
                });
            }

            @Override
            public void onCreateFailure(String reason)
            {
                LOGGER.log("createOffer(): onCreateFailure(): %s", reason);
                eventListener.onError(reason);
            }

            @Override
            public void onSetSuccess()
            {
                LOGGER.log("createOffer(): onSetSuccess()");

                eventListener.onLocalSessionDescriptionSet(sessionDescription);
            }

            @Override
            public void onSetFailure(String reason)
            {
                LOGGER.log("createOffer(): onSetFailure(): %s", reason);
                eventListener.onError(reason);
            }
        }, sdpMediaConstraints);
    }

    /**
     * Applies the remote peer's offer or answer and needs an existing connection; the create
     * callbacks stay empty because this observer only sees the set outcome.
     */
    public void setRemoteDescription(SessionDescription sessionDescription)
    {
        LOGGER.log("-- setRemoteDescription():\n%s", sessionDescription.description);

        peerConnection.setRemoteDescription(new SdpObserver()
        {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {}

            @Override
            public void onCreateFailure(String reason) {}

            @Override
            public void onSetSuccess()
            {
                LOGGER.log("setRemoteDescription(): onSetSuccess()");
                eventListener.onRemoteDescriptionSet();
            }

            @Override
            public void onSetFailure(String reason)
            {
                LOGGER.log("setRemoteDescription(): onSetFailure(): %s", reason);
                eventListener.onError(reason);
            }
        }, sessionDescription);
    }

    /**
     * Same flow as createOffer; under WebRTC's rules an answer can only be created after
     * setRemoteDescription has applied a remote offer, otherwise onCreateFailure reports the
     * reason.
     */
    public void createAnswer()
    {
        LOGGER.log("-- createAnswer()");

        peerConnection.createAnswer(new SdpObserver() {

            private final SdpObserver thisSdpObserver = this;
            private SessionDescription sessionDescription = null;

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription)
            {
                LOGGER.log("createAnswer(): onCreateSuccess():\n%s", sessionDescription.description);

                this.sessionDescription = sessionDescription;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (peerConnection != null)
                            peerConnection.setLocalDescription(thisSdpObserver, sessionDescription);
                    }
                });
            }

            @Override
            public void onCreateFailure(String reason)
            {
                LOGGER.log("createAnswer(): onCreateFailure(): %s", reason);
                eventListener.onError(reason);
            }

            @Override
            public void onSetSuccess()
            {
                LOGGER.log("createAnswer(): onSetSuccess()");

                eventListener.onLocalSessionDescriptionSet(sessionDescription);
            }

            @Override
            public void onSetFailure(String reason)
            {
                LOGGER.log("createAnswer(): onSetFailure(): %s", reason);
                eventListener.onError(reason);
            }
        }, sdpMediaConstraints);
    }

    /**
     * Adds a candidate received from the remote side; needs an existing connection.
     */
    public void addIceCandidate(IceCandidate iceCandidate)
    {
        LOGGER.log("-- addIceCandidate(): %s", iceCandidate.sdp);

        peerConnection.addIceCandidate(iceCandidate);
    }

    /**
     * Toggles sending without removing the track; it does nothing in audio-only calls, where no
     * video track exists.
     */
    public void setVideoEnabled(boolean isEnabled)
    {
        LOGGER.log("-- setVideoEnabled()");

        if (localVideoTrack != null)
            localVideoTrack.setEnabled(isEnabled);
    }

    public void setAudioEnabled(boolean isEnabled)
    {
        LOGGER.log("-- setAudioEnabled()");

        if (localAudioTrack != null)
            localAudioTrack.setEnabled(isEnabled);
    }

    /**
     * The flag makes repeated stops harmless; resumeCameraCapture undoes a stop.
     */
    public void stopCameraCapture()
    {
        LOGGER.log("-- stopCameraCapture()");

        if (videoSource != null && !isVideoSourceStopped)
        {
            videoSource.stop();
            isVideoSourceStopped = true;
        }
    }

    public void resumeCameraCapture()
    {
        LOGGER.log("-- resumeCameraCapture()");

        if (videoSource != null && isVideoSourceStopped)
        {
            videoSource.restart();
            isVideoSourceStopped = false;
        }
    }

    /**
     * Most events are logged and forwarded unchanged to the listener; errors, data channels and
     * renegotiation requests are only logged, and stream removal is handled here without telling
     * the listener.
     */
    private final PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer()
    {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState)
        {
            LOGGER.log("peerConnectionObserver.onSignalingChange(): %s", signalingState);
            eventListener.onSignalingChange(signalingState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState)
        {
            LOGGER.log("peerConnectionObserver.onSignalingChange(): %s", iceConnectionState);
            eventListener.onIceConnectionChange(iceConnectionState);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState)
        {
            LOGGER.log("peerConnectionObserver.onIceGatheringChange(): %s", iceGatheringState);
            eventListener.onIceGatheringChange(iceGatheringState);
        }

        // Each locally gathered candidate goes to the listener; candidates from the remote side
        // come back in through addIceCandidate.
        @Override
        public void onIceCandidate(IceCandidate iceCandidate)
        {
            LOGGER.log("peerConnectionObserver.onIceCandidate(): %s", iceCandidate.sdp);
            eventListener.onIceCandidate(iceCandidate);
        }

        @Override
        public void onError()
        {
            LOGGER.log("peerConnectionObserver.onError()");
        }

        @Override
        public void onAddStream(MediaStream mediaStream)
        {
            LOGGER.log("peerConnectionObserver.onAddStream(): %s", mediaStream.label());

            remoteMediaStream = mediaStream;
            eventListener.onRemoteStreamAdded(mediaStream);
        }

        /**
         * Called when the remote peer removes a stream.
         */
        @Override
        public void onRemoveStream(final MediaStream mediaStream)
        {
            LOGGER.log("peerConnectionObserver.onRemoveStream(): %s", mediaStream.label());

            // The cleanup touches the view and tracks, so it is posted to the UI thread; only the
            // first video track, if there is one, is disposed.
            remoteMediaStream = null;

            activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    if (streamView != null)
                    {
                        streamView.stopRendering(StreamView.Origin.REMOTE);
                    }

                    if (!mediaStream.videoTracks.isEmpty())
                    {
                        mediaStream.videoTracks.getFirst().dispose();
                    }
                }
            });
        }

        /**
         * Called when a remote peer opens a DataChannel to your local peer.
         * @param dataChannel The data channel object
         */
        @Override
        public void onDataChannel(DataChannel dataChannel)
        {
            LOGGER.log("peerConnectionObserver.onDataChannel(): %s", dataChannel.label());
        }

        @Override
        public void onRenegotiationNeeded()
        {
            LOGGER.log("peerConnectionObserver.onRenegotiationNeeded()");
        }
    };

    /**
     * Callbacks through which the context reports its outcomes; SDP failures carry the library's
     * reason text, and onLocalSessionDescriptionSet carries the offer or answer once it has been
     * applied locally.
     */
    public interface EventListener
    {
        void onError(String error);
        void onLocalStreamCreated(MediaStream stream, boolean isVideoCall);
        void onPeerConnectionCreated();
        void onRemoteStreamAdded(MediaStream stream);
        void onIceGatheringChange(PeerConnection.IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onLocalSessionDescriptionSet(SessionDescription sessionDescription);
        void onRemoteDescriptionSet();
        void onSignalingChange(PeerConnection.SignalingState signalingState);
        void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState);
    }
}
