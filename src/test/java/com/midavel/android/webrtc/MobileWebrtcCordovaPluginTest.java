package com.midavel.android.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.AppHarness;
import com.midavel.android.R;
import com.midavel.android.web.WebViewFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MobileWebrtcCordovaPluginTest {
    private static final String ANSWER = "v=0\\r\\no=- 7 1 IN IP4 127.0.0.1\\r\\ns=-\\r\\nt=0 0\\r\\n"
            + "m=audio 9 RTP/SAVPF 111\\r\\na=mid:audio\\r\\na=sendrecv\\r\\na=msid:peer peera0\\r\\n";
    private CordovaWebView web;
    private NativeToJsMessageQueue queue;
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
        call("setEventListeners", "{\"onError\":1,\"onUserMediaSuccess\":2,\"onPeerConnectionCreated\":3,"
                + "\"onIceCandidateDiscovered\":4,\"onLocalSessionDescriptionCreated\":5,"
                + "\"onIceGatheringStateChanged\":6,\"onSignalingStateChanged\":7,\"onAnswer\":8,\"onDecline\":9}");
        call("getUserMedia", "{\"video\":false}");
    }

    @Test
    public void offerAndCandidatesReachThePageAndTheAnswerSettlesTheCall() throws Exception {
        call("createPeerConnection", "{}");
        call("createOffer", "{}");
        String js = sent.toString();
        assertTrue(js, js.contains("CallBackExecute('2',{\"video\":false})"));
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

    @Test
    public void anAnswerBeforeAnyOfferEndsTheCallWithAnError() throws Exception {
        call("createPeerConnection", "{}");
        call("setRemoteDescription", "{\"type\":\"answer\",\"sdp\":\"" + ANSWER + "\"}");
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('1',\"setRemoteDescription(answer) in state STABLE\")"));
        call("createOffer", "{}");
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('1',\"createOffer(): webRtcContext == null\")"));
    }

    @Test
    public void theCalleeAnswersFromTheCallScreenAndTalksWithTimerAndQualityMeterUntilItEnds() throws Exception {
        for (int raw : new int[]{R.raw.call_incoming, R.raw.call_decline})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.midavel.android/" + raw),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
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
        AppHarness.find("qualityMeter"); // shown; an audio-only call's rate stays at level 0

        AppHarness.find("endCallButton").performClick();
        AppHarness.settle(200);
        for (String more = queue.popAndEncode(false); more != null; more = queue.popAndEncode(false))
            sent.append(more);
        assertTrue(sent.toString(), sent.toString().contains("CallBackExecute('9',{\"id\":7})"));
        assertTrue(AppHarness.screen().toString(), !AppHarness.screen().toString().contains("collocutorNameView"));
    }

    private void call(String action, String argument) throws Exception {
        web.pluginManager.exec("MobileWebrtc", action, "cb", "[" + argument + "]");
        AppHarness.settle(200);
        for (String js = queue.popAndEncode(false); js != null; js = queue.popAndEncode(false))
            sent.append(js);
    }
}
