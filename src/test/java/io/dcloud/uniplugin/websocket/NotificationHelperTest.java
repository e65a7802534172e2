/*
 * Tests how voice-notice frames from the server become a device notification plus a played sound,
 * driving a connected service through the shared test base and reading the device's ordered
 * "shown" log. Each test starts the service against the local server, sends frames from the
 * server's side, and steps device time until the expected log entry appears. Sounds come from raw
 * resources chosen by the content key unless pickAudioFile saved a file for that key, and a new
 * sound stops the one still playing.
 */
package io.dcloud.uniplugin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

import org.junit.Test;

public class NotificationHelperTest extends PluginTestBase {

    /**
     * The device logs this prefix followed by the resource name when it plays a raw sound, e.g.
     * RAW + "ruzhang".
     */
    private static final String RAW = "sound playing android.resource://uni.UNI84E79BC/raw/";

    /** What the device showed after the foreground notification. */
    private List<String> shownAfterStart() {
        // Works on a copy so the device's own log is left alone; List.remove(Object) drops only
        // the first match, the foreground notification, so index 0 becomes the first notice.
        List<String> lines = new ArrayList<>(device.shown);
        lines.remove("notification 示例配送助手 | 正在监听订单消息，请勿关闭");
        return lines;
    }

    @Test
    public void voiceNoticePostsItsTextAndPlaysItsSoundAndANewSoundStopsTheLast() throws Exception {
        startConnected(url());
        serverSockets.get(0).send("{\"type\":\"voice-notice\",\"content\":\"ruzhang\"}");
        // Waiting for each sound before sending the next frame keeps the two notices in a fixed
        // order in the log.
        await(() -> device.shown.contains(RAW + "ruzhang"));
        serverSockets.get(0).send("{\"type\":\"voice-notice\",\"content\":\"zhuanshuOrder\"}");
        // Content key "zhuanshuOrder" plays resource "zhuanshu", so the resource name need not
        // equal the key.
        await(() -> device.shown.contains(RAW + "zhuanshu"));
        // Binary frames get a notification under a generic title with the bytes as hex: byte 0x0f
        // shows as "0f".
        serverSockets.get(0).send(ByteString.of((byte) 0x0f));
        await(() -> device.shown.contains("notification 新消息 | [Binary] 0f"));

        List<String> shown = shownAfterStart();
        assertEquals("notification 示例配送助手通知 | 您有一条订单已入账", shown.get(0));
        assertEquals(RAW + "ruzhang", shown.get(1));
        assertEquals("notification 示例配送助手通知 | 您有一条指派开锁订单", shown.get(2));
        // The second notice stops the first sound before starting its own, which puts "sound
        // stopped" between the two sounds.
        assertEquals("sound stopped", shown.get(3));
        assertEquals(RAW + "zhuanshu", shown.get(4));
    }

    @Test
    public void aCustomSoundSavedForTheContentKeyIsPlayedInstead() throws Exception {
        File picked = File.createTempFile("picked", ".mp3");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        // The device's picker returns this file, and the path in the answer is the exact string
        // later expected in the play log.
        device.pickFile = picked;
        String path = call("pickAudioFile", "{\"contentKey\":\"ruzhang\"}").getString("path");

        startConnected(url());
        serverSockets.get(0).send("{\"type\":\"voice-notice\",\"content\":\"ruzhang\"}");
        await(() -> device.shown.contains("sound playing " + path));
        // With a saved sound for the key, the raw resource is not played as well.
        assertFalse(device.shown.contains(RAW + "ruzhang"));
    }

    @Test
    public void grabAndOtherTypesPostNothingAndAnUnknownContentPlaysNoSound() throws Exception {
        startConnected(url());
        // Four frames reach onMessage: a "grab" notice, a non-notice type, text that is not JSON,
        // and an unknown content key; only the last posts a notification, with generic text and no
        // sound.
        serverSockets.get(0).send("{\"type\":\"voice-notice\",\"content\":\"grab\"}");
        serverSockets.get(0).send("{\"type\":\"order\",\"content\":\"ruzhang\"}");
        serverSockets.get(0).send("not json");
        serverSockets.get(0).send("{\"type\":\"voice-notice\",\"content\":\"other\"}");
        await(() -> messages.all.size() == 4);
        // Gives any late notification 100 ms of device time to appear before the count is checked.
        runFor(100);
        List<String> shown = shownAfterStart();
        assertEquals(1, shown.size());
        assertEquals("notification 示例配送助手通知 | 新消息通知", shown.get(0));
    }

    @Test
    public void stopCurrentSoundStopsThePlayingSound() throws Exception {
        startConnected(url());
        serverSockets.get(0).send("{\"type\":\"voice-notice\",\"content\":\"cuidan\"}");
        await(() -> device.shown.contains(RAW + "cuidan"));
        // Device time, advanced only as the test steps the device.
        long playing = SystemClock.uptimeMillis();
        assertEquals(0, call("stopCurrentSound").getIntValue("code"));
        await(() -> device.shown.contains("sound stopped"));
        // The sound lasts 3000 ms: it was stopped, not finished.
        assertTrue(SystemClock.uptimeMillis() - playing < 500);
    }
}
