package io.dcloud.uniplugin.websocket;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import example.Device;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The module as the uni-app runtime joins it, the device's part from the example host, and a
 * local WebSocket server that upgrades every request and records what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected final MockWebServer server = new MockWebServer();
    /** The server's side of each connection, in order. */
    protected final List<WebSocket> serverSockets = new CopyOnWriteArrayList<>();
    /** Text frames the server received, and "closed CODE" when a client closed. */
    protected final List<String> received = new CopyOnWriteArrayList<>();
    protected Device device;
    protected WebSocketModule module;
    protected final Answers states = new Answers();
    protected final Answers messages = new Answers();

    /** Records what a callback gets, with the device time it got it. */
    protected static class Answers implements JSCallback {
        final List<JSONObject> all = new CopyOnWriteArrayList<>();
        final List<Long> times = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            times.add(SystemClock.uptimeMillis());
            all.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        JSONObject last() {
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }

        int count(int state) {
            int n = 0;
            for (JSONObject o : all) {
                if (o.getIntValue("state") == state) n++;
            }
            return n;
        }
    }

    @Before
    public void setUpPlugin() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket ws, Response response) {
                        serverSockets.add(ws);
                    }

                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        received.add(text);
                    }

                    @Override
                    public void onClosing(WebSocket ws, int code, String reason) {
                        received.add("closed " + code);
                        ws.close(1000, null);
                    }
                });
            }
        });
        server.start();
        device = new Device(new PrintStream(OutputStream.nullOutputStream()));
        module = new WebSocketModule();
        module.mWXSDKInstance = new WXSDKInstance(device.app);
        module.onStateChange(states);
        module.onMessage(messages);
    }

    @After
    public void tearDownPlugin() throws Exception {
        module.destroy();
        if (device.service() != null) {
            module.stopService(null);
            device.step(10, 10);
        }
        server.shutdown();
    }

    protected String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws";
    }

    /** Calls a module method that takes options, and returns its one answer. */
    protected JSONObject call(String method, String options) throws Exception {
        Answers answer = new Answers();
        WebSocketModule.class.getMethod(method, JSONObject.class, JSCallback.class)
                .invoke(module, options == null ? null : JSON.parseObject(options), answer);
        await(() -> !answer.all.isEmpty());
        return answer.last();
    }

    /** Calls a module method that takes only a callback, and returns its one answer. */
    protected JSONObject call(String method) throws Exception {
        Answers answer = new Answers();
        WebSocketModule.class.getMethod(method, JSCallback.class).invoke(module, answer);
        await(() -> !answer.all.isEmpty());
        return answer.last();
    }

    /** Starts the service on url and waits until it is connected. */
    protected void startConnected(String url) throws Exception {
        call("startService", "{\"url\":\"" + url + "\",\"token\":\"abc\"}");
        await(() -> states.count(WebSocketService.STATE_CONNECTED) > 0 && !serverSockets.isEmpty());
    }

    /** Runs the device in 10 ms steps of device time until the condition holds, for 30 s of real time at most. */
    protected void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            device.step(10, 2);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Runs ms of device time, with a little real time for the sockets. */
    protected void runFor(long ms) {
        for (long t = 0; t < ms; t += 10) {
            device.step(10, 1);
        }
    }
}
