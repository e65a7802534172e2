/*
 * Picks a custom sound for one content key. Started by WebSocketModule.pickAudioFile with the extra
 * "contentKey", it shows nothing of its own and asks the system for an audio document. A picked
 * document is copied into the app's own files as that key's custom sound, replacing an earlier one,
 * and the outcome goes back as the in-app broadcast io.dcloud.ws.AUDIO_PICK_RESULT with contentKey,
 * success and path; then the activity finishes. NotificationHelper plays the saved file, and the
 * static helpers let the module find and delete it.
 */
package io.dcloud.uniplugin.websocket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 音频文件选择 Activity（透明，无界面）
 */
public class AudioPickerActivity extends Activity {

    private static final String TAG = "AudioPickerActivity";
    private static final String ACTION_PICK_RESULT = "io.dcloud.ws.AUDIO_PICK_RESULT";
    private static final int REQUEST_PICK_AUDIO = 1001;
    // 自定义语音保存目录（应用私有目录）
    private static final String SOUND_DIR = "custom_sounds";

    private String contentKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentKey = getIntent().getStringExtra("contentKey");
        // 重建时选择器已打开，不再重复打开
        if (savedInstanceState != null) return;

        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("audio/*");
        try {
            startActivityForResult(pick, REQUEST_PICK_AUDIO);
        } catch (Exception e) {
            Log.e(TAG, "打开文件选择器失败: " + e.getMessage());
            sendResult(null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_AUDIO) return;
        String path = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            path = saveCustomSound(data.getData());
        } else {
            Log.i(TAG, "用户取消选择");
        }
        sendResult(path);
        finish();
    }

    /** 将选择的音频复制到应用私有目录，成功返回保存路径 */
    private String saveCustomSound(Uri uri) {
        File file = soundFile(this, contentKey);
        file.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            Log.i(TAG, "自定义语音已保存: " + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "保存自定义语音失败: " + e.getMessage());
            file.delete();
            return null;
        }
    }

    private void sendResult(String path) {
        Intent result = new Intent(ACTION_PICK_RESULT);
        // 仅发给本应用内的接收器
        result.setPackage(getPackageName());
        result.putExtra("contentKey", contentKey);
        result.putExtra("success", path != null);
        result.putExtra("path", path);
        sendBroadcast(result);
    }

    private static File soundFile(Context context, String contentKey) {
        return new File(new File(context.getFilesDir(), SOUND_DIR), contentKey);
    }

    /**
     * 获取 contentKey 对应的自定义语音路径，没有时返回 null
     */
    public static String getCustomSoundPath(Context context, String contentKey) {
        File file = soundFile(context, contentKey);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /**
     * 删除 contentKey 对应的自定义语音，删除了文件时返回 true
     */
    public static boolean deleteCustomSound(Context context, String contentKey) {
        File file = soundFile(context, contentKey);
        return file.isFile() && file.delete();
    }
}
