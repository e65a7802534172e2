/*
 * Posts the message notifications of WebSocketService and plays their sounds. The message channel
 * is created at high importance with the raw sound named in the settings. Each message becomes its
 * own notification, and its sound is played with a MediaPlayer: the custom sound that
 * AudioPickerActivity saved for the message's content key when there is one, else the raw sound
 * looked up by name. Only one sound plays at a time; a new one stops the one still playing.
 */
package io.dcloud.uniplugin.websocket;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 消息通知工具类：
 * - 创建带声音的消息通知渠道
 * - 展示消息通知并播放对应声音（自定义语音优先，其次 raw 资源）
 * - 停止当前正在播放的声音
 */
public class NotificationHelper {

    /**
     * The tag is the same for every log line this helper writes.
     */
    private static final String TAG = "NotificationHelper";

    private final Context context;
    /**
     * Null when the context has no notification service; every later use checks it, so a missing
     * manager only skips channels and notifications, and sounds still play.
     */
    private final NotificationManager notificationManager;
    // 每条消息一个通知 ID，避免互相覆盖
    private final AtomicInteger nextNotificationId = new AtomicInteger(20001);
    // 当前正在播放的声音
    private MediaPlayer currentPlayer;

    /**
     * The helper keeps one currentPlayer, so sounds started through one instance stop each other,
     * while sounds from another instance do not.
     */
    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 创建消息通知渠道（高重要性，声音为 soundResName 对应的 raw 资源）
     */
    public void createMessageChannel(String channelId, String channelName, String soundResName) {
        // Below Android O there are no channels, so nothing is created there and notifications
        // rely on their own priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            // When the name has no raw resource, the channel is created without setSound and keeps
            // the system's default sound.
            Uri sound = rawSoundUri(soundResName);
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            }
            notificationManager.createNotificationChannel(channel);
            Log.i(TAG, "消息通知渠道已创建: " + channelId + ", 声音: " + soundResName);
        }
    }

    /**
     * 展示消息通知并播放声音：contentKey 有自定义语音时播放自定义语音，否则播放 raw 资源
     */
    public void showMessageNotification(String channelId, String soundResName, String contentKey,
            String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        if (notificationManager != null) {
            // getAndIncrement gives 20001 to the first message, 20002 to the next, and so on, so a
            // new message never replaces an earlier one that is still shown.
            notificationManager.notify(nextNotificationId.getAndIncrement(), builder.build());
        }
        // The sound is played even when no notification could be posted.
        playSound(contentKey, soundResName);
    }

    /**
     * 展示消息通知（二进制消息，无内容 key）
     */
    public void showMessageNotification(String channelId, String soundResName, String title, String text) {
        // A null contentKey skips the custom sound lookup, so only the raw sound can play.
        showMessageNotification(channelId, soundResName, null, title, text);
    }

    /**
     * 停止当前正在播放的声音
     */
    public synchronized void stopCurrentSound() {
        if (currentPlayer == null) return;
        // isPlaying throws IllegalStateException on a player in an error state; it is caught so
        // that release below still runs.
        try {
            if (currentPlayer.isPlaying()) {
                currentPlayer.stop();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop sound error: " + e.getMessage());
        }
        currentPlayer.release();
        // Clearing the field makes a second stop do nothing, and lets the completion listener see
        // that this player is no longer current.
        currentPlayer = null;
        Log.i(TAG, "当前声音已停止");
    }

    /**
     * This shares the instance monitor with stopCurrentSound and the completion listener; the
     * nested stop call re-enters the same lock.
     */
    private synchronized void playSound(String contentKey, String soundResName) {
        // 新声音开始前，先停止上一条
        stopCurrentSound();
        String customPath = contentKey != null ? AudioPickerActivity.getCustomSoundPath(context, contentKey) : null;
        Uri rawUri = rawSoundUri(soundResName);
        // For example, contentKey "ruzhang" with no saved file and the name tips1, which has no
        // raw resource, returns here; the previous sound has already stopped, so nothing plays.
        if (customPath == null && rawUri == null) {
            Log.w(TAG, "未找到声音资源: " + soundResName);
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            // A custom sound wins over the raw sound whenever both exist.
            if (customPath != null) {
                player.setDataSource(customPath);
            } else {
                player.setDataSource(context, rawUri);
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (NotificationHelper.this) {
                        // A newer sound may already be current, so the field is cleared only if it
                        // still holds this player.
                        if (currentPlayer == mp) {
                            currentPlayer = null;
                        }
                    }
                    mp.release();
                }
            });
            // prepare is synchronous and blocks the calling thread until the source is ready, or
            // throws into the catch below.
            player.prepare();
            player.start();
            // The field is set only after start succeeds, so a player that failed never becomes
            // current.
            currentPlayer = player;
            Log.i(TAG, "播放声音: " + (customPath != null ? customPath : soundResName));
        } catch (Exception e) {
            Log.e(TAG, "播放声音失败: " + e.getMessage());
            // A player that failed is released here, as nothing else holds it.
            player.release();
        }
    }

    /** raw 资源按名称查找（不在应用资源中的名称如 tips1 返回 null） */
    private Uri rawSoundUri(String name) {
        if (name == null || name.isEmpty()) return null;
        // getIdentifier returns 0 for a name with no raw resource in this package.
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0) return null;
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name);
    }
}
