/*
 * The example host: does the uni-app runtime's part for WebSocketModule inside Robolectric, as a
 * page would use it. It reads lines from standard input until it ends:
 *   METHOD                      calls the module's @UniJSMethod of that name
 *   METHOD {json}               the same, with the options the page passes
 *   pickAudioFile {json} FILE   the same, and the system picker answers with FILE (none: cancelled)
 * and prints each result that a callback gets as "METHOD -> {json}". Between lines, Device runs
 * Android's part in about real time and prints what the device would show. When the input ends it
 * waits five seconds, calls destroy() as the runtime does when the page goes, and exits 0.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.uniplugin.websocket.WebSocketModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private static final String END = new String("end of input");
    /** Standard output flushed at each line, so what the host prints shows at once through a pipe too. */
    private static final PrintStream OUT =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        Device device = new Device(OUT);
        WebSocketModule module = new WebSocketModule();
        module.mWXSDKInstance = new WXSDKInstance(device.app);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                OUT.println("input error: " + e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        OUT.println("ready: one call a line");

        String line;
        while ((line = lines.poll()) != END) {
            if (line != null) {
                call(module, device, line.trim());
            }
            device.step(20, 20);
        }
        device.run(5000);
        module.destroy();
        device.run(200);
    }

    /** Calls one module method as the uni-app runtime does for the page. */
    private static void call(WebSocketModule module, Device device, String line) throws Exception {
        if (line.isEmpty()) return;
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        Method method = null;
        for (Method m : WebSocketModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            OUT.println("unknown method: " + name);
            return;
        }
        JSONObject options = null;
        if (rest.startsWith("{")) {
            int end = rest.lastIndexOf('}') + 1;
            try {
                options = JSON.parseObject(rest.substring(0, end));
            } catch (RuntimeException e) {
                options = null;
            }
            if (options == null) {
                OUT.println("bad JSON: " + rest);
                return;
            }
            rest = rest.substring(end).trim();
        }
        if ("pickAudioFile".equals(name)) {
            device.pickFile = rest.isEmpty() ? null : new File(rest);
        }
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                OUT.println(name + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
        try {
            if (method.getParameterCount() == 2) {
                method.invoke(module, options, callback);
            } else {
                method.invoke(module, callback);
            }
        } catch (InvocationTargetException e) {
            OUT.println(name + " threw " + e.getCause());
        }
    }
}
