/*
 * Connects uni-app JavaScript calls to a background WebSocketService, passing settings and
 * commands in and events back out. Each exported method checks its options and then either calls
 * the bound service object directly or sends it an action Intent. startService also saves the
 * connection settings in the "ws_plugin_prefs" preferences and binds to the service. Service
 * events come back as local broadcasts, which become JSON objects passed to callbacks that JS
 * registers once and that fire many times. Audio picking goes through AudioPickerActivity and a
 * result receiver that removes itself after one result.
 */
package io.dcloud.uniplugin.websocket;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

/**
 * uni-app 原生插件模块
 *
 * 提供给 uni-app 前端调用的接口：
 * - startService(options) - 启动前台 WebSocket 服务
 * - stopService() - 停止服务
 * - onMessage(callback) - 注册消息回调
 * - onStateChange(callback) - 注册状态变化回调
 * - sendMessage(message) - 发送消息
 * - checkAndReconnect() - 检查并重连
 * - getServiceStatus() - 获取服务状态
 * - requestBatteryOptimization() - 请求电池优化白名单
 * - addTrackPoint(options) - 添加轨迹点
 * - stopCurrentSound() - 停止当前播放音乐
 * - pickAudioFile(contentKey) - 打开文件选择器选择音频
 * - deleteCustomSound(contentKey) - 删除自定义语音
 * - getCustomSoundPath(contentKey) - 获取自定义语音路径
 */
public class WebSocketModule extends UniDestroyableModule {

    private static final String TAG = "WebSocketModule";

    /**
     * Set by onMessage and fired through invokeAndKeepAlive for every ON_MESSAGE broadcast, so one
     * registration gets all later messages; a new registration replaces it and destroy clears it.
     */
    private JSCallback onMessageCallback = null;
    /**
     * Shared by ON_STATE and ON_ERROR broadcasts, so JS receives connection errors through the
     * same callback as normal state changes.
     */
    private JSCallback onStateCallback = null;
    /**
     * Makes registerReceiverIfNeeded register broadcastReceiver only once, even when startService
     * is called many times; destroy resets it after unregistering.
     */
    private boolean receiverRegistered = false;
    /**
     * Written only by serviceConnection and set back to null by stopService and destroy; while it
     * is null, every method that needs the service sends an Intent instead of making a direct
     * call.
     */
    private WebSocketService boundService = null;
    /**
     * Holds at most one pending pick; a second pickAudioFile call before a result arrives replaces
     * the first callback, and the result receiver clears it after answering.
     */
    private JSCallback pickAudioCallback = null;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast succeeds only because the service returns its LocalBinder to clients in the
            // same process; from here on, methods call the service object directly.
            WebSocketService.LocalBinder binder = (WebSocketService.LocalBinder) service;
            boundService = binder.getService();
            Log.i(TAG, "Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once this is cleared, later calls such as sendMessage and checkAndReconnect switch
            // to the Intent path.
            boundService = null;
            Log.w(TAG, "Service disconnected");
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast with no action matches no case, so it is dropped here rather than
            // reaching the switch.
            if (action == null) return;

            switch (action) {
                case "io.dcloud.ws.ON_MESSAGE":
                    // The message extra may be absent, in which case JS receives a null message
                    // with code 0.
                    String message = intent.getStringExtra("message");
                    logToConsole("收到广播消息: " + message);
                    // With no callback registered, the message is only logged and then lost,
                    // because local broadcasts are not kept for later receivers.
                    if (onMessageCallback != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", 0);
                        result.put("message", message);
                        onMessageCallback.invokeAndKeepAlive(result);
                        logToConsole("消息已回调到 JS");
                    }
                    break;

                case "io.dcloud.ws.ON_STATE":
                    // A missing state extra defaults to 0, which stateToString reports as
                    // "disconnected".
                    int state = intent.getIntExtra("state", WebSocketService.STATE_DISCONNECTED);
                    String desc = intent.getStringExtra("desc");
                    if (onStateCallback != null) {
                        JSONObject stateData = new JSONObject();
                        stateData.put("code", 0);
                        stateData.put("state", state);
                        stateData.put("stateDesc", stateToString(state));
                        stateData.put("desc", desc);
                        onStateCallback.invokeAndKeepAlive(stateData);
                    }
                    break;

                // An error is reported as code -1 with state 0, so JS reads it as a move to
                // disconnected, and the error text is placed in desc.
                case "io.dcloud.ws.ON_ERROR":
                    String error = intent.getStringExtra("error");
                    if (onStateCallback != null) {
                        JSONObject errData = new JSONObject();
                        errData.put("code", -1);
                        errData.put("state", WebSocketService.STATE_DISCONNECTED);
                        errData.put("stateDesc", "disconnected");
                        errData.put("desc", error);
                        onStateCallback.invokeAndKeepAlive(errData);
                    }
                    break;
            }
        }
    };

    /**
     * 启动 WebSocket 前台服务
     * @param options {url, token?, heartbeatInterval?, channelId?, channelName?, soundResName?}
     */
    @UniJSMethod(uiThread = false)
    public void startService(JSONObject options, JSCallback callback) {
        try {
            logToConsole("startService 被调用");
            if (options == null) {
                invokeCallback(callback, -1, "options is null", null);
                return;
            }
            String url = options.getString("url");
            if (url == null || url.isEmpty()) {
                invokeCallback(callback, -1, "url is required", null);
                return;
            }
            logToConsole("准备启动 WebSocket 服务，URL: " + url);

            String token = options.getString("token");
            // getLongValue yields 0 when the key is missing, so any missing, zero or negative
            // interval becomes 30000 ms; for example, heartbeatInterval: -5 is sent as 30000.
            long heartbeat = options.getLongValue("heartbeatInterval");
            if (heartbeat <= 0) heartbeat = 30000;
            // Each optional string that is missing falls back to a fixed default; an empty
            // soundResName is stored rather than null so the Intent extra and the preference
            // always hold a string.
            String channelId = options.getString("channelId") != null ? options.getString("channelId") : "ws_msg_channel";
            String channelName = options.getString("channelName") != null ? options.getString("channelName") : "实时消息";
            String soundResName = options.getString("soundResName") != null ? options.getString("soundResName") : "";

            Context ctx = mWXSDKInstance.getContext();

            // Saves the same values the Intent carries, with was_running set to true, so they stay
            // in storage after this call; apply writes them in the background. stopService later
            // sets was_running back to false.
            SharedPreferences prefs = ctx.getSharedPreferences("ws_plugin_prefs", Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("url", url)
                    .putString("token", token != null ? token : "")
                    .putLong("heartbeat_ms", heartbeat)
                    .putString("channel_id", channelId)
                    .putString("channel_name", channelName)
                    .putString("sound_res_name", soundResName)
                    .putBoolean("was_running", true)
                    .apply();

            // Registered before the service starts, because local broadcasts sent before
            // registration are not delivered afterwards.
            registerReceiverIfNeeded(ctx);

            Intent intent = new Intent(ctx, WebSocketService.class);
            intent.setAction("io.dcloud.ws.ACTION_START");
            intent.putExtra("url", url);
            intent.putExtra("token", token);
            intent.putExtra("heartbeat_ms", heartbeat);
            intent.putExtra("channel_id", channelId);
            intent.putExtra("channel_name", channelName);
            intent.putExtra("sound_res_name", soundResName);

            // From Android 8.0 a background start must use startForegroundService, and the service
            // must then call startForeground soon after; older versions use a plain start.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }

            // Binding completes asynchronously, so boundService is usually still null when the
            // success callback fires; "Service started" means only that the start was requested.
            ctx.bindService(new Intent(ctx, WebSocketService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            invokeCallback(callback, 0, "Service started", null);
            Log.i(TAG, "startService url=" + url);
        } catch (Exception e) {
            Log.e(TAG, "startService error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 检查并重连
     */
    @UniJSMethod(uiThread = false)
    public void checkAndReconnect(JSCallback callback) {
        try {
            Context ctx = mWXSDKInstance.getContext();
            // When bound, the check runs synchronously, so the state returned is the one right
            // after the check.
            if (boundService != null) {
                boundService.checkAndReconnect();
                JSONObject data = new JSONObject();
                data.put("state", boundService.getConnectionState());
                data.put("stateDesc", boundService.getConnectionStateDesc());
                invokeCallback(callback, 0, "checked", data);
            } else {
                // When not bound, the check is sent as an Intent and no state is returned, because
                // the result is not known at this point.
                Intent intent = new Intent(ctx, WebSocketService.class);
                intent.setAction("io.dcloud.ws.ACTION_CHECK_RECONNECT");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent);
                } else {
                    ctx.startService(intent);
                }
                invokeCallback(callback, 0, "check reconnect sent", null);
            }
        } catch (Exception e) {
            Log.e(TAG, "checkAndReconnect error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 停止服务
     */
    @UniJSMethod(uiThread = false)
    public void stopService(JSCallback callback) {
        try {
            Context ctx = mWXSDKInstance.getContext();
            // was_running is cleared before the service is stopped, so the stored flag no longer
            // says the service was running even if a later step throws.
            ctx.getSharedPreferences("ws_plugin_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("was_running", false).apply();

            // The unbind is tried even when the bind has not connected yet or the service
            // disconnected once, since the binding stays until it is released and would keep the
            // service running; any exception from it is ignored so the STOP Intent is still sent.
            try {
                ctx.unbindService(serviceConnection);
            } catch (Exception e) {
                // ignore
            }
            boundService = null;

            Intent intent = new Intent(ctx, WebSocketService.class);
            intent.setAction("io.dcloud.ws.ACTION_STOP");
            // STOP is sent through a plain startService on every API level, to a service that
            // startService already started.
            ctx.startService(intent);

            invokeCallback(callback, 0, "Service stopped", null);
            Log.i(TAG, "stopService");
        } catch (Exception e) {
            Log.e(TAG, "stopService error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 注册消息接收回调
     */
    @UniJSMethod(uiThread = false)
    public void onMessage(JSCallback callback) {
        // Only one message callback is kept; calling this again from JS replaces the earlier one.
        this.onMessageCallback = callback;
        Log.i(TAG, "onMessage callback registered");
    }

    /**
     * 注册状态变化回调
     */
    @UniJSMethod(uiThread = false)
    public void onStateChange(JSCallback callback) {
        this.onStateCallback = callback;
        Log.i(TAG, "onStateChange callback registered");
    }

    /**
     * 发送消息
     */
    @UniJSMethod(uiThread = false)
    public void sendMessage(JSONObject options, JSCallback callback) {
        try {
            if (options == null) {
                invokeCallback(callback, -1, "options is null", null);
                return;
            }
            String message = options.getString("message");
            if (message == null || message.isEmpty()) {
                invokeCallback(callback, -1, "message is required", null);
                return;
            }

            boolean sent = false;
            // A direct send reports the service's own result. The Intent fallback sets sent to
            // true once the Intent is sent, so "Message sent" on that path does not confirm
            // delivery.
            if (boundService != null) {
                sent = boundService.sendMessage(message);
            } else {
                Context ctx = mWXSDKInstance.getContext();
                Intent intent = new Intent(ctx, WebSocketService.class);
                intent.setAction("io.dcloud.ws.ACTION_SEND");
                intent.putExtra("message", message);
                ctx.startService(intent);
                sent = true;
            }

            invokeCallback(callback, sent ? 0 : -1, sent ? "Message sent" : "Not connected", null);
        } catch (Exception e) {
            Log.e(TAG, "sendMessage error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 获取服务状态
     */
    @UniJSMethod(uiThread = false)
    public void getServiceStatus(JSCallback callback) {
        try {
            JSONObject data = new JSONObject();
            // running means "bound to this module", not whether the service process exists; an
            // unbound but live service is reported as running false with state 0.
            if (boundService != null) {
                int state = boundService.getConnectionState();
                data.put("running", true);
                data.put("state", state);
                data.put("stateDesc", boundService.getConnectionStateDesc());
            } else {
                data.put("running", false);
                data.put("state", WebSocketService.STATE_DISCONNECTED);
                data.put("stateDesc", "disconnected");
            }
            invokeCallback(callback, 0, "ok", data);
        } catch (Exception e) {
            Log.e(TAG, "getServiceStatus error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 请求电池优化白名单
     */
    @UniJSMethod(uiThread = false)
    public void requestBatteryOptimization(JSCallback callback) {
        try {
            Context ctx = mWXSDKInstance.getContext();
            // isIgnoring is read before any request, so after a new request it is still false; the
            // user's choice in the system dialog is not reflected in this callback.
            boolean isIgnoring = KeepAliveHelper.isIgnoringBatteryOptimizations(ctx);
            if (!isIgnoring) {
                logToConsole("请求加入电池优化白名单");
                KeepAliveHelper.requestIgnoreBatteryOptimizations(ctx);
            } else {
                logToConsole("已在电池优化白名单中");
            }
            JSONObject data = new JSONObject();
            data.put("isIgnoring", isIgnoring);
            invokeCallback(callback, 0, "ok", data);
        } catch (Exception e) {
            Log.e(TAG, "requestBatteryOptimization error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 添加轨迹点
     * @param options {longitude, latitude, time?, speed?, bearing?, altitude?, accuracy?}
     */
    @UniJSMethod(uiThread = false)
    public void addTrackPoint(JSONObject options, JSCallback callback) {
        try {
            if (options == null) {
                invokeCallback(callback, -1, "options is null", null);
                return;
            }
            // getDoubleValue returns 0 for a missing key, so absent coordinates are sent as 0.0
            // rather than rejected.
            double longitude = options.getDoubleValue("longitude");
            double latitude = options.getDoubleValue("latitude");
            long time = options.getLongValue("time");
            // A missing time, or time 0, is replaced with the current epoch milliseconds; any
            // other value, including a negative one, is sent unchanged.
            if (time == 0) {
                time = System.currentTimeMillis();
            }
            // The optional fields come in as doubles and are cast to float for the extras; missing
            // ones become 0.0f.
            float speed = (float) options.getDoubleValue("speed");
            float bearing = (float) options.getDoubleValue("bearing");
            float altitude = (float) options.getDoubleValue("altitude");
            float accuracy = (float) options.getDoubleValue("accuracy");

            Context ctx = mWXSDKInstance.getContext();
            Intent intent = new Intent(ctx, WebSocketService.class);
            intent.setAction("io.dcloud.ws.ACTION_ADD_TRACK_POINT");
            intent.putExtra("longitude", longitude);
            intent.putExtra("latitude", latitude);
            intent.putExtra("time", time);
            intent.putExtra("speed", speed);
            intent.putExtra("bearing", bearing);
            intent.putExtra("altitude", altitude);
            intent.putExtra("accuracy", accuracy);

            // This uses the same foreground-start rule as startService, so the Intent can reach a
            // service that is not running yet.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
            invokeCallback(callback, 0, "Track point added", null);
        } catch (Exception e) {
            Log.e(TAG, "addTrackPoint error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 停止当前播放的音乐
     */
    @UniJSMethod(uiThread = false)
    public void stopCurrentSound(JSCallback callback) {
        try {
            Context ctx = mWXSDKInstance.getContext();
            // Both branches send the same STOP_SOUND Intent; whether a binding exists changes only
            // the message returned to JS.
            if (boundService != null) {
                Intent intent = new Intent(ctx, WebSocketService.class);
                intent.setAction("io.dcloud.ws.ACTION_STOP_SOUND");
                ctx.startService(intent);
                invokeCallback(callback, 0, "Sound stopped", null);
            } else {
                Intent intent = new Intent(ctx, WebSocketService.class);
                intent.setAction("io.dcloud.ws.ACTION_STOP_SOUND");
                ctx.startService(intent);
                invokeCallback(callback, 0, "Stop sound request sent", null);
                Log.i(TAG, "stopCurrentSound sent");
            }
        } catch (Exception e) {
            Log.e(TAG, "stopCurrentSound error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 打开文件选择器选择音频文件
     * @param options {contentKey}
     */
    @UniJSMethod(uiThread = false)
    public void pickAudioFile(JSONObject options, JSCallback callback) {
        try {
            if (options == null) {
                invokeCallback(callback, -1, "options is null", null);
                return;
            }
            String contentKey = options.getString("contentKey");
            if (contentKey == null || contentKey.isEmpty()) {
                invokeCallback(callback, -1, "contentKey is required", null);
                return;
            }

            // The callback is saved before the receiver is registered and the activity is started,
            // because the result arrives later as a broadcast rather than as a return value.
            pickAudioCallback = callback;
            Context ctx = mWXSDKInstance.getContext();

            // 注册广播接收器接收选择结果
            IntentFilter filter = new IntentFilter("io.dcloud.ws.AUDIO_PICK_RESULT");
            // From Android 13 the registration accepts an export flag; RECEIVER_NOT_EXPORTED
            // limits delivery to broadcasts sent from inside this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(audioPickResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(audioPickResultReceiver, filter);
            }

            // 启动 Activity 处理文件选择
            Intent intent = new Intent(ctx, AudioPickerActivity.class);
            intent.putExtra("contentKey", contentKey);
            // Starting an Activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);

            Log.i(TAG, "pickAudioFile started for: " + contentKey);
        } catch (Exception e) {
            Log.e(TAG, "pickAudioFile error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 删除自定义语音
     * @param options {contentKey}
     */
    @UniJSMethod(uiThread = false)
    public void deleteCustomSound(JSONObject options, JSCallback callback) {
        try {
            if (options == null) {
                invokeCallback(callback, -1, "options is null", null);
                return;
            }
            String contentKey = options.getString("contentKey");
            if (contentKey == null || contentKey.isEmpty()) {
                invokeCallback(callback, -1, "contentKey is required", null);
                return;
            }

            Context ctx = mWXSDKInstance.getContext();
            // A false result is reported to JS as code -1 with "No custom sound found".
            boolean ok = AudioPickerActivity.deleteCustomSound(ctx, contentKey);
            invokeCallback(callback, ok ? 0 : -1, ok ? "Deleted" : "No custom sound found", null);
            Log.i(TAG, "deleteCustomSound: " + contentKey + ", result: " + ok);
        } catch (Exception e) {
            Log.e(TAG, "deleteCustomSound error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    /**
     * 获取自定义语音路径
     * @param options {contentKey}
     */
    @UniJSMethod(uiThread = false)
    public void getCustomSoundPath(JSONObject options, JSCallback callback) {
        try {
            if (options == null) {
                invokeCallback(callback, -1, "options is null", null);
                return;
            }
            String contentKey = options.getString("contentKey");
            if (contentKey == null || contentKey.isEmpty()) {
                invokeCallback(callback, -1, "contentKey is required", null);
                return;
            }

            Context ctx = mWXSDKInstance.getContext();
            String path = AudioPickerActivity.getCustomSoundPath(ctx, contentKey);
            JSONObject data = new JSONObject();
            // A null path is returned as an empty string with hasCustom false, so JS always gets
            // both keys and code 0 even when no custom file exists.
            data.put("path", path != null ? path : "");
            data.put("hasCustom", path != null);
            invokeCallback(callback, 0, "ok", data);
        } catch (Exception e) {
            Log.e(TAG, "getCustomSoundPath error: " + e.getMessage());
            invokeCallback(callback, -1, e.getMessage(), null);
        }
    }

    @Override
    public void destroy() {
        // Only this module's link to the service is removed; the service is not stopped and
        // was_running is left as it is.
        Log.i(TAG, "destroy");
        // The callbacks are cleared first, so a broadcast that arrives while teardown is running
        // finds null and is ignored.
        onMessageCallback = null;
        onStateCallback = null;
        // As in stopService, the unbind is tried even when the bind has not connected yet.
        try {
            mWXSDKInstance.getContext().unbindService(serviceConnection);
        } catch (Exception e) {
            // ignore
        }
        boundService = null;
        // A pick still waiting for its result goes with the module, and so does its receiver.
        try {
            mWXSDKInstance.getContext().unregisterReceiver(audioPickResultReceiver);
        } catch (Exception e) {
            // ignore
        }
        pickAudioCallback = null;
        // The broadcast receiver is removed from LocalBroadcastManager and the flag is reset, so a
        // later startService registers it again.
        if (receiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(mWXSDKInstance.getContext())
                        .unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                // ignore
            }
            receiverRegistered = false;
        }
    }

    private void registerReceiverIfNeeded(Context ctx) {
        // Covers all three event actions with one filter and one receiver; the flag keeps
        // duplicate registrations from delivering each event twice.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("io.dcloud.ws.ON_MESSAGE");
            filter.addAction("io.dcloud.ws.ON_STATE");
            filter.addAction("io.dcloud.ws.ON_ERROR");
            LocalBroadcastManager.getInstance(ctx).registerReceiver(broadcastReceiver, filter);
            receiverRegistered = true;
            Log.i(TAG, "LocalBroadcast receiver registered");
        }
    }

    /**
     * Builds the one-shot response: code, message (null becomes ""), and then every key of data
     * merged at the top level. For example, getServiceStatus yields {code:0, message:"ok",
     * running, state, stateDesc}. A data key named code or message would replace the value set
     * above, because putAll runs last.
     */
    private void invokeCallback(JSCallback callback, int code, String message, JSONObject data) {
        if (callback == null) return;
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message != null ? message : "");
        if (data != null) {
            result.putAll(data);
        }
        // invoke, unlike invokeAndKeepAlive, is meant for a single reply to one JS call.
        callback.invoke(result);
    }

    private String stateToString(int state) {
        // Maps the service's numeric state to text, with any unknown value becoming
        // "disconnected"; for example, 3 gives "reconnecting" and 7 gives "disconnected".
        switch (state) {
            case WebSocketService.STATE_CONNECTED:
                return "connected";
            case WebSocketService.STATE_CONNECTING:
                return "connecting";
            case WebSocketService.STATE_RECONNECTING:
                return "reconnecting";
            default:
                return "disconnected";
        }
    }

    /** 音频文件选择结果广播接收器 */
    private final BroadcastReceiver audioPickResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, although the filter already matches only this action.
            if ("io.dcloud.ws.AUDIO_PICK_RESULT".equals(intent.getAction())) {
                String contentKey = intent.getStringExtra("contentKey");
                // A missing success extra counts as failure, so a result broadcast without it is
                // reported as "Failed or cancelled".
                boolean success = intent.getBooleanExtra("success", false);
                String path = intent.getStringExtra("path");

                Log.i(TAG, "音频选择结果: contentKey=" + contentKey + ", success=" + success + ", path=" + path);

                // 取消注册
                try {
                    // The receiver unregisters itself on its first result, which limits each
                    // pickAudioFile registration to one answer; a failure to unregister is
                    // ignored.
                    context.unregisterReceiver(this);
                } catch (Exception e) {
                    // ignore
                }

                // With no pending callback, the result is only logged.
                if (pickAudioCallback != null) {
                    JSONObject data = new JSONObject();
                    data.put("contentKey", contentKey);
                    data.put("path", path != null ? path : "");
                    // On success or failure, JS receives the contentKey and the path (empty when
                    // missing) along with the code and message.
                    invokeCallback(pickAudioCallback, success ? 0 : -1,
                            success ? "File saved" : "Failed or cancelled", data);
                    // The callback is cleared so that a second result cannot answer the same JS
                    // call twice.
                    pickAudioCallback = null;
                }
            }
        }
    };

    private void logToConsole(String msg) {
        // Each line is written both to standard output and to logcat under TAG.
        System.out.println("[WebSocketModule] " + msg);
        Log.i(TAG, msg);
    }
}
