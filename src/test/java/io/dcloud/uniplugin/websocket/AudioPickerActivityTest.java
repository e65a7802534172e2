/*
 * Tests the custom sound path end to end through the module's calls: a file answered by the picker
 * is copied, found, and deleted, and a cancelled pick or an empty content key answers code -1. The
 * device's pickFile decides what the picker answers, and the saved path from one call is checked
 * against what the later calls return.
 */
package io.dcloud.uniplugin.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class AudioPickerActivityTest extends PluginTestBase {

    /**
     * Each call here uses the same content key, so every call reaches the same saved file.
     */
    private static final String KEY = "{\"contentKey\":\"ruzhang\"}";

    @Test
    public void aPickedFileIsSavedFoundAndDeleted() throws Exception {
        // The bytes are arbitrary; comparing the saved file with them byte for byte shows that the
        // whole document was copied.
        byte[] bytes = {7, 1, 2, 3, 4, 5};
        File picked = File.createTempFile("picked", ".mp3");
        Files.write(picked.toPath(), bytes);
        device.pickFile = picked;

        JSONObject saved = call("pickAudioFile", KEY);
        assertEquals(0, saved.getIntValue("code"));
        assertEquals("File saved", saved.getString("message"));
        assertEquals("ruzhang", saved.getString("contentKey"));
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(saved.getString("path"))));

        JSONObject found = call("getCustomSoundPath", KEY);
        assertTrue(found.getBooleanValue("hasCustom"));
        assertEquals(saved.getString("path"), found.getString("path"));

        // The first delete removes the file; the second finds none and answers -1, which shows
        // that the delete really happened.
        assertEquals("Deleted", call("deleteCustomSound", KEY).getString("message"));
        JSONObject none = call("deleteCustomSound", KEY);
        assertEquals(-1, none.getIntValue("code"));
        assertEquals("No custom sound found", none.getString("message"));
        assertFalse(call("getCustomSoundPath", KEY).getBooleanValue("hasCustom"));
    }

    @Test
    public void aCancelledPickAndAMissingKeyAnswerMinusOne() throws Exception {
        // No pickFile is set in this test, so the picker answers as cancelled and nothing is
        // saved.
        JSONObject cancelled = call("pickAudioFile", KEY);
        assertEquals(-1, cancelled.getIntValue("code"));
        assertEquals("Failed or cancelled", cancelled.getString("message"));
        assertFalse(call("getCustomSoundPath", KEY).getBooleanValue("hasCustom"));

        // An empty content key is refused by the module before any picker is started.
        assertEquals("contentKey is required", call("pickAudioFile", "{\"contentKey\":\"\"}").getString("message"));
    }
}
