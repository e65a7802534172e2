/*
 * Checks both keep-alive paths: the battery exemption request opens the system screen only while
 * the package is not exempt, and the HarmonyOS alarm sends ACTION_CHECK_RECONNECT to the service
 * and can be cancelled. The screen is seen through what the device shows, and the alarm through
 * the alarm manager's shadow.
 */
package io.dcloud.uniplugin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class KeepAliveHelperTest extends PluginTestBase {

    /**
     * This is the line the device prints for an activity that is not the picker: the action, then
     * the package URI.
     */
    private static final String SCREEN =
            "activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:uni.UNI84E79BC";

    @Test
    public void requestBatteryOptimizationOpensTheSystemScreenOnlyWhenNotExempt() throws Exception {
        JSONObject notExempt = call("requestBatteryOptimization");
        assertFalse(notExempt.getBooleanValue("isIgnoring"));
        runFor(20);
        // One step of device time lets the device collect the started activity and print it as the
        // only line shown.
        assertEquals(1, device.shown.size());
        assertEquals(SCREEN, device.shown.get(0));

        PowerManager power = (PowerManager) device.app.getSystemService(Context.POWER_SERVICE);
        // Once the package is exempt, the count stays at one, so a second screen is never opened.
        shadowOf(power).setIgnoringBatteryOptimizations("uni.UNI84E79BC", true);
        JSONObject exempt = call("requestBatteryOptimization");
        assertTrue(exempt.getBooleanValue("isIgnoring"));
        runFor(20);
        assertEquals(1, device.shown.size());
    }

    @Test
    public void harmonyKeepAliveSchedulesTheReconnectCheckAndCancelsIt() {
        // The check answers false here, so applying and cancelling the alarm are tested through
        // the helpers directly.
        assertFalse(KeepAliveHelper.isHarmonyOS());
        AlarmManager alarms = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);

        KeepAliveHelper.applyHarmonyOSKeepAlive(device.app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.getIntervalMs() > 0);
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(WebSocketService.ACTION_CHECK_RECONNECT, shadowOf(alarm.operation).getSavedIntent().getAction());

        // Both apply calls build the same PendingIntent, with the same request code and intent, so
        // the second alarm replaces the first and one cancel leaves no alarm at all.
        KeepAliveHelper.applyHarmonyOSKeepAlive(device.app);
        KeepAliveHelper.cancelHarmonyOSKeepAlive(device.app);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
