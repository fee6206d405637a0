package com.midavel.android.webrtc;

import static org.junit.Assert.assertTrue;

import com.midavel.android.AppActivity;
import com.midavel.android.AppHarness;
import com.midavel.android.web.WebViewFragment;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
                + "\"onIceGatheringStateChanged\":6,\"onSignalingStateChanged\":7}");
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

    private void call(String action, String argument) throws Exception {
        web.pluginManager.exec("MobileWebrtc", action, "cb", "[" + argument + "]");
        AppHarness.settle(200);
        for (String js = queue.popAndEncode(false); js != null; js = queue.popAndEncode(false))
            sent.append(js);
    }
}
