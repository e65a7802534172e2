/*
 * Buffers GPS fixes in memory and sends them in batches as one JSON message of type "track"
 * through the service passed to init. Points are accepted only between start and stop. A batch
 * goes out when the buffer reaches ten points, on a six-second timer posted to the main looper,
 * and once more on stop. Uploads are skipped while no service is set, so call init before start.
 * The buffer is emptied only after a send call returns.
 */
package io.dcloud.uniplugin.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轨迹管理器
 *
 * 功能：
 * 1. 收集 GPS 轨迹点（10个点或6秒）
 * 2. 批量上传到服务器
 *
 * 使用方式：
 * 1. 调用 init() 初始化
 * 2. 每次监听到 GPS 位置时调用 addTrackPoint()
 * 3. 每6秒自动上报轨迹
 */
public class TrackManager {

    private static final String TAG = "TrackManager";
    /**
     * addTrackPoint uploads as soon as the buffer holds this many points, so it normally never
     * grows past ten.
     */
    private static final int MAX_POINTS = 10;               // 最大缓存点数
    private static final double MIN_DISTANCE_M = 0.0;
    /**
     * Delay between timer runs; the first run also comes this long after start, not immediately.
     */
    private static final long UPLOAD_INTERVAL_MS = 6000;    // 6秒上报一次

    // 轨迹点缓存
    private final List<TrackPoint> trackPoints = new ArrayList<>();

    // Handler 用于定时上报
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable uploadRunnable;
    /**
     * Gates both addTrackPoint and the timer's rescheduling; start sets it and stop clears it.
     */
    private boolean isRunning = false;

    // WebSocket service
    private WebSocketService wsService;

    /**
     * 轨迹点数据类
     */
    public static class TrackPoint {
        public double longitude;
        public double latitude;
        public long time;
        public float speed;
        public float bearing;
        public float altitude;
        public float accuracy;

        public TrackPoint(double longitude, double latitude, long time, float speed, float bearing, float altitude,
                float accuracy) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.time = time;
            this.speed = speed;
            this.bearing = bearing;
            this.altitude = altitude;
            this.accuracy = accuracy;
        }

        /**
         * Each field becomes one key of the same name, so one point serializes to a seven-key
         * object.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("longitude", longitude);
            json.put("latitude", latitude);
            json.put("time", time);
            json.put("speed", speed);
            json.put("bearing", bearing);
            json.put("altitude", altitude);
            json.put("accuracy", accuracy);
            return json;
        }
    }

    /**
     * 初始化轨迹管理器
     */
    public void init(WebSocketService service) {
        this.wsService = service;
        Log.i(TAG, "轨迹管理器已初始化");
    }

    /**
     * 启动轨迹收集和上报
     */
    public void start() {
        if (isRunning) {
            Log.w(TAG, "轨迹管理器已在运行");
            return;
        }

        isRunning = true;
        // Discards points left from an earlier run, such as those kept because no service was set
        // when stop flushed.
        trackPoints.clear();

        // 设置定时上报任务
        uploadRunnable = new Runnable() {
            @Override
            public void run() {
                if (trackPoints.size() > 0) {
                    uploadTrack();
                }
                // Rescheduling only while running lets stop end the cycle; stop also removes any
                // post still pending.
                if (isRunning) {
                    handler.postDelayed(this, UPLOAD_INTERVAL_MS);
                }
            }
        };

        handler.postDelayed(uploadRunnable, UPLOAD_INTERVAL_MS);
        Log.i(TAG, "轨迹管理器已启动");
    }

    /**
     * 停止轨迹收集和上报
     */
    public void stop() {
        if (!isRunning) return;

        isRunning = false;

        // 停止前上报剩余轨迹
        if (trackPoints.size() > 0) {
            uploadTrack();
        }

        // 移除定时任务
        if (uploadRunnable != null) {
            handler.removeCallbacks(uploadRunnable);
            uploadRunnable = null;
        }

        Log.i(TAG, "轨迹管理器已停止");
    }

    /**
     * 添加轨迹点
     * 如果累积到10个点，立即上报
     */
    public synchronized void addTrackPoint(double longitude, double latitude, long time, float speed, float bearing,
            float altitude, float accuracy) {
        if (!isRunning) {
            Log.w(TAG, "轨迹管理器未启动，忽略轨迹点");
            return;
        }

        // A zero in either coordinate counts as no fix, so points lying exactly on the equator or
        // prime meridian are dropped as well.
        if (longitude == 0 || latitude == 0) {
            Log.w(TAG, "无效的定位数据，忽略");
            return;
        }

        TrackPoint point = new TrackPoint(longitude, latitude, time, speed, bearing, altitude, accuracy);
        trackPoints.add(point);

        Log.i(TAG, "添加轨迹点: " + trackPoints.size() + "/" + MAX_POINTS);

        // 如果累积到指定数量，立即上报
        if (trackPoints.size() >= MAX_POINTS) {
            uploadTrack();
        }
    }

    /**
     * 立即上报当前轨迹缓存
     */
    private synchronized void uploadTrack() {
        if (trackPoints.size() == 0) {
            return;
        }

        // Returns without clearing, so points keep accumulating until a service is set.
        if (wsService == null) {
            Log.w(TAG, "WebSocket 服务未初始化，无法上报轨迹");
            return;
        }

        try {
            // 构建轨迹消息
            JSONObject data = new JSONObject();
            data.put("type", "track");

            JSONObject content = new JSONObject();
            JSONArray pointsArray = new JSONArray();

            for (TrackPoint point : trackPoints) {
                pointsArray.put(point.toJSON());
            }

            content.put("points", pointsArray);
            content.put("count", trackPoints.size());
            // Start and end times come from the first and last points in insertion order. For
            // example, times 1000 through 1009 give 1000 and 1009.
            content.put("startTime", trackPoints.get(0).time);
            content.put("endTime", trackPoints.get(trackPoints.size() - 1).time);

            data.put("content", content);

            // 通过 WebSocket 发送
            String message = data.toString();
            wsService.sendMessage(message);

            Log.i(TAG, "✓ 轨迹上报成功，共 " + trackPoints.size() + " 个点");

            // 清空缓存
            trackPoints.clear();

        } catch (JSONException e) {
            Log.e(TAG, "✗ 轨迹上报失败: " + e.getMessage());
        }
    }

    /**
     * 计算两点之间的距离（米）
     * 使用 Haversine 公式
     */
    private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine: a is the squared half-chord and c is the central angle in radians. Example:
        // one degree of latitude at a fixed longitude gives c ≈ 0.017453, so the distance is about
        // 111195 m.
        final int R = 6371000; // 地球半径（米）

        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) +
                   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                   Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    /**
     * 获取当前缓存的轨迹点数量
     */
    public int getTrackPointsCount() {
        return trackPoints.size();
    }

    /**
     * 清空轨迹缓存
     */
    public synchronized void clearTrackPoints() {
        // Drops buffered points without sending them.
        trackPoints.clear();
        Log.i(TAG, "轨迹缓存已清空");
    }
}
