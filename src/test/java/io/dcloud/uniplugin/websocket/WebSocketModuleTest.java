/*
 * Tests the module's JavaScript-facing methods end to end against the base class's local WebSocket
 * server: start and stop, option checks, messages both ways, status queries, track-point batching,
 * heartbeat, reconnect backoff, and how the service fares after task removal, a kill or a page's
 * destroy. Timers run on device time, so they fire only when a test steps the device. Each test
 * checks the server's side (request count, received frames, close codes) against the states the
 * module reports through its onStateChange callback.
 */
package io.dcloud.uniplugin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.Test;

public class WebSocketModuleTest extends PluginTestBase {

    /**
     * Keeps only received frames that start as a track message, leaving out pings, plain sent
     * messages and close records.
     */
    private List<String> tracks() {
        List<String> tracks = new ArrayList<>();
        for (String text : received) {
            if (text.startsWith("{\"type\":\"track\"")) tracks.add(text);
        }
        return tracks;
    }

    private void addPoint(double longitude, double latitude, long time) throws Exception {
        // The options are built by concatenation, so the doubles appear in Java's Double.toString
        // form, e.g. 116.1.
        call("addTrackPoint", "{\"longitude\":" + longitude + ",\"latitude\":" + latitude + ",\"time\":" + time + "}");
    }

    @Test
    public void startServiceConnectsWithTokenAndReportsEachState() throws Exception {
        // This direct answer arrives before any connection exists; connection progress comes only
        // through the states callback.
        JSONObject answer = call("startService", "{\"url\":\"" + url() + "\",\"token\":\"abc\"}");
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("Service started", answer.getString("message"));

        await(() -> states.count(WebSocketService.STATE_CONNECTED) > 0);
        // The token is added as a query parameter to the given path.
        assertEquals("/ws?token=abc", server.takeRequest().getPath());
        assertEquals("connecting", states.all.get(0).getString("stateDesc"));
        assertEquals("connected", states.last().getString("stateDesc"));
        assertEquals(0, states.last().getIntValue("code"));
    }

    @Test
    public void tokenIsJoinedWithQuestionMarkOrAmpersandAndLeftOutWhenEmpty() throws Exception {
        // The url already has a query, so the token is joined with "&" instead of "?".
        call("startService", "{\"url\":\"" + url() + "?a=1\",\"token\":\"abc\"}");
        await(() -> serverSockets.size() == 1);
        assertEquals("/ws?a=1&token=abc", server.takeRequest().getPath());

        call("stopService");
        // Waiting for the service to be gone makes the second start open a fresh connection.
        await(() -> device.service() == null);
        // With no token key, the path stays "/ws" with no "?" at all.
        call("startService", "{\"url\":\"" + url() + "\"}");
        await(() -> serverSockets.size() == 2);
        assertEquals("/ws", server.takeRequest().getPath());
    }

    @Test
    public void optionChecksAnswerMinusOne() throws Exception {
        // Each failed check answers with code -1 through the callback; afterwards no service
        // exists and the server saw no request.
        assertEquals("options is null", call("startService", null).getString("message"));
        JSONObject noUrl = call("startService", "{\"token\":\"abc\"}");
        assertEquals(-1, noUrl.getIntValue("code"));
        assertEquals("url is required", noUrl.getString("message"));
        assertEquals("options is null", call("sendMessage", null).getString("message"));
        JSONObject noMessage = call("sendMessage", "{\"message\":\"\"}");
        assertEquals(-1, noMessage.getIntValue("code"));
        assertEquals("message is required", noMessage.getString("message"));
        runFor(100);
        assertNull(device.service());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void onMessageGetsTextFramesAndBinaryFramesAsHex() throws Exception {
        startConnected(url());
        serverSockets.get(0).send("hello");
        // Bytes 0x01 and 0xab come back as "01ab": two lowercase hex digits per byte.
        serverSockets.get(0).send(ByteString.of((byte) 1, (byte) 0xab));
        await(() -> messages.all.size() == 2);
        assertEquals("hello", messages.all.get(0).getString("message"));
        assertEquals("01ab", messages.all.get(1).getString("message"));
    }

    @Test
    public void sendMessageReachesTheServerAndFailsWhenNotConnected() throws Exception {
        startConnected(url());
        JSONObject answer = call("sendMessage", "{\"message\":\"hi\"}");
        assertEquals("Message sent", answer.getString("message"));
        await(() -> received.contains("hi"));

        // A server-side close with 1001 sends the module into reconnecting, and while it is there
        // sendMessage refuses.
        serverSockets.get(0).close(1001, "going away");
        await(() -> states.count(WebSocketService.STATE_RECONNECTING) > 0);
        JSONObject refused = call("sendMessage", "{\"message\":\"lost\"}");
        assertEquals(-1, refused.getIntValue("code"));
        assertEquals("Not connected", refused.getString("message"));
    }

    @Test
    public void checkAndReconnectConnectsAtOnceOnlyWhenDisconnected() throws Exception {
        startConnected(url());
        JSONObject connected = call("checkAndReconnect");
        assertEquals("checked", connected.getString("message"));
        assertEquals(WebSocketService.STATE_CONNECTED, connected.getIntValue("state"));

        serverSockets.get(0).close(1001, "going away");
        await(() -> states.count(WebSocketService.STATE_RECONNECTING) > 0);
        // While a reconnect is pending, the check connects nothing itself: after 500 ms the server
        // still has only the first request.
        assertEquals("reconnecting", call("checkAndReconnect").getString("stateDesc"));
        runFor(500);
        assertEquals(1, server.getRequestCount());

        // A socket that went away with no reconnect pending: the state the check looks for.
        Field field = WebSocketService.class.getDeclaredField("connectionState");
        // Sets the private AtomicInteger through reflection to reach the disconnected state
        // without a pending reconnect.
        field.setAccessible(true);
        ((AtomicInteger) field.get(device.service())).set(WebSocketService.STATE_DISCONNECTED);
        assertEquals("checked", call("checkAndReconnect").getString("message"));
        // At once: no device time passes before the server sees the new connection.
        device.step(0, 500);
        assertEquals(2, server.getRequestCount());
        await(() -> "connected".equals(states.last().getString("stateDesc")));
        // Three more seconds bring no third request, so the check scheduled no extra reconnect
        // beside its own connection.
        runFor(3000);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void getServiceStatusReportsTheBoundService() throws Exception {
        // Before any start nothing is bound, so the answer says not running and disconnected.
        JSONObject before = call("getServiceStatus");
        assertFalse(before.getBooleanValue("running"));
        assertEquals("disconnected", before.getString("stateDesc"));

        startConnected(url());
        JSONObject after = call("getServiceStatus");
        assertTrue(after.getBooleanValue("running"));
        assertEquals(WebSocketService.STATE_CONNECTED, after.getIntValue("state"));
        assertEquals("connected", after.getString("stateDesc"));
    }

    @Test
    public void stopServiceSendsTheRestOfTheTrackClosesWith1000AndNeverReconnects() throws Exception {
        startConnected(url());
        // Two points stay under the ten that send a track at once, so only stopService can send
        // them.
        addPoint(116.1, 39.1, 1000);
        addPoint(116.2, 39.2, 1001);
        assertEquals("Service stopped", call("stopService").getString("message"));
        await(() -> received.contains("closed 1000"));
        assertEquals(1, tracks().size());
        // The stop sends the two buffered points as one track before closing with 1000.
        assertEquals(2, JSON.parseObject(tracks().get(0)).getJSONObject("content").getIntValue("count"));
        assertNull(device.service());

        // Ten seconds of device time bring no new request and no state after disconnected, so a
        // stop leaves no reconnect pending.
        runFor(10000);
        assertEquals(1, server.getRequestCount());
        assertEquals("disconnected", states.last().getString("stateDesc"));
        assertFalse(call("getServiceStatus").getBooleanValue("running"));
    }

    @Test
    public void stopAndStartWhileAnotherPageIsBoundKeepOneLiveConnection() throws Exception {
        startConnected(url());
        // A second page's module on the same app starts the service with no token and no callback;
        // the 100 ms let it take hold.
        WebSocketModule otherPage = new WebSocketModule();
        otherPage.mWXSDKInstance = new WXSDKInstance(device.app);
        otherPage.startService(JSON.parseObject("{\"url\":\"" + url() + "\"}"), null);
        runFor(100);

        call("stopService");
        call("startService", "{\"url\":\"" + url() + "\",\"token\":\"abc\"}");
        // Stop then start from the first page closes the old connection with 1000 and opens
        // exactly one new one.
        await(() -> serverSockets.size() == 2 && received.contains("closed 1000"));
        runFor(3000);
        device.run(300);
        otherPage.destroy();
        // After more than three seconds there are still two sockets and no reconnecting state, so
        // the other page's binding neither revived the old connection nor opened a third.
        assertEquals(2, serverSockets.size());
        assertEquals(0, states.count(WebSocketService.STATE_RECONNECTING));
        assertEquals(WebSocketService.STATE_CONNECTED, device.service().getConnectionState());
    }

    @Test
    public void tenTrackPointsMakeOneTrackMessage() throws Exception {
        startConnected(url());
        for (int i = 0; i < 10; i++) {
            // Longitudes run from 116.00 to 116.09 and times from 1000 to 1009.
            addPoint(116.0 + i / 100.0, 39.9, 1000 + i);
        }
        // No device time passes, so the six-second timer can't be what sends it.
        device.step(0, 500);
        // The tenth point alone causes the send.
        assertEquals(1, tracks().size());
        JSONObject track = JSON.parseObject(tracks().get(0));
        JSONObject content = track.getJSONObject("content");
        assertEquals(10, content.getIntValue("count"));
        assertEquals(10, content.getJSONArray("points").size());
        assertEquals(1000, content.getLongValue("startTime"));
        assertEquals(1009, content.getLongValue("endTime"));
        // The last point is 116.0 + 9 / 100.0 = 116.09, compared within 1e-9 because it is a
        // double.
        assertEquals(116.09, content.getJSONArray("points").getJSONObject(9).getDoubleValue("longitude"), 1e-9);
    }

    @Test
    public void trackTimerSendsEverySixSecondsAndDropsPointsAtZero() throws Exception {
        startConnected(url());
        addPoint(116.1, 39.1, 1000);
        // A point with longitude 0 or latitude 0 is dropped, so only the first of these three is
        // counted.
        addPoint(0, 39.1, 1001);
        addPoint(116.1, 0, 1002);
        await(() -> tracks().size() == 1);
        assertEquals(1, JSON.parseObject(tracks().get(0)).getJSONObject("content").getIntValue("count"));

        // This point is buffered after the first send: the timer's next run lies after 5000 ms and
        // by 6300 ms of device time.
        addPoint(116.2, 39.2, 2000);
        runFor(5000);
        assertEquals(1, tracks().size());
        runFor(1300);
        device.step(0, 300);
        assertEquals(2, tracks().size());
    }

    @Test
    public void heartbeatSendsPingEachInterval() throws Exception {
        // A heartbeatInterval of 1000 means one "ping" per 1000 ms of device time.
        call("startService", "{\"url\":\"" + url() + "\",\"heartbeatInterval\":1000}");
        await(() -> states.count(WebSocketService.STATE_CONNECTED) > 0);
        runFor(900);
        // Real time for the socket to deliver any frame already sent, so the check below can see a
        // ping that was sent.
        Thread.sleep(200);
        assertFalse(received.contains("ping"));
        runFor(1200);
        Thread.sleep(200);
        // 900 + 1200 = 2100 ms of device time covers two intervals, hence exactly two pings.
        assertEquals(2, received.stream().filter("ping"::equals).count());
    }

    @Test
    public void reconnectBacksOffFromOneSecondToSixtyAndStartsAgainAfterAnOpen() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released at once so connections to it are
        // refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        call("startService", "{\"url\":\"ws://127.0.0.1:" + port + "/ws\"}");
        await(() -> states.all.size() > 3);
        // The third state report is the failure, with code -1, state 0 and a description.
        JSONObject error = states.all.get(2);
        assertEquals(-1, error.getIntValue("code"));
        assertEquals(0, error.getIntValue("state"));
        assertNotNull(error.getString("desc"));

        // Delays double from 1000 and stop at 60000: after 32000 the next doubling, 64000, is
        // capped at 60000.
        long[] expected = {1000, 2000, 4000, 8000, 16000, 32000, 60000, 60000};
        // Every attempt so far failed, the last one too: its reconnect is pending.
        awaitCount(WebSocketService.STATE_RECONNECTING, expected.length + 1, 50);
        List<Long> delays = delays();
        assertEquals(expected.length, delays.size());
        for (int i = 0; i < expected.length; i++) {
            // A failure can land while the looper runs a step: one step of leeway.
            assertEquals(expected[i], delays.get(i), 50);
        }

        MockWebServer later = new MockWebServer();
        // Sharing the dispatcher puts the new server's sockets into serverSockets; on the freed
        // port it lets the pending reconnect succeed.
        later.setDispatcher(server.getDispatcher());
        later.start(port);
        try {
            awaitCount(WebSocketService.STATE_CONNECTED, 1, 50);
            await(() -> serverSockets.size() == 1);
            serverSockets.get(0).close(1001, "going away");
            // Eleven connecting states: the first start, nine reconnect attempts up to the one
            // that succeeded, and one more after this close.
            awaitCount(WebSocketService.STATE_CONNECTING, expected.length + 3, 10);
            delays = delays();
            // The delay after a successful open is back at 1000, not the 60000 cap.
            assertEquals(1000, delays.get(delays.size() - 1), 10);
        } finally {
            later.shutdown();
        }
    }

    private void awaitCount(int state, int count, long stepMs) {
        long deadline = System.currentTimeMillis() + 60000;
        // Steps the device stepMs at a time until the state has been reported count times, for 60
        // s of real time at most.
        while (states.count(state) < count && System.currentTimeMillis() < deadline) {
            device.step(stepMs, 1);
        }
        // Asserts the exact count, so a state reported more often than expected also fails.
        assertEquals(count, states.count(state));
    }

    /** Device time from each reconnecting state to the connecting state that follows it. */
    private List<Long> delays() {
        List<Long> delays = new ArrayList<>();
        Long since = null;
        // Pairs each reconnecting report with the next connecting one, e.g. reconnecting at 5000
        // and connecting at 6000 gives 1000; the first connecting has no reconnecting before it
        // and is skipped.
        for (int i = 0; i < states.all.size(); i++) {
            int state = states.all.get(i).getIntValue("state");
            if (state == WebSocketService.STATE_RECONNECTING) {
                since = states.times.get(i);
            } else if (state == WebSocketService.STATE_CONNECTING && since != null) {
                delays.add(states.times.get(i) - since);
                since = null;
            }
        }
        return delays;
    }

    @Test
    public void keepAliveRestartsWhenTheTaskIsRemovedButNotAfterStop() throws Exception {
        startConnected(url());
        WebSocketService service = device.service();
        // Even a command with the stop-sound action returns START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(WebSocketService.ACTION_STOP_SOUND), 0, 99));

        service.onTaskRemoved(null);
        // Removing the task asks for a restart with the start action and the saved url and token,
        // seen through Robolectric's record of started services.
        Intent restart = shadowOf(device.app).peekNextStartedService();
        assertEquals(WebSocketService.ACTION_START, restart.getAction());
        assertEquals(url(), restart.getStringExtra(WebSocketService.EXTRA_URL));
        assertEquals("abc", restart.getStringExtra(WebSocketService.EXTRA_TOKEN));

        call("stopService");
        await(() -> device.service() == null);
        // After stopService, task removal starts nothing.
        service.onTaskRemoved(null);
        assertNull(shadowOf(device.app).peekNextStartedService());
    }

    @Test
    public void aKilledServiceOpensNothingAndItsStickyRestartConnectsWithTheSavedSettings() throws Exception {
        startConnected(url());
        device.kill();
        runFor(3000);
        device.run(300);
        // After the kill, three seconds bring no second request.
        assertEquals(1, server.getRequestCount());

        device.restartSticky();
        await(() -> serverSockets.size() == 2);
        // Drops the first start's request so the next one is the sticky restart's, which uses the
        // saved token.
        server.takeRequest();
        assertEquals("/ws?token=abc", server.takeRequest().getPath());
    }

    @Test
    public void destroyClearsCallbacksAndUnbindsWhileTheServiceKeepsRunning() throws Exception {
        startConnected(url());
        module.destroy();
        serverSockets.get(0).send("after destroy");
        runFor(500);
        Thread.sleep(200);
        runFor(100);
        // After destroy the server's frame no longer reaches the messages callback, and no service
        // connection stays bound.
        assertTrue(messages.all.isEmpty());
        assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
        // The service itself is still running and connected.
        assertEquals(WebSocketService.STATE_CONNECTED, device.service().getConnectionState());
    }
}
