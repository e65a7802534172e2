/*
 * Keeps one OkHttp WebSocket open inside a foreground service, and intents choose what to do:
 * start, stop, send, check the connection, add a track point or stop the sound. connect() sets the
 * state to CONNECTING and registers a listener. Its callbacks either set CONNECTED and start a
 * main-looper heartbeat, or set DISCONNECTED and schedule a backoff reconnect unless userStopped
 * is set. Every state change, received message and error goes out as a local broadcast, and text
 * messages are also parsed as JSON to decide whether NotificationHelper posts a notification with
 * sound. The settings saved by ACTION_START are reused by reconnects, by a null-intent restart and
 * by onTaskRemoved, which rebuilds a start intent from them.
 */
package io.dcloud.uniplugin.websocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * WebSocket 后台服务：
 *
 * 功能：
 *  1. 维护 WebSocket 连接，自动心跳、断线重连
 *  2. 前台服务通知（带最小存在感：无声音、无振动、无横幅提醒）
 *  3. 收到消息后展示消息通知并播放对应声音
 *  4. 接收前端推送的轨迹点，交给 TrackManager 处理
 *  5. 应用关闭后通过 START_STICKY + onTaskRemoved 重启保活
 */
public class WebSocketService extends Service {

    private static final String TAG = "WebSocketService";

    // ========= Intent Action =========
    public static final String ACTION_START = "io.dcloud.ws.ACTION_START";
    /**
     * ACTION_STOP sets userStopped, and that blocks every later reconnect path until a new
     * ACTION_START clears it.
     */
    public static final String ACTION_STOP = "io.dcloud.ws.ACTION_STOP";
    /**
     * ACTION_SEND reads EXTRA_MESSAGE and is dropped with only a log line when the socket is not
     * connected.
     */
    public static final String ACTION_SEND = "io.dcloud.ws.ACTION_SEND";
    /**
     * ACTION_CHECK_RECONNECT acts only in the DISCONNECTED state; a RECONNECTING service keeps
     * waiting for its pending timer.
     */
    public static final String ACTION_CHECK_RECONNECT = "io.dcloud.ws.ACTION_CHECK_RECONNECT";
    // 地图导航专用轨迹点（由前端主动推送）
    public static final String ACTION_ADD_TRACK_POINT = "io.dcloud.ws.ACTION_ADD_TRACK_POINT";
    // 停止当前正在播放的声音
    public static final String ACTION_STOP_SOUND = "io.dcloud.ws.ACTION_STOP_SOUND";

    // 广播：收到消息 / 状态变化 / 错误（JS 层的 onmessage/onstatechange/onerror 通过此通道）
    public static final String BROADCAST_ON_MESSAGE = "io.dcloud.ws.ON_MESSAGE";
    /**
     * State broadcasts carry an int extra "state" and a String extra "desc"; error broadcasts
     * carry a String extra "error".
     */
    public static final String BROADCAST_ON_STATE = "io.dcloud.ws.ON_STATE";
    public static final String BROADCAST_ON_ERROR = "io.dcloud.ws.ON_ERROR";

    // Intent Extra Key
    public static final String EXTRA_URL = "url";
    /**
     * The token is appended to the URL as a query parameter by buildUrlWithToken, not sent as a
     * header.
     */
    public static final String EXTRA_TOKEN = "token";
    /**
     * Read with getLongExtra, so a missing extra falls back to 30000 ms.
     */
    public static final String EXTRA_HEARTBEAT_MS = "heartbeat_ms";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_CHANNEL_NAME = "channel_name";
    /**
     * This sound name is used when the message channel is created and for binary-message
     * notifications; text messages pick their own sound in handleMessageAndPlaySound.
     */
    public static final String EXTRA_SOUND_RES_NAME = "sound_res_name";
    // 轨迹点 Extra Key
    public static final String EXTRA_LONGITUDE = "longitude";
    /**
     * A missing coordinate, speed, bearing, altitude or accuracy extra arrives as 0, and a missing
     * time becomes the current clock time.
     */
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_SPEED = "speed";
    public static final String EXTRA_BEARING = "bearing";
    public static final String EXTRA_ALTITUDE = "altitude";
    public static final String EXTRA_ACCURACY = "accuracy";
    // 广播 Extra Key
    public static final String EXTRA_MESSAGE = "message";

    // 前台通知渠道 ID（极简通知，无声音无振动）
    private static final String FOREGROUND_CHANNEL_ID = "ws_foreground_channel";
    // 前台通知 ID
    private static final int FOREGROUND_NOTIFICATION_ID = 10001;

    // WebSocket 连接状态
    public static final int STATE_DISCONNECTED = 0;
    /**
     * connect() accepts DISCONNECTED and RECONNECTING but refuses CONNECTING and CONNECTED, which
     * stops a second socket being opened over a live one.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_RECONNECTING = 3;

    // 最大重连间隔（秒）
    private static final int MAX_RECONNECT_DELAY_S = 60;

    // ========= 核心组件 =========
    private OkHttpClient okHttpClient;
    /**
     * Replaced by each connect() call and set to null by disconnect() and onDestroy(); the
     * heartbeat and sendMessage check it for null.
     */
    private WebSocket webSocket;
    private NotificationHelper notificationHelper;
    private TrackManager trackManager;

    // ========= 配置 =========
    private String wsUrl;
    private String token;
    /**
     * The heartbeat runnable reads this on every repost, and a new ACTION_START resets it, so the
     * new value applies from the next tick.
     */
    private long heartbeatIntervalMs = 30000; // 默认 30s 心跳

    /**
     * These defaults are restored by ACTION_START whenever the matching extra is absent.
     */
    private String msgChannelId = "ws_msg_channel";
    private String msgChannelName = "实时消息";
    private String soundResName = ""; // 兜底声音

    // ========= 状态 =========
    private final AtomicInteger connectionState = new AtomicInteger(STATE_DISCONNECTED);
    /**
     * Set by ACTION_STOP and by onDestroy, and cleared only by ACTION_START; the listener
     * callbacks, the reconnect runnable, checkAndReconnect and onTaskRemoved all check it before
     * reconnecting.
     */
    private final AtomicBoolean userStopped = new AtomicBoolean(false);

    // ========= Handler / Runnable =========
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both runnables are posted to the main-looper handler, so heartbeat sends and delayed
     * connect() calls run on the main thread, while OkHttp delivers listener callbacks on its own
     * threads.
     */
    private Runnable reconnectRunnable;
    private Runnable heartbeatRunnable;

    // ========= WakeLock =========
    // 持有 Partial WakeLock，确保 CPU 在灭屏/休眠时不被彻底挂起
    private PowerManager.WakeLock wakeLock;

    // ========= 当前重连次数 =========
    private int reconnectAttempt = 0;

    // ========= Binder =========
    private final IBinder binder = new LocalBinder();

    /**
     * Lets a bound client reach the live service instance and call sendMessage, checkAndReconnect
     * and the state getters directly, without going through intents.
     */
    public class LocalBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        logToConsole("WebSocket 服务创建");

        // 初始化 OkHttpClient：关闭内置心跳，由我们自己管理
        okHttpClient = new OkHttpClient.Builder()
                .pingInterval(0, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        // 初始化通知工具类
        notificationHelper = new NotificationHelper(this);

        // 初始化轨迹管理
        trackManager = new TrackManager();
        // init runs once here, before any ACTION_START calls trackManager.start().
        trackManager.init(this);

        // 启动前台服务（使用极简通知，无声音无振动无横幅）
        createForegroundChannel();
        // startForeground runs in onCreate, before any command is handled, so the service is
        // already in the foreground whether it was started with startService or
        // startForegroundService.
        startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification());

        // 获取 PARTIAL_WAKE_LOCK：CPU 在灭屏/休眠时保持唤醒
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The wake lock is acquired without a timeout and is held until onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WebSocketPlugin:WakeLock");
            wakeLock.acquire();
            logToConsole("WakeLock 已获取，CPU 保持唤醒");
        }

        // 鸿蒙系统：申请长时任务保活，防止后台被冻结
        if (KeepAliveHelper.isHarmonyOS()) {
            // Paired with cancelHarmonyOSKeepAlive in onDestroy.
            KeepAliveHelper.applyHarmonyOSKeepAlive(this);
            logToConsole("检测到鸿蒙系统，已申请长时任务保活");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY：服务被系统杀死后会自动重启，intent 为 null
        if (intent == null) {
            // A null intent only arrives when the system restarts a sticky service, in a new
            // instance with no settings of its own; it takes those that the module saved at
            // startService, unless stopService has cleared was_running since.
            Log.w(TAG, "onStartCommand: null intent, trying to reconnect with saved params");
            // 被系统重启时，用已保存的参数重连
            SharedPreferences prefs = getSharedPreferences("ws_plugin_prefs", Context.MODE_PRIVATE);
            if ((wsUrl == null || wsUrl.isEmpty()) && prefs.getBoolean("was_running", false)) {
                wsUrl = prefs.getString(EXTRA_URL, null);
                token = prefs.getString(EXTRA_TOKEN, null);
                heartbeatIntervalMs = prefs.getLong(EXTRA_HEARTBEAT_MS, 30000);
                msgChannelId = prefs.getString(EXTRA_CHANNEL_ID, msgChannelId);
                msgChannelName = prefs.getString(EXTRA_CHANNEL_NAME, msgChannelName);
                soundResName = prefs.getString(EXTRA_SOUND_RES_NAME, soundResName);
            }
            if (wsUrl != null && !wsUrl.isEmpty()) {
                // Goes through scheduleReconnect rather than connect(), so the first attempt is
                // delayed according to the current reconnectAttempt.
                scheduleReconnect();
            }
            return START_STICKY;
        }

        String action = intent.getAction();
        Log.i(TAG, "onStartCommand action=" + action);

        if (ACTION_START.equals(action)) {
            // wsUrl may be null here, and connect() then logs the failure and returns without
            // opening anything.
            wsUrl = intent.getStringExtra(EXTRA_URL);
            token = intent.getStringExtra(EXTRA_TOKEN);
            heartbeatIntervalMs = intent.getLongExtra(EXTRA_HEARTBEAT_MS, 30000);
            // A null extra restores the default channel id, name and sound, so values from an
            // earlier start do not carry over.
            msgChannelId = intent.getStringExtra(EXTRA_CHANNEL_ID) != null
                    ? intent.getStringExtra(EXTRA_CHANNEL_ID) : "ws_msg_channel";
            msgChannelName = intent.getStringExtra(EXTRA_CHANNEL_NAME) != null
                    ? intent.getStringExtra(EXTRA_CHANNEL_NAME) : "实时消息";
            soundResName = intent.getStringExtra(EXTRA_SOUND_RES_NAME) != null
                    ? intent.getStringExtra(EXTRA_SOUND_RES_NAME) : "";

            // Clearing userStopped lets reconnects run again after an earlier ACTION_STOP.
            // Resetting the attempt count makes the first failure wait 2^0 = 1 second.
            userStopped.set(false);
            reconnectAttempt = 0;

            // 创建消息通知渠道（带声音，与前台通知渠道独立）
            notificationHelper.createMessageChannel(msgChannelId, msgChannelName, soundResName);

            // 启动轨迹采集（地图导航期间，由前端通过 ACTION_ADD_TRACK_POINT 主动推送点位）
            trackManager.start();

            // If a socket is already connecting or connected, connect() returns early, so a
            // repeated ACTION_START updates the stored settings but keeps the existing socket and
            // its URL.
            connect();

        } else if (ACTION_STOP.equals(action)) {
            // userStopped must be set before disconnect(), so the onClosed callback triggered by
            // close() does not schedule a reconnect.
            userStopped.set(true);
            trackManager.stop();
            disconnect();
            // stopSelf leads to onDestroy, which releases the wake lock and stops foreground mode
            // with the service.
            stopSelf();

        } else if (ACTION_SEND.equals(action)) {
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            sendMessage(message);

        } else if (ACTION_CHECK_RECONNECT.equals(action)) {
            checkAndReconnect();

        } else if (ACTION_ADD_TRACK_POINT.equals(action)) {
            // 前端（前台/后台）主动推送的轨迹点：追加写入轨迹
            double lng = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
            double lat = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
            long time = intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis());
            float speed = intent.getFloatExtra(EXTRA_SPEED, 0f);
            float bearing = intent.getFloatExtra(EXTRA_BEARING, 0f);
            float altitude = intent.getFloatExtra(EXTRA_ALTITUDE, 0f);
            float accuracy = intent.getFloatExtra(EXTRA_ACCURACY, 0f);
            // Points are only passed to TrackManager; this service does not store or send them
            // itself.
            trackManager.addTrackPoint(lng, lat, time, speed, bearing, altitude, accuracy);

        } else if (ACTION_STOP_SOUND.equals(action)) {
            // 停止当前正在播放的声音
            if (notificationHelper != null) {
                // The null check guards the case where onCreate did not finish setting up the
                // helper.
                notificationHelper.stopCurrentSound();
                logToConsole("收到停止声音指令");
            }
        }

        // START_STICKY：系统回收内存后自动重启服务，保证 WebSocket 长连接存活
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder; binding does not start a connection.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        logToConsole("WebSocket 服务销毁");

        // 停止轨迹采集
        trackManager.stop();

        // Pending heartbeat and reconnect runnables are removed first, so no timer fires against a
        // destroyed service.
        cancelHeartbeat();
        cancelReconnect();

        // The service is going away, so the failure that cancel() brings must not reconnect.
        userStopped.set(true);
        if (webSocket != null) {
            // cancel() drops the connection at once without a close handshake, because the service
            // is going away.
            webSocket.cancel();
            webSocket = null;
        }

        // 释放 WakeLock（仅在持有时），避免泄漏
        if (wakeLock != null && wakeLock.isHeld()) {
            // isHeld guards against releasing a lock that is not held, which would throw.
            wakeLock.release();
            logToConsole("WakeLock 已释放");
        }

        // 鸿蒙：取消长时任务保活申请
        if (KeepAliveHelper.isHarmonyOS()) {
            KeepAliveHelper.cancelHarmonyOSKeepAlive(this);
            logToConsole("已取消鸿蒙系统长时任务");
        }

        // Listeners get a final DISCONNECTED state even when the socket was never opened.
        connectionState.set(STATE_DISCONNECTED);
        broadcastState(STATE_DISCONNECTED, "Service destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        logToConsole("任务被移除，尝试重启服务保持连接");
        // The restart happens only when the user has not sent ACTION_STOP and a URL has been
        // configured; otherwise removing the task does nothing.
        if (!userStopped.get() && wsUrl != null && !wsUrl.isEmpty()) {
            // 服务未被手动停止，则重新启动 Service
            Intent restartIntent = new Intent(getApplicationContext(), WebSocketService.class);
            // Rebuilding a full ACTION_START intent from the saved fields restores the same
            // settings and also resets reconnectAttempt and calls connect().
            restartIntent.setAction(ACTION_START);
            restartIntent.putExtra(EXTRA_URL, wsUrl);
            restartIntent.putExtra(EXTRA_TOKEN, token);
            restartIntent.putExtra(EXTRA_HEARTBEAT_MS, heartbeatIntervalMs);
            restartIntent.putExtra(EXTRA_CHANNEL_ID, msgChannelId);
            restartIntent.putExtra(EXTRA_CHANNEL_NAME, msgChannelName);
            restartIntent.putExtra(EXTRA_SOUND_RES_NAME, soundResName);

            // From Android O, a background app must use startForegroundService; the
            // startForeground call in onCreate meets that requirement.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(restartIntent);
            } else {
                startService(restartIntent);
            }
        }
    }

    // ===============================
    // WebSocket 连接管理
    // ===============================

    private synchronized void connect() {
        // An empty URL stops the connection here, before any state change or broadcast.
        if (wsUrl == null || wsUrl.isEmpty()) {
            Log.e(TAG, "connect: url is empty");
            logToConsole("连接失败: URL 为空");
            return;
        }

        // The method is synchronized, so calls from the main-thread reconnect runnable and from
        // bound clients cannot both pass this check before the state moves to CONNECTING.
        int state = connectionState.get();
        if (state == STATE_CONNECTING || state == STATE_CONNECTED) {
            Log.w(TAG, "connect: already connecting/connected, skip");
            logToConsole("已在连接中，跳过重复连接");
            return;
        }

        // 拼接 Token 参数
        String finalUrl = buildUrlWithToken(wsUrl, token);

        // The state is set before newWebSocket, so any later call sees CONNECTING and skips.
        connectionState.set(STATE_CONNECTING);
        broadcastState(STATE_CONNECTING, "Connecting to " + wsUrl);
        Log.i(TAG, "connect: " + wsUrl);
        logToConsole("开始连接 WebSocket: " + wsUrl);

        Request request = new Request.Builder()
                .url(finalUrl)
                .build();

        // newWebSocket returns at once; the handshake finishes later, and the outcome reaches
        // onOpen or onFailure.
        webSocket = okHttpClient.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (isReplaced(ws)) return;
                Log.i(TAG, "onOpen");
                logToConsole("WebSocket 连接成功");
                // A successful open resets backoff, so the next drop waits 1 second again.
                reconnectAttempt = 0;
                connectionState.set(STATE_CONNECTED);
                broadcastState(STATE_CONNECTED, "Connected");

                // 连接成功后开始心跳
                startHeartbeat();
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                Log.i(TAG, "onMessage: " + text);
                logToConsole("收到 WebSocket 消息: " + text);
                // The raw text is broadcast before any parsing, so listeners get every message,
                // including ones handleMessageAndPlaySound rejects.
                broadcastMessage(text);
                // 新消息到达：弹出通知 + 播放对应声音
                // 注意：单向消息通道，不回复服务端，仅用于接收服务通知（订单等）
                handleMessageAndPlaySound(text);
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                // Binary frames are turned into a hex string for both the broadcast and the
                // notification text.
                String hex = bytes.hex();
                Log.i(TAG, "onMessage (binary): " + hex);
                broadcastMessage(hex);
                notificationHelper.showMessageNotification(
                        msgChannelId, soundResName, "新消息", "[Binary] " + hex);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                Log.w(TAG, "onClosing code=" + code + " reason=" + reason);
                // Answering the server's close with code 1000 completes the close handshake, after
                // which OkHttp calls onClosed.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (isReplaced(ws)) return;
                Log.w(TAG, "onClosed code=" + code + " reason=" + reason);
                // State and heartbeat are cleared on both onClosed and onFailure, and both
                // schedule a reconnect unless the service was stopped or destroyed.
                connectionState.set(STATE_DISCONNECTED);
                broadcastState(STATE_DISCONNECTED, "Closed: " + reason);
                cancelHeartbeat();
                if (!userStopped.get()) {
                    scheduleReconnect();
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (isReplaced(ws)) return;
                // The throwable message can be null; broadcastError replaces a null with "unknown
                // error", but the state desc keeps "Error: null".
                Log.e(TAG, "onFailure: " + t.getMessage());
                logToConsole("WebSocket 连接失败: " + t.getMessage());
                connectionState.set(STATE_DISCONNECTED);
                broadcastState(STATE_DISCONNECTED, "Error: " + t.getMessage());
                broadcastError(t.getMessage());
                cancelHeartbeat();
                if (!userStopped.get()) {
                    scheduleReconnect();
                }
            }
        });
    }

    /**
     * True when connect() has since opened a newer socket than ws, as after a stop and a quick
     * start: the old socket's late callbacks then leave the new one's state, heartbeat and
     * reconnect alone. Synchronized with connect(), so a callback that comes before connect() has
     * stored its socket waits for it.
     */
    private synchronized boolean isReplaced(WebSocket ws) {
        return webSocket != null && webSocket != ws;
    }

    /**
     * Timers are cancelled before the socket is closed, so a heartbeat or reconnect cannot fire in
     * between.
     */
    private void disconnect() {
        cancelHeartbeat();
        cancelReconnect();
        if (webSocket != null) {
            try {
                // close() starts a graceful close with code 1000; if it throws, cancel() tears the
                // socket down instead.
                webSocket.close(1000, "User stopped");
            } catch (Exception e) {
                webSocket.cancel();
            }
            // The reference is dropped at once, so sendMessage and the heartbeat see null even
            // while the close is still finishing.
            webSocket = null;
        }
        connectionState.set(STATE_DISCONNECTED);
        broadcastState(STATE_DISCONNECTED, "Stopped by user");
    }

    // ===============================
    // 心跳保活
    // ===============================

    private void startHeartbeat() {
        // Cancelling first keeps at most one heartbeat chain alive, even if onOpen runs twice.
        cancelHeartbeat();
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // The chain stops itself: when the state is no longer CONNECTED, the runnable
                // returns without reposting.
                if (connectionState.get() == STATE_CONNECTED && webSocket != null) {
                    // 发送文本 "ping" 作为心跳
                    boolean ok = webSocket.send("ping");
                    Log.d(TAG, "heartbeat ping sent=" + ok);
                    // Reposting inside run() makes this a fixed-delay loop, so each ping goes out
                    // one interval after the previous send.
                    handler.postDelayed(this, heartbeatIntervalMs);
                }
            }
        };
        handler.postDelayed(heartbeatRunnable, heartbeatIntervalMs);
        Log.i(TAG, "startHeartbeat interval=" + heartbeatIntervalMs + "ms");
    }

    private void cancelHeartbeat() {
        if (heartbeatRunnable != null) {
            handler.removeCallbacks(heartbeatRunnable);
            heartbeatRunnable = null;
        }
    }

    // ===============================
    // 断线重连（指数退避）
    // ===============================

    private void scheduleReconnect() {
        // Cancelling first keeps only one delayed reconnect pending.
        cancelReconnect();
        // RECONNECTING is a state connect() accepts, so the delayed call is not rejected.
        connectionState.set(STATE_RECONNECTING);
        broadcastState(STATE_RECONNECTING, "Reconnecting...");

        // 指数退避：2^n 秒，最大 MAX_RECONNECT_DELAY_S 秒
        int delaySeconds = (int) Math.min(Math.pow(2, reconnectAttempt), MAX_RECONNECT_DELAY_S);
        // The counter is raised after the delay is computed, so the logged attempt number is one
        // higher than the exponent used.
        reconnectAttempt++;
        Log.i(TAG, "scheduleReconnect attempt=" + reconnectAttempt + " delay=" + delaySeconds + "s");
        logToConsole("计划重连，尝试次数: " + reconnectAttempt + ", 延迟: " + delaySeconds + "秒");

        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                // userStopped is checked again when the timer fires, because ACTION_STOP may have
                // arrived during the delay.
                if (!userStopped.get()) {
                    connect();
                }
            }
        };
        // The multiplication is done in long, so 60 seconds becomes 60000 ms.
        handler.postDelayed(reconnectRunnable, delaySeconds * 1000L);
    }

    private void cancelReconnect() {
        if (reconnectRunnable != null) {
            handler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
    }

    /**
     * 检查连接状态：若未连接则触发重连
     */
    public void checkAndReconnect() {
        int state = connectionState.get();
        Log.i(TAG, "checkAndReconnect state=" + state);
        if (!userStopped.get() && wsUrl != null && !wsUrl.isEmpty()) {
            // Only DISCONNECTED triggers an immediate connect; CONNECTING, CONNECTED and
            // RECONNECTING are left alone.
            if (state == STATE_DISCONNECTED) {
                // Any pending reconnect is removed before connecting now, so no second connect
                // fires later.
                cancelReconnect();
                connect();
            }
        }
    }

    // ===============================
    // 发送消息
    // ===============================

    public boolean sendMessage(String message) {
        // Returns false without queuing anything when not connected. OkHttp's send also returns
        // false when the socket is closing or its outgoing queue is full.
        if (connectionState.get() != STATE_CONNECTED || webSocket == null) {
            Log.w(TAG, "sendMessage: not connected");
            return false;
        }
        boolean result = webSocket.send(message);
        Log.i(TAG, "sendMessage result=" + result);
        return result;
    }

    /**
     * 获取当前连接状态
     */
    public int getConnectionState() {
        return connectionState.get();
    }

    /**
     * 获取连接状态字符串
     */
    public String getConnectionStateDesc() {
        // Any value other than the four known states falls through to "disconnected".
        switch (connectionState.get()) {
            case STATE_CONNECTED:
                return "connected";
            case STATE_CONNECTING:
                return "connecting";
            case STATE_RECONNECTING:
                return "reconnecting";
            case STATE_DISCONNECTED:
            default:
                return "disconnected";
        }
    }

    // ===============================
    // 广播给 Activity / 插件层
    // ===============================

    private void broadcastMessage(String message) {
        // LocalBroadcastManager delivers only to receivers inside this app process.
        Intent intent = new Intent(BROADCAST_ON_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastState(int state, String desc) {
        Intent intent = new Intent(BROADCAST_ON_STATE);
        // Receivers must read the extras named "state" and "desc"; these keys are plain literals,
        // not constants.
        intent.putExtra("state", state);
        intent.putExtra("desc", desc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(String error) {
        Intent intent = new Intent(BROADCAST_ON_ERROR);
        // A null error message is replaced, so receivers always get a non-null string.
        intent.putExtra("error", error != null ? error : "unknown error");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ===============================
    // 前台服务极简通知
    // 原则：无声音、无振动、无横幅提醒、仅在状态栏存在
    // 消息到达时另行发一条独立通知（见 handleMessageAndPlaySound）
    // ===============================

    /**
     * 创建前台服务专用 Channel（IMPORTANCE_MIN：无声音无振动无横幅，最小存在感）
     */
    private void createForegroundChannel() {
        // Before Android O there are no notification channels, and the priority set on the builder
        // is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN：不发声、不振动、不弹出、状态栏静默图标
            NotificationChannel channel = new NotificationChannel(
                    FOREGROUND_CHANNEL_ID,
                    "实时消息服务",
                    NotificationManager.IMPORTANCE_MIN
            );
            channel.setDescription("实时消息服务，保持后台运行");
            channel.setShowBadge(false);   // 不显示角标
            channel.setSound(null, null);  // 明确禁止声音
            channel.enableVibration(false); // 明确禁止振动
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // 锁屏不显示

            // Creating a channel that already exists keeps the user's settings, so repeated
            // onCreate calls are harmless.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 构建前台服务极简通知
     * - 图标：系统信息图标
     * - 标题/内容：固定文字，不含任何动态信息
     * - 不设置 tickerText / setContentInfo，避免横幅提醒
     */
    private Notification buildForegroundNotification() {
        // getLaunchIntentForPackage can return null, and an empty Intent is then used so
        // PendingIntent creation still works.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every build; from
        // Android M it is also marked FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0,
                launchIntent != null ? launchIntent : new Intent(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The title and text are fixed, so this notification never changes with connection state.
        return new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setContentTitle("示例配送助手")
                .setContentText("正在监听订单消息，请勿关闭")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(contentIntent)
                .setOngoing(true)                               // 常驻，不可滑动清除
                .setPriority(NotificationCompat.PRIORITY_MIN)   // 最低优先级：系统会尽量折叠
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET) // 锁屏不显示
                .build();
    }

    // ===============================
    // 工具方法
    // ===============================

    private String buildUrlWithToken(String baseUrl, String tkn) {
        // A null or empty token returns the base URL unchanged.
        if (tkn == null || tkn.isEmpty()) {
            return baseUrl;
        }
        // A base with no '?' gets "?token=abc" appended, while one that already has "?a=1" gets
        // "&token=abc". The token is appended exactly as given, without URL encoding.
        String separator = baseUrl.contains("?") ? "&" : "?";
        return baseUrl + separator + "token=" + tkn;
    }

    /**
     * 处理收到的消息：
     * 1. 解析消息内容 type/content
     * 2. voice-notice 类型：根据 content 播放对应声音，弹出内容通知
     * 3. content 为 grab：不发通知，不播声音
     */
    private void handleMessageAndPlaySound(String message) {
        // Every branch that posts a notification overwrites this value, so this initial value is
        // never played.
        String soundResNameValue = "ruzhang";
        try {
            logToConsole("开始处理消息: " + message);
            if ("pong".equals(message)) {
                logToConsole("心跳消息: " + message);
            }
            // Text that is not a JSON object throws here, and the catch block only logs it: no
            // notification and no sound.
            JSONObject json = new JSONObject(message);
            // optString returns "" for a missing key, so type and content are never null in the
            // checks and the switch below.
            String type = json.optString("type", "");
            String content = json.optString("content", "");

            logToConsole("消息类型: " + type + ", 内容: " + content);

            // content 为 grab：不发通知，不播声音
            if ("grab".equals(content)) {
                logToConsole("订单被抢消息，不播放声音");
                return;
            }

            // voice-notice 类型：播放声音 + 弹出通知
            if ("voice-notice".equals(type)) {
                String finalMessage;
                // Each known content value maps to a sound resource name and a fixed message text;
                // the sound name differs from the content value only for the two order cases.
                switch (content) {
                    case "ruzhang":
                        soundResNameValue = "ruzhang";
                        finalMessage = "您有一条订单已入账";
                        break;
                    case "weichengdan":
                        soundResNameValue = "weichengdan";
                        finalMessage = "您有一条订单未成单";
                        break;
                    case "cuidan":
                        soundResNameValue = "cuidan";
                        finalMessage = "您有一条催单消息";
                        break;
                    case "quxiao":
                        soundResNameValue = "quxiao";
                        finalMessage = "您有一条订单已取消";
                        break;
                    case "chaoshi":
                        soundResNameValue = "chaoshi";
                        finalMessage = "您有一条订单已超时";
                        break;
                    case "zhuanshuOrder":
                        soundResNameValue = "zhuanshu";
                        finalMessage = "您有一条指派开锁订单";
                        break;
                    case "datingOrder":
                        soundResNameValue = "dating";
                        finalMessage = "您有一条大厅开锁订单";
                        break;
                    // An unknown content value inside a voice-notice message still notifies, using
                    // "tips1" and a generic text.
                    default:
                        // 未知内容：播放兜底声音，弹出通用通知
                        soundResNameValue = "tips1";
                        finalMessage = "新消息通知";
                        break;
                }

                logToConsole("播放声音: " + soundResNameValue + ", 通知内容: " + finalMessage);

                // This five-argument call passes the content value along with the chosen sound and
                // a fixed title, unlike the four-argument call used for binary frames.
                notificationHelper.showMessageNotification(
                        msgChannelId,
                        soundResNameValue,
                        content,
                        "示例配送助手通知",
                        finalMessage
                );
                return;
            }

            // 其他类型：不播放声音，不弹通知
            logToConsole("非语音通知类型，跳过播放");

        } catch (Exception e) {
            // Both JSON errors and errors from NotificationHelper end here; the message has
            // already been broadcast, so only the notification is lost.
            logToConsole("处理消息失败: " + e.getMessage());
            Log.e(TAG, "handleMessageAndPlaySound error: " + e.getMessage(), e);
        }
    }

    /**
     * 在控制台输出日志（输出到 Android Logcat，可通过 adb logcat 查看）
     */
    private void logToConsole(String message) {
        // 使用 println 输出到控制台（Android Studio Logcat 或 adb logcat 可见）
        System.out.println("[WebSocketService] " + message);
        // 同时输出到 Android Log
        Log.i(TAG, message);
    }

}
