/*
 * Bridges JavaScript calls from a Cordova web view to a native WebRTC call and sends the call's
 * events back to JavaScript. Each API method checks its preconditions and returns a PluginResult
 * at once, while the real work is posted to the activity's UI thread, so OK means the work was
 * queued, not that it finished. setEventListeners must run first because it creates commands and
 * conversationUi; getUserMedia then creates the WebRtcContext that later calls act on, until
 * endCall disposes it. WebRtcContext events pass through webRtcContextEventListener into Commands,
 * which looks up a callback id by name and runs that callback in the web view.
 */
package com.midavel.android.webrtc;

import android.app.Activity;

import com.midavel.android.AppActivity;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;
import com.midavel.android.plugin.BitrixMiscCordovaPlugin;
import com.midavel.android.plugin.MiscJsAPI;
import com.midavel.android.web.WebUtils;
import com.google.common.primitives.Ints;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.PluginResult;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

@Singleton
public class MobileWebrtcCordovaPlugin extends BitrixMiscCordovaPlugin {
    private final WebrtcUtils.Logger logger = new WebrtcUtils.Logger(getClass().getSimpleName());

    /**
     * Taken from AppActivity.instance when the plugin is built; every UI-thread hop in this class
     * goes through it.
     */
    private final Activity activity;

    private Commands commands = null;
    private ConversationUi conversationUi = null;
    /**
     * Null before getUserMedia and after endCall. It is written only inside UI-thread runnables,
     * so each posted runnable checks it for null again: endCall may have cleared it between the
     * caller's check and the runnable's run.
     */
    private WebRtcContext webRtcContext = null;
    /**
     * Makes the call timer start only on the first CONNECTED ICE state of a call; endCall clears
     * it for the next call.
     */
    private boolean conversationTimerStarted = false;
    /**
     * Tells onRemoteDescriptionSet which path set the remote description: true when JS supplied an
     * answer, false when createAnswer supplied an offer that still needs a local answer.
     */
    private boolean isSetSessionDescriptionCalledFromJs = false;

    public MobileWebrtcCordovaPlugin() {
        activity = AppActivity.instance;
    }

    @MiscJsAPI
    public PluginResult setEventListeners(final Map jsCallbacks) {
        logger.log("-- setEventListeners()");

        // The map passed in links callback names from JsCallbacks to numeric callback ids; a new
        // call replaces the old Commands and its stats.
        commands = new Commands(jsCallbacks);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ConversationUi receives commands so it can reach the call controls, and its
                // stream view becomes the target for VideoRendererGui.
                conversationUi = new ConversationUi(activity, commands);
                VideoRendererGui.setView(conversationUi.getStreamView());
            }
        });

        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult showUi(final UiConfig params) {
        logger.log("-- show()");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversationUi.show();
                // The state is applied after show, using the config JS sent for this screen.
                conversationUi.setState(params);
            }
        });

        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult closeUi(Object args) {
        logger.log("-- closeUi()");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversationUi.close();
            }
        });

        // The close runnable is posted before endCall posts its own, and both run on the UI thread
        // in that order, so the UI closes before the context is disposed.
        endCall();

        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult showLocalVideo(Object args) {
        logger.log("-- showLocalVideo()");

        if (webRtcContext == null) {
            // Commands.onError also ends the call, so asking for local video without a context
            // tears down whatever is left.
            commands.onError("showLocalVideo(): webRtcContext == null");
            return new PluginResult(PluginResult.Status.ERROR);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webRtcContext != null) {
                        MediaStream stream = webRtcContext.getLocalMediaStream();

                        // Audio-only local streams leave the UI as it is; the stream view is shown
                        // only when there is a video track to render.
                        if (stream != null && stream.videoTracks.size() > 0) {
                            conversationUi.showStreamView();
                            scheduleStreamRendering(webRtcContext.getLocalMediaStream(), StreamView.Origin.LOCAL);
                        }
                    }
                }
            });

            return new PluginResult(PluginResult.Status.OK);
        }
    }

    @MiscJsAPI
    public PluginResult getUserMedia(final UserMediaConfig config) {
        logger.log("-- getUserMedia()");

        // The disposal runnable is posted before the creation runnable, so the old context is
        // disposed before the field is overwritten.
        if (webRtcContext != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webRtcContext != null) {
                        logger.log(Logger.Level.ERROR, "previous webRtcContext was not disposed");
                        webRtcContext.dispose();
                    }
                }
            });
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webRtcContext = new WebRtcContext(webRtcContextEventListener, conversationUi.getStreamView());
                // Pauses and resumes the camera along with the activity; endCall removes this
                // listener.
                AppActivity.instance.registerStateListener(activityStateChangeListener);
                // Stream creation finishes asynchronously and is reported through
                // onLocalStreamCreated.
                webRtcContext.createLocalStream(config.video);
            }
        });

        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult createPeerConnection(Object args) {
        logger.log("-- createPeerConnection()");

        if (webRtcContext == null) {
            commands.onError("createPeerConnection(): webRtcContext == null");
            return new PluginResult(PluginResult.Status.ERROR);
        }
        else if (webRtcContext.hasPeerConnection()) {
            commands.onError("createPeerConnection(): webRtcContext already has a PeerConnection");
            return new PluginResult(PluginResult.Status.ERROR);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webRtcContext != null) {
                        webRtcContext.createPeerConnection();
                    }
                }
            });

            return new PluginResult(PluginResult.Status.OK);
        }
    }

    @MiscJsAPI
    public PluginResult destroyPeerConnection(Object args) {
        logger.log("-- destroyPeerConnection()");

        if (webRtcContext == null) {
            commands.onError("destroyPeerConnection(): webRtcContext == null");
            return new PluginResult(PluginResult.Status.ERROR);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webRtcContext != null) {
                        webRtcContext.destroyPeerConnection();
                    }
                }
            });

            return new PluginResult(PluginResult.Status.OK);
        }
    }

    @MiscJsAPI
    public PluginResult setRemoteDescription(final SerializedSessionDescription serializedSdp) {
        logger.log("-- setRemoteDescription()");

        if (webRtcContext == null) {
            commands.onError("setRemoteDescription(): webRtcContext is null");
            return new PluginResult(PluginResult.Status.ERROR);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webRtcContext != null) {
                        isSetSessionDescriptionCalledFromJs = true;
                        // The JS-supplied description is always typed ANSWER, so this path is for
                        // replying to a local offer, and the flag stops onRemoteDescriptionSet
                        // from producing an answer of its own.
                        webRtcContext.setRemoteDescription(
                            new SessionDescription(SessionDescription.Type.ANSWER, serializedSdp.sdp));
                    }
                }
            });

            return new PluginResult(PluginResult.Status.OK);
        }
    }

    @MiscJsAPI
    public PluginResult createOffer(Object args) {
        logger.log("-- createOffer()");

        if (webRtcContext == null) {
            commands.onError("createOffer(): webRtcContext == null");

            return new PluginResult(PluginResult.Status.ERROR);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webRtcContext != null) {
                        webRtcContext.createOffer();
                    }
                }
            });

            return new PluginResult(PluginResult.Status.OK);
        }
    }

    @MiscJsAPI
    public PluginResult createAnswer(final SerializedSessionDescription serializedSdp) {
        logger.log("-- createAnswer(): offer = %s", serializedSdp.sdp);
        if (webRtcContext == null) {
            commands.onError("createAnswer(): webRtcContext == null");

            return new PluginResult(PluginResult.Status.ERROR);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webRtcContext != null) {
                        // The remote offer is set first; the false flag makes
                        // onRemoteDescriptionSet call createAnswer, and the resulting answer
                        // reaches JS through onLocalSessionDescriptionSet.
                        isSetSessionDescriptionCalledFromJs = false;
                        webRtcContext.setRemoteDescription(
                            new SessionDescription(SessionDescription.Type.OFFER, serializedSdp.sdp));
                    }
                }
            });

            return new PluginResult(PluginResult.Status.OK);
        }
    }

    @MiscJsAPI
    public PluginResult addIceCandidates(final List<Map<String, ?>> iceCandidates) {
        logger.log("-- addIceCandidates()");

        if (webRtcContext == null) {
            commands.onError("addIceCandidates(): webRtcContext == null");

            return new PluginResult(PluginResult.Status.ERROR);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webRtcContext != null) {
                        for (Map<String, ?> incomingIceCandidate : iceCandidates) {
                            // Each map needs a String "id" used as sdpMid, a Long "label" used as
                            // sdpMLineIndex, and a String "candidate". A label that is not a Long
                            // throws ClassCastException, and one outside int range makes
                            // checkedCast throw; for example, label 1L becomes index 1. The keys
                            // differ from the sdpMid and sdpMLineIndex keys used for outgoing
                            // candidates.
                            IceCandidate ic =
                                new IceCandidate(
                                    ((String) incomingIceCandidate.get("id")),
                                    Ints.checkedCast(((Long) incomingIceCandidate.get("label"))),
                                    ((String) incomingIceCandidate.get("candidate")));
                            webRtcContext.addIceCandidate(ic);
                        }
                    }
                }
            });

            return new PluginResult(PluginResult.Status.OK);
        }
    }

    @MiscJsAPI
    public PluginResult onReconnect(Object args) {
        logger.log("-- onReconnect()");

        // Only logs; no state is changed on reconnect.
        return new PluginResult(PluginResult.Status.OK);
    }


    /**
     * Ends the call without closing the UI. The listener is removed at once, while timer, sound
     * and context cleanup run on the UI thread. Clearing webRtcContext makes later JS calls report
     * errors, and repeated calls dispose the context only once.
     */
    private void endCall() {
        logger.log("endCall()");

        AppActivity.instance.unregisterStateListener(activityStateChangeListener);
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversationTimerStarted = false;
                conversationUi.stopTimer();
                conversationUi.stopSound();
                if (webRtcContext != null) {
                    webRtcContext.dispose();
                    webRtcContext = null;
                }
            }
        });
    }

    /**
     * The id must be stored as a Long under callbackName; a missing name makes intValue throw
     * NullPointerException. The args are logged joined by ", ", and the callback runs on the UI
     * thread under the "webrtc" module name.
     */
    private void webrtcCallback(String callbackName, final Object... args) {
        final int callbackId = ((Long) commands.jsCallbacks.get(callbackName)).intValue();

        logger.log(
            "webrtcCallback(): id = %s, args: %s",
            callbackId,
            StringUtils.join(Fn.map(args, Fn.ToString), ", "));

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebUtils.executeBxCallback(webView, "webrtc", callbackId, args);
            }
        });
    }

    /**
     * Called from showLocalVideo and onRemoteStreamAdded, both of which run on the UI thread. Only
     * the first video track is attached to the chosen side of the stream view, and rendering
     * restarts only while the UI is showing.
     */
    private void scheduleStreamRendering(MediaStream mediaStream, StreamView.Origin origin) {
        logger.log("scheduleStreamRendering(): %s", mediaStream.label());

        // NB: always run on the UI thread
        if (!mediaStream.videoTracks.isEmpty()) {
            conversationUi.getStreamView().setVideoTrack(origin, mediaStream.videoTracks.getFirst());
            if (conversationUi.isShowing()) {
                conversationUi.getStreamView().restartRendering();
            }
        } else {
            logger.log(Logger.Level.WARNING, "stream doesn't have video tracks");
        }
    }

    /**
     * Registered in getUserMedia. On pause it stops both rendering and camera capture, and on
     * resume it restarts both, so the camera is not held while the activity is in the background.
     */
    private final AppActivity.StateChangeListener activityStateChangeListener =
        new AppActivity.StateChangeListener() {
            @Override
            public void onPause() {
                conversationUi.getStreamView().onPause();

                if (webRtcContext != null) {
                    webRtcContext.stopCameraCapture();
                }
            }

            @Override
            public void onResume() {
                conversationUi.getStreamView().onResume();

                if (webRtcContext != null) {
                    webRtcContext.resumeCameraCapture();
                }
            }
        };

    /**
     * Turns WebRtcContext events into Commands calls. Only the handlers that read UI-thread state
     * or change the stream view post their work to the UI thread.
     */
    private final WebRtcContext.EventListener webRtcContextEventListener =
        new WebRtcContext.EventListener() {
            @Override
            public void onLocalStreamCreated(MediaStream localMediaStream, boolean videoEnabled) {
                logger.log("webRtcContextEventListener.onLocalStreamCreated()");
                // Reports the video flag to JS as a map {video: videoEnabled}.
                conversationUi.hideLocalStreamProgress();
                commands.onUserMediaSuccess(videoEnabled);
            }


            @Override
            public void onPeerConnectionCreated() {
                logger.log("webRtcContextEventListener.onPeerConnectionCreated()");
                commands.onPeerConnectionCreated();
            }

            @Override
            public void onRemoteDescriptionSet() {
                logger.log("webRtcContextEventListener.onRemoteDescriptionSet()");

                // Posted so the flag and the field are read on the UI thread, where they are
                // written.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webRtcContext != null) {
                            // A local answer is created only after an offer from createAnswer; an
                            // answer from setRemoteDescription needs no reply.
                            if (!isSetSessionDescriptionCalledFromJs) {
                                webRtcContext.createAnswer();
                            }
                        }
                    }
                });
            }


            @Override
            public void onIceCandidate(final IceCandidate iceCandidate) {
                logger.log("webRtcContextEventListener.onIceCandidate(): %s", iceCandidate.sdp);
                // JS receives a map {candidate: {sdpMid, sdpMLineIndex, candidate}}, where the
                // innermost candidate is the SDP line.
                commands.onIceCandidateDiscovered(new HashMap() {
                    {
                        put("candidate", new HashMap() {
                            {
                                put("sdpMid", iceCandidate.sdpMid);
                                put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                                put("candidate", iceCandidate.sdp);
                            }
                        });
                    }
                });
            }

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                logger.log("webRtcContextEventListener.onSignalingChange(): %s", signalingState);
                commands.onSignalingStateChanged(signalingState.toString());
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                logger.log("webRtcContextEventListener.onIceConnectionChange(): %s", iceConnectionState);

                // Only the first CONNECTED of a call hides the remote progress and starts the
                // timer; after a disconnect and reconnect the timer keeps running.
                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!conversationTimerStarted) {
                                conversationTimerStarted = true;
                                conversationUi.hideRemoteStreamProgress();
                                conversationUi.startTimer();
                            }
                        }
                    });
                }

                // A disconnect is only reported to JS; the call is not ended here.
                if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    commands.onDisconnect();
                }
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                logger.log("webRtcContextEventListener.onIceGatheringChange(): %s", iceGatheringState);
                commands.onIceGatheringStateChanged(iceGatheringState.toString());
            }

            @Override
            public void onLocalSessionDescriptionSet(SessionDescription sessionDescription) {
                logger.log("webRtcContextEventListener.onLocalSessionDescriptionSet(): %s", sessionDescription.description);

                // canonicalForm gives the lowercase type name, for example "offer" or "answer",
                // which is the form JS receives.
                SerializedSessionDescription sdpSerialized = new SerializedSessionDescription(
                        sessionDescription.type.canonicalForm(),
                        sessionDescription.description);

                commands.onLocalSessionDescriptionCreated(sdpSerialized);
            }

            @Override
            public void onRemoteStreamAdded(final MediaStream remoteMediaStream) {
                logger.log("webRtcContextEventListener.onRemoteStreamAdded(): %s", remoteMediaStream.label());
                // Remote streams without video are not rendered.
                if (remoteMediaStream.videoTracks.size() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scheduleStreamRendering(remoteMediaStream, StreamView.Origin.REMOTE);
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
                logger.log("webRtcContextEventListener.onError(): %s", message);
                // Every context error ends the call through Commands.onError.
                commands.onError(message);
            }
        };

    /**
     * The field starts as true, so a config that does not set video asks for a video stream.
     */
    private static class UserMediaConfig {
        public boolean video = true;
    }

    /**
     * These names are the keys looked up in the map given to setEventListeners; each needs an id
     * there before its event fires.
     */
    @SuppressWarnings("unused")
    public static class JsCallbacks {
        public static final String onError = "onError";
        public static final String onUserMediaSuccess = "onUserMediaSuccess";
        public static final String onPeerConnectionCreated = "onPeerConnectionCreated";
        public static final String onIceCandidateDiscovered = "onIceCandidateDiscovered";
        public static final String onLocalSessionDescriptionCreated = "onLocalSessionDescriptionCreated";
        public static final String onIceGatheringStateChanged = "onIceGatheringStateChanged";
        public static final String onSignalingStateChanged = "onSignalingStateChanged";
        public static final String onAnswer = "onAnswer";
        public static final String onDecline = "onDecline";
        public static final String onDisconnect = "onDisconnect";
        public static final String onCallback = "onCallback";
    }

    /**
     * Used both ways: incoming descriptions from JS, where only sdp is read, and outgoing local
     * descriptions sent back to JS.
     */
    public static class SerializedSessionDescription {
        public String type;
        public String sdp;

        public SerializedSessionDescription() { }

        public SerializedSessionDescription(String type, String sdp) {
            this.type = type;
            this.sdp = sdp;
        }
    }

    /**
     * Inner class, so it works on the plugin's fields; the listener uses it to forward events, and
     * ConversationUi also receives it.
     */
    public class Commands {
        public final Map jsCallbacks;

        public Commands(Map jsCallbacks) {
            this.jsCallbacks = jsCallbacks;
        }

        /**
         * The call is torn down before JS hears of the error.
         */
        public void onError(String message) {
            endCall();
            webrtcCallback(JsCallbacks.onError, message);
        }


        public void onUserMediaSuccess(boolean isVideo) {
            webrtcCallback(JsCallbacks.onUserMediaSuccess, new HashMap() {{
                put("video", isVideo);
            }});
        }


        public void onPeerConnectionCreated() {
            webrtcCallback(JsCallbacks.onPeerConnectionCreated);
        }


        public void onIceCandidateDiscovered(Map iceCandidate) {
            webrtcCallback(JsCallbacks.onIceCandidateDiscovered, iceCandidate);
        }


        public void onLocalSessionDescriptionCreated(SerializedSessionDescription sdpSerialized) {
            webrtcCallback(JsCallbacks.onLocalSessionDescriptionCreated, sdpSerialized);
        }

        public void onIceGatheringStateChanged(String iceGatheringState) {
            webrtcCallback(JsCallbacks.onIceGatheringStateChanged, iceGatheringState);
        }

        /**
         * Runs on the caller's thread and does nothing when there is no context.
         */
        public void setVideoEnabled(final boolean enabled) {
            if (webRtcContext != null) {
                webRtcContext.setVideoEnabled(enabled);
            }
        }

        public void setAudioEnabled(final boolean enabled) {
            if (webRtcContext != null) {
                webRtcContext.setAudioEnabled(enabled);
            }
        }

        public void onSignalingStateChanged(String signalingState) {
            webrtcCallback(JsCallbacks.onSignalingStateChanged, signalingState);
        }

        public void onAnswer(Map data) {
            webrtcCallback(JsCallbacks.onAnswer, data);
        }

        /**
         * Closes the UI on the UI thread, ends the call, plays the decline sound, and then
         * notifies JS with the given data.
         */
        public void onDecline(final Map data) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    conversationUi.close();
                }
            });
            endCall();
            conversationUi.playSound(ConversationUi.Sound.DECLINE);
            webrtcCallback(JsCallbacks.onDecline, data);
        }

        public void onDisconnect() {
            webrtcCallback(JsCallbacks.onDisconnect);
        }

        public void onCallback() {
            webrtcCallback(JsCallbacks.onCallback);
        }

        /**
         * Maps each candidate-pair report id to its send and receive counters; entries stay for
         * the life of this Commands object.
         */
        private final HashMap<String, TotalTransmissionStats> transmissionStatsByReportId =
            new HashMap<>();

        /**
         * The stats arrive asynchronously. Per-pair speeds are summed and the lower of the two
         * totals goes to the meter: a pair that received 50000 bytes and sent 20000 bytes over 2 s
         * gives 25000 and 10000 B/s, so the meter shows 10000.
         */
        public void updateStats() {
            if (webRtcContext != null) {
                webRtcContext.getStats(new StatsObserver() {
                    @Override
                    public void onComplete(StatsReport[] statsReports) {
                        for (StatsReport report : statsReports) {
                            processReport(report);
                        }

                        float totalReceiveSpeed = 0; // bytes per second
                        float totalSendSpeed = 0; // bytes per second

                        for (TotalTransmissionStats stats : transmissionStatsByReportId.values()) {
                            totalReceiveSpeed +=
                                stats.received.getBytesInInterval() / stats.received.getTimeIntervalInSeconds();

                            totalSendSpeed +=
                                stats.sent.getBytesInInterval() / stats.sent.getTimeIntervalInSeconds();
                        }

                        final float worstVideoTransmissionSpeed =
                            Math.min(totalReceiveSpeed, totalSendSpeed);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                conversationUi.updateNetworkQualityMeter(worstVideoTransmissionSpeed);
                            }
                        });
                    }
                });
            }
        }

        private void processReport(StatsReport report) {
            // Only "googCandidatePair" reports carry the byte counters used here; other report
            // types are skipped.
            if (report.type.equals("googCandidatePair")) {
                TotalTransmissionStats stats = transmissionStatsByReportId.get(report.id);

                if (stats == null) {
                    stats = new TotalTransmissionStats();
                    transmissionStatsByReportId.put(report.id, stats);
                }

                // The report values are running totals, and TransmissionStat turns them into the
                // change since the previous report.
                stats.received.update(report.timestamp, getReportLongValue(report, "bytesReceived"));
                stats.sent.update(report.timestamp, getReportLongValue(report, "bytesSent"));
            }
        }

        /**
         * Searches the values linearly and returns 0 when the name is missing; a non-numeric value
         * makes Long.valueOf throw NumberFormatException.
         */
        private long getReportLongValue(StatsReport report, String varName) {
            for (StatsReport.Value var : report.values) {
                if (var.name.equals(varName)) {
                    return Long.valueOf(var.value);
                }
            }
            return 0;
        }

        private class TransmissionStat {
            private double lastTimestamp = 0;
            private double interval = 0;
            private long lastBytes = 0;
            private long bytesInInterval = 0;


            /**
             * Only a positive timestamp newer than the last one advances the window, so a repeated
             * report keeps the previous interval. Starting from zero, (1000, 5000) gives 5000
             * bytes over 1000; a later (3000, 9000) gives 4000 bytes over 2000, which is 2 s at
             * 2000 B/s.
             */
            public void update(double timestamp, long bytes) {
                if (timestamp > 0 && timestamp > lastTimestamp) {
                    interval = timestamp - lastTimestamp;
                    bytesInInterval = bytes - lastBytes;
                    lastTimestamp = timestamp;
                    lastBytes = bytes;
                }
            }


            public float getTimeIntervalInSeconds() {
                // The interval is divided by 1000, so timestamps are treated as milliseconds.
                // Float.MIN_VALUE avoids division by zero, and since bytes are also 0 before any
                // update, the speed is then 0.
                return (float) (interval == 0 ? Float.MIN_VALUE : interval / 1000);
            }


            public long getBytesInInterval() {
                return bytesInInterval;
            }
        }

        private class TotalTransmissionStats {
            public final TransmissionStat received = new TransmissionStat();
            public final TransmissionStat sent = new TransmissionStat();
        }
    }

    // Should match types in JS.
    public static class UiConfig {
        /**
         * The constants are lowercase so they match the state strings sent from JS.
         */
        public enum UiState {outgoing_call, incoming_call, conversation, fail_call}

        public static class UserInfo {
            public String name;
            public String avatar;
        }

        public boolean video;
        public UserInfo caller;
        public UserInfo recipient;
        public String message;
        public UiState state;
        /**
         * Untyped extra data passed along with the state.
         */
        public Map data;
    }
}
