/*
 * Drives the MobileWebrtc Cordova plugin the way a call page does, and checks the JavaScript
 * callbacks it queues, the call screen, its sounds and the audio mode. openPage loads a page in
 * the app, reads the bridge's message queue through reflection, registers listener callback ids 1
 * to 10 and asks for audio-only user media. call runs one action, settles 200 ms and appends every
 * queued message to sent. Assertions therefore search all the JavaScript sent since the test
 * began. Sounds are registered with the media player shadow, and each created player is collected
 * in order.
 */
package com.midavel.android.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.AppHarness;
import com.midavel.android.R;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobileWebrtcCordovaPluginTest {
    /**
     * An audio-only answer SDP. Its line ends are written as JSON escapes so it can go inside a
     * JSON string, and VIDEO is appended to it for a video answer.
     */
    private static final String ANSWER = "v=0\\r\\no=- 7 1 IN IP4 127.0.0.1\\r\\ns=-\\r\\nt=0 0\\r\\n"
            + "m=audio 9 RTP/SAVPF 111\\r\\na=mid:audio\\r\\na=sendrecv\\r\\na=msid:peer peera0\\r\\n";
    private static final String VIDEO = "m=video 9 RTP/SAVPF 100\\r\\na=mid:video\\r\\na=sendrecv\\r\\na=msid:peer peerv0\\r\\n";
    private CordovaWebView web;
    private NativeToJsMessageQueue queue;
    /**
     * Holds all the queued JavaScript, in order, across the whole test.
     */
    private final StringBuilder sent = new StringBuilder();

    @Before
    public void openPage() throws Exception {
        AppActivity activity = AppHarness.launch();
        WebViewFragment page = new WebViewFragment("http://127.0.0.1:9/call", activity);
        activity.getNavigator().addPage(page);
        AppHarness.settleUntil(() -> page.getWeb() != null, 10000);
        web = page.getWeb();
        Field bridge = CordovaWebView.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        queue = ((CordovaBridge) bridge.get(web)).getMessageQueue();
        queue.setBridgeMode(0);
        // Ids used in the assertions: 1 error, 2 media ready, 3 peer connection, 4 ICE candidate,
        // 5 local description, 6 gathering state, 7 signaling state, 8 answer, 9 decline, 10
        // callback.
        call("setEventListeners", "{\"onError\":1,\"onUserMediaSuccess\":2,\"onPeerConnectionCreated\":3,"
                + "\"onIceCandidateDiscovered\":4,\"onLocalSessionDescriptionCreated\":5,"
                + "\"onIceGatheringStateChanged\":6,\"onSignalingStateChanged\":7,\"onAnswer\":8,\"onDecline\":9,\"onCallback\":10}");
        call("getUserMedia", "{\"video\":false}");
    }

    /**
     * An audio offer. The page gets media ready (2), the connection (3), the offer SDP (5),
     * HAVE_LOCAL_OFFER (7), an audio candidate (4) and gathering COMPLETE (6). The answer then
     * brings the state to STABLE with no error (1).
     */
    @Test
    public void offerAndCandidatesReachThePageAndTheAnswerSettlesTheCall() throws Exception {
        call("createPeerConnection", "{}");
        call("createOffer", "{}");
        String js = sent.toString();
        assertTrue(js, js.contains("CallBackExecute('2',{\"video\":false})"));
        assertTrue(js, js.contains("S01 cb sOK")); // each call answers its own callback: OK
        assertTrue(js, js.contains("CallBackExecute('3')"));
        String offer = js.substring(js.indexOf("CallBackExecute('5',"));
        assertTrue(js, offer.matches("(?s)[^;]*\"sdp\":\"v=0[^\"]*m=audio[^\"]*a=msid:ARDAMS ARDAMSa0[^\"]*\",\"type\":\"offer\".*"));
        assertTrue(js, js.contains("CallBackExecute('7',\"HAVE_LOCAL_OFFER\")"));
        assertTrue(js, js.matches("(?s).*CallBackExecute\\('4',\\{\"candidate\":\\{[^}]*\"candidate\":\"candidate:1 1 udp [^}]*\"sdpMid\":\"audio\"}}\\).*"));
        assertTrue(js, js.contains("CallBackExecute('6',\"COMPLETE\")"));

        call("setRemoteDescription", "{\"type\":\"answer\",\"sdp\":\"" + ANSWER + "\"}");
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('7',\"STABLE\")"));
        assertTrue(sent.toString(), !sent.toString().contains("CallBackExecute('1'"));
    }

    /**
     * An answer in state STABLE is reported as error 1, and after that createOffer finds no
     * context. With no camera registered, asking for video fails to get a capturer.
     */
    @Test
    public void anAnswerBeforeAnyOfferEndsTheCallWithAnError() throws Exception {
        call("createPeerConnection", "{}");
        call("setRemoteDescription", "{\"type\":\"answer\",\"sdp\":\"" + ANSWER + "\"}");
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('1',\"setRemoteDescription(answer) in state STABLE\")"));
        call("createOffer", "{}");
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('1',\"createOffer(): webRtcContext == null\")"));
        call("getUserMedia", "{\"video\":\"yes\"}"); // the device has no camera
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('1',\"createLocalStream(): failed to get video capturer\")"));
    }

    /**
     * The incoming screen rings, and answering sends 8 with the call data. The answer SDP is 5,
     * and after two seconds the timer reads 00:02. The speaker button switches to the earpiece,
     * and ending the call sends 9, closes the screen and restores normal audio mode.
     */
    @Test
    public void theCalleeAnswersFromTheCallScreenAndTalksWithTimerAndQualityMeterUntilItEnds() throws Exception {
        // The first player created is the incoming ringtone, so it is index 0.
        List<ShadowMediaPlayer> played = sounds(R.raw.call_incoming, R.raw.call_decline);
        call("showUi", "{\"state\":\"incoming_call\",\"video\":false,\"caller\":{\"name\":\"Anna\"},\"data\":{\"id\":7}}");
        assertTrue(AppHarness.screen().toString(), AppHarness.screen().contains("collocutorNameView: Anna"));
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
        AppHarness.find("answerButton").performClick();
        call("createPeerConnection", "{}");
        call("createAnswer", "{\"type\":\"offer\",\"sdp\":\"" + ANSWER + "\"}");
        call("addIceCandidates", "[{\"id\":\"audio\",\"label\":0,\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 9 typ host\"}]");
        call("showUi", "{\"state\":\"conversation\",\"video\":false,\"caller\":{\"name\":\"Anna\"},\"data\":{\"id\":7}}");
        String js = sent.toString();
        assertTrue(js, js.contains("CallBackExecute('8',{\"id\":7})"));
        assertTrue(js, js.matches("(?s).*CallBackExecute\\('5',[^;]*\"type\":\"answer\"}\\).*"));
        assertTrue(js, js.contains("CallBackExecute('7',\"STABLE\")") && !js.contains("CallBackExecute('1'"));

        AppHarness.settleUntil(() -> AppHarness.screen().contains("messageView: 00:02"), 5000);
        TextView message = (TextView) AppHarness.find("messageView");
        assertEquals("00:02", message.getText().toString());
        assertEquals(R.drawable.webrtc_quality_level_0, meterLevel()); // an audio-only call's rate stays low
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AppHarness.find("speakerModeButton").performClick(); // off: the earpiece, in the VoIP call mode
        assertTrue(audio.getMode() == AudioManager.MODE_IN_COMMUNICATION && !audio.isSpeakerphoneOn());

        AppHarness.find("endCallButton").performClick();
        AppHarness.settle(200);
        // The end button does not pass through call, so the queue is drained here.
        for (String more = queue.popAndEncode(false); more != null; more = queue.popAndEncode(false))
            sent.append(more);
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('9',{\"id\":7})"));
        assertTrue(AppHarness.screen().toString(), !AppHarness.screen().toString().contains("collocutorNameView"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /**
     * An outgoing video call. A front camera is registered at index 0 so a video capturer can be
     * found. The recipient's avatar is fetched from the portal, the local video gets one renderer,
     * and the offer carries video. An audio and video answer raises the meter to level 4. The
     * screen can then be minimized and restored before closeUi clears the plugin's context.
     */
    @Test
    public void theCallerRingsThenTalksWithVideoSpeakerMicrophoneAndMinimizeUntilThePageClosesTheCall() throws Exception {
        PortalServer portal = AppHarness.portal(0);
        try {
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
            List<ShadowMediaPlayer> played = sounds(R.raw.call_outgoing);
            // the plugin reads a boolean from "yes" or "no"
            String ui = "\"video\":\"yes\",\"recipient\":{\"name\":\"Boris\",\"avatar\":\"" + portal.url() + "/upload/avatar/boris.png\"},\"data\":{\"id\":8}}";
            call("showUi", "{\"state\":\"outgoing_call\"," + ui);
            assertTrue(AppHarness.screen().toString(), AppHarness.screen().containsAll(List.of("collocutorNameView: Boris", "messageView: Calling…")));
            assertTrue(portal.log().toString(), portal.log().contains("GET /upload/avatar/boris.png -> 200"));
            assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());

            call("getUserMedia", "{\"video\":\"yes\"}");
            call("showLocalVideo", "{}");
            Object context = ReflectionHelpers.getField(web.pluginManager.getPlugin("MobileWebrtc"), "webRtcContext");
            MediaStream local = ((WebRtcContext) context).getLocalMediaStream();
            assertEquals(1, ReflectionHelpers.<List<?>>getField(local.videoTracks.getFirst(), "renderers").size());
            call("createPeerConnection", "{}");
            call("createOffer", "{}");
            String offer = sent.substring(sent.lastIndexOf("CallBackExecute('5',"));
            assertTrue(offer, offer.contains("m=video") && sent.toString().contains("CallBackExecute('2',{\"video\":true})"));
            call("setRemoteDescription", "{\"type\":\"answer\",\"sdp\":\"" + ANSWER + VIDEO + "\"}");
            call("showUi", "{\"state\":\"conversation\"," + ui);
            assertTrue(AppHarness.settleUntil(() -> meterLevel() == R.drawable.webrtc_quality_level_4, 5000)); // audio and video both ways
            assertTrue(sent.toString(), !sent.toString().contains("CallBackExecute('1'"));

            AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
            // The first click turns the speaker off and the second turns it back on, so the final
            // state is speakerphone on.
            AppHarness.find("speakerModeButton").performClick(); // off, then on again
            AppHarness.find("speakerModeButton").performClick();
            assertTrue(audio.getMode() == AudioManager.MODE_IN_COMMUNICATION && audio.isSpeakerphoneOn());
            AppHarness.find("microphoneModeButton").performClick();
            assertEquals(false, ReflectionHelpers.getField(local.audioTracks.getFirst(), "enabled"));

            AppHarness.find("minimizeButton").performClick();
            AppHarness.settle(200);
            assertTrue(AppHarness.screen().toString(), !AppHarness.screen().toString().contains("collocutorNameView"));
            View icon = minimizedIcon(AppHarness.find("content").getRootView());
            float at = icon.getResources().getDimension(R.dimen.callMinimizedIconSize);
            // A down and an up at the same point make a tap on the minimized icon, which brings
            // the call screen back.
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at, at, 0));
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at, at, 0));
            AppHarness.settle(200);
            assertTrue(AppHarness.screen().toString(), AppHarness.screen().contains("collocutorNameView: Boris"));

            call("closeUi", "{}");
            assertTrue(AppHarness.screen().toString(), !AppHarness.screen().toString().contains("collocutorNameView"));
            assertEquals(null, ReflectionHelpers.getField(web.pluginManager.getPlugin("MobileWebrtc"), "webRtcContext"));
        } finally {
            portal.stop();
        }
    }

    /**
     * A failed call shows the server's message, and its answer button sends callback 10 once the
     * screen closes. An incoming call declined sends 9, and its last player plays the decline
     * sound.
     */
    @Test
    public void aFailedCallOffersToCallBackAndTheCalleeDeclines() throws Exception {
        List<ShadowMediaPlayer> played = sounds(R.raw.call_outgoing, R.raw.call_incoming, R.raw.call_decline);
        call("showUi", "{\"state\":\"outgoing_call\",\"video\":false,\"recipient\":{\"name\":\"Anna\"},\"data\":{\"id\":9}}");
        call("showUi", "{\"state\":\"fail_call\",\"video\":false,\"message\":\"Busy\",\"data\":{\"id\":9}}");
        assertTrue(AppHarness.screen().toString(), AppHarness.screen().contains("messageView: Busy"));
        AppHarness.find("answerButton").performClick();
        call("closeUi", "{}");
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('10')"));

        call("showUi", "{\"state\":\"incoming_call\",\"video\":false,\"caller\":{\"name\":\"Anna\"},\"data\":{\"id\":7}}");
        AppHarness.find("declineButton").performClick();
        AppHarness.settle(200);
        call("closeUi", "{}");
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('9',{\"id\":7})"));
        assertEquals(sound(R.raw.call_decline), played.get(played.size() - 1).getDataSource());
        assertTrue(AppHarness.screen().toString(), !AppHarness.screen().toString().contains("collocutorNameView"));
    }

    @Test
    public void callsThePageMakesRightAfterClosingTheCallFindItGoneAndANewCallStarts() throws Exception {
        // The four actions run on another thread with no settling between them, so closeUi's work
        // has not yet run on the UI thread when the others arrive. None of them may send error 1.
        Thread bridge = new Thread(() -> { // as Cordova's bridge thread calls, before the UI thread runs the close
            for (String[] action : new String[][]{{"closeUi", "{}"}, {"showLocalVideo", "{}"},
                    {"setRemoteDescription", "{\"type\":\"answer\",\"sdp\":\"" + ANSWER + "\"}"}, {"getUserMedia", "{\"video\":false}"}})
                web.pluginManager.exec("MobileWebrtc", action[0], "cb", "[" + action[1] + "]");
        });
        bridge.start();
        bridge.join();
        AppHarness.settle(200);
        call("createPeerConnection", "{}"); // on the new call's stream
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('3')") && !sent.toString().contains("CallBackExecute('1'"));
    }

    @Test
    public void theRepeatedRingingToneReleasesEachPlayerBeforeTheNext() throws Exception {
        List<ShadowMediaPlayer> played = sounds(R.raw.call_outgoing);
        call("showUi", "{\"state\":\"outgoing_call\",\"video\":false,\"recipient\":{\"name\":\"Anna\"},\"data\":{\"id\":9}}");
        // By the time a second player is created, the first must have been released.
        assertTrue(AppHarness.settleUntil(() -> played.size() > 1, 6000)); // it repeats every four seconds
        assertEquals(ShadowMediaPlayer.State.END, played.get(0).getState());
    }

    private static DataSource sound(int raw) {
        // A resource URI built from the package and the raw resource id, matching what the player
        // is given.
        return DataSource.toDataSource("android.resource://com.midavel.android/" + raw);
    }

    /**
     * Each sound gets a duration of 1000 ms. The create listener is replaced on each call, so only
     * the latest list collects players.
     */
    private static List<ShadowMediaPlayer> sounds(int... raws) {
        for (int raw : raws)
            ShadowMediaPlayer.addMediaInfo(sound(raw), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        return played;
    }

    private static int meterLevel() {
        // The resource id the quality meter's current drawable was created from.
        return shadowOf(((ImageView) AppHarness.find("qualityMeter")).getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first search for the view whose background is a MinimizedCallDrawable. Returns null if
     * there is none.
     */
    private static View minimizedIcon(View view) {
        if (view.getBackground() instanceof MinimizedCallDrawable)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = minimizedIcon(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The argument is wrapped in a JSON array as the plugin's exec expects, and every message
     * queued by the action is appended to sent.
     */
    private void call(String action, String argument) throws Exception {
        web.pluginManager.exec("MobileWebrtc", action, "cb", "[" + argument + "]");
        AppHarness.settle(200);
        for (String js = queue.popAndEncode(false); js != null; js = queue.popAndEncode(false))
            sent.append(js);
    }
}
