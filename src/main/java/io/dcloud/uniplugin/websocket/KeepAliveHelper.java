/*
 * Keep-alive helpers for WebSocketService. The battery-optimization pair tells whether the system
 * already exempts this package and opens the system screen that asks the user for the exemption.
 * The HarmonyOS pair works against background freezing with an inexact repeating alarm that sends
 * the service ACTION_CHECK_RECONNECT, so a dropped connection is found and restored; it is applied
 * in the service's onCreate and cancelled in its onDestroy, on HarmonyOS only.
 */
package io.dcloud.uniplugin.websocket;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

/**
 * 保活工具类：
 * - 电池优化白名单检查与申请
 * - 鸿蒙系统识别与定时唤醒保活
 */
public class KeepAliveHelper {

    private static final String TAG = "KeepAliveHelper";
    // 鸿蒙保活定时唤醒间隔
    private static final long KEEP_ALIVE_INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    private static final int KEEP_ALIVE_REQUEST_CODE = 10002;

    /**
     * 是否已在电池优化白名单中（Android M 以下没有电池优化，视为已加入）
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * 打开系统的电池优化白名单申请界面
     */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // 模块以非 Activity 的 Context 调用，需要新任务
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Log.i(TAG, "已打开电池优化白名单申请界面");
    }

    /**
     * 是否为鸿蒙系统（通过反射读取 com.huawei.system.BuildEx.getOsBrand()）
     */
    public static boolean isHarmonyOS() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object brand = buildEx.getMethod("getOsBrand").invoke(null);
            return "harmony".equalsIgnoreCase(String.valueOf(brand));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 鸿蒙保活：定时唤醒服务检查连接，防止后台冻结后连接失效
     */
    public static void applyHarmonyOSKeepAlive(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERVAL_MS,
                KEEP_ALIVE_INTERVAL_MS, keepAliveIntent(context));
        Log.i(TAG, "鸿蒙保活定时唤醒已设置");
    }

    /**
     * 取消鸿蒙保活定时唤醒
     */
    public static void cancelHarmonyOSKeepAlive(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        alarmManager.cancel(keepAliveIntent(context));
        Log.i(TAG, "鸿蒙保活定时唤醒已取消");
    }

    private static PendingIntent keepAliveIntent(Context context) {
        Intent intent = new Intent(context, WebSocketService.class);
        intent.setAction(WebSocketService.ACTION_CHECK_RECONNECT);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getService(context, KEEP_ALIVE_REQUEST_CODE, intent, flags);
    }
}
