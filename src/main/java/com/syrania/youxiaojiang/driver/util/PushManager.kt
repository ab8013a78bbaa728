/*
 * Posts local notifications and reads them aloud through TextToSpeech, both governed by the sound
 * and vibrate switches read from DriverNotificationPreferenceStore. The two switches map to four
 * fixed channel ids, one per combination, because on Android 8.0 and later a channel's sound and
 * vibration are fixed once it exists. ensureChannel creates the matching channel lazily, and
 * notify calls it before every post. Speech uses one shared engine created on first use; text that
 * arrives before its asynchronous init finishes waits in pendingSpeech and is spoken from the init
 * callback.
 */
package com.syrania.youxiaojiang.driver.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.syrania.youxiaojiang.driver.MainActivity
import com.syrania.youxiaojiang.driver.R
import com.syrania.youxiaojiang.driver.data.store.DriverNotificationPreferenceStore
import java.util.Locale

/**
 * 本地推送 / 声音 / 震动管理（轻量）。
 *
 * - register(ctx)：建立 NotificationChannel
 * - notify(ctx, id, title, body)：本地推送一条，并按开关 TTS 朗读
 * - speak(ctx, text)：TTS 朗读一句
 */
object PushManager {

    private const val CHANNEL_ALERTS = "yxj_driver_alerts_v2"
    private const val CHANNEL_SOUND = "yxj_driver_sound_v2"
    private const val CHANNEL_VIBRATE = "yxj_driver_vibrate_v2"
    private const val CHANNEL_SILENT = "yxj_driver_silent_v2"

    /**
     * Volatile because the init callback writes ttsReady and reads pendingSpeech on its own
     * thread.
     */
    @Volatile private var tts: TextToSpeech? = null
    @Volatile private var ttsReady = false
    /**
     * Holds only the latest text: a second speak before init replaces the first, which is then
     * never spoken.
     */
    @Volatile private var pendingSpeech: String? = null

    private fun ensureTts(ctx: Context) {
        // An existing engine is reused even if its init failed, so ttsReady can stay false and
        // later text only sits in pendingSpeech.
        if (tts != null) return
        try {
            // The application context keeps the long-lived engine from holding on to an Activity.
            val app = ctx.applicationContext
            tts = TextToSpeech(app) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // If setting the language fails, the engine is still marked ready and speaks
                    // in its default language.
                    try { tts?.language = Locale.CHINESE } catch (_: Throwable) {}
                    ttsReady = true
                    pendingSpeech?.let { text ->
                        pendingSpeech = null
                        speakNow(text)
                    }
                } else { ttsReady = false }
            }
        } catch (_: Throwable) {}
    }

    private fun speakNow(text: String) {
        // QUEUE_FLUSH drops whatever is still being spoken, so the newest text interrupts the
        // previous one.
        try { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "yxj_driver_tts") } catch (_: Throwable) {}
    }

    fun speak(ctx: Context, text: String) {
        if (text.isBlank()) return
        // Speech follows only the sound switch; the vibrate switch has no effect on it.
        if (!DriverNotificationPreferenceStore.soundEnabled()) return
        try {
            ensureTts(ctx)
            if (ttsReady) speakNow(text) else pendingSpeech = text
        } catch (_: Throwable) {}
    }

    fun register(ctx: Context) {
        ensureChannel(ctx)
    }

    /**
     * Example: sound on and vibrate off gives CHANNEL_SOUND; both off gives CHANNEL_SILENT.
     */
    internal fun channelIdFor(soundEnabled: Boolean, vibrateEnabled: Boolean): String {
        return when {
            soundEnabled && vibrateEnabled -> CHANNEL_ALERTS
            soundEnabled -> CHANNEL_SOUND
            vibrateEnabled -> CHANNEL_VIBRATE
            else -> CHANNEL_SILENT
        }
    }

    internal fun channelModeLabel(soundEnabled: Boolean, vibrateEnabled: Boolean): String =
        when {
            soundEnabled && vibrateEnabled -> "提示音与振动"
            soundEnabled -> "仅提示音"
            vibrateEnabled -> "仅振动"
            else -> "静默"
        }

    fun ensureChannel(ctx: Context): String {
        val soundEnabled = DriverNotificationPreferenceStore.soundEnabled()
        val vibrateEnabled = DriverNotificationPreferenceStore.vibrateEnabled()
        val channelId = channelIdFor(soundEnabled, vibrateEnabled)
        // Below Android 8.0 there are no channels, so the id is returned without creating
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is returned untouched, since its sound and vibration cannot be
        // changed after creation; that is why each switch combination has its own id.
        if (nm.getNotificationChannel(channelId) != null) return channelId

        val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        val modeLabel = channelModeLabel(soundEnabled, vibrateEnabled)
        val channel = NotificationChannel(
            channelId,
            "油小将配送提醒（$modeLabel）",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "新任务、调度回复和系统通知；当前模式：$modeLabel"
            enableVibration(vibrateEnabled)
            if (vibrateEnabled) {
                // Timings in milliseconds: no delay, 300 on, 100 off, 300 on.
                vibrationPattern = longArrayOf(0, 300, 100, 300)
            }
            enableLights(true)
            lightColor = Color.parseColor("#00B894")
            if (soundEnabled) {
                setSound(defaultUri, audioAttrs)
            } else {
                // Nulls are passed explicitly to mute the channel; leaving the sound unset would
                // keep the default notification sound.
                setSound(null, null)
            }
            setShowBadge(true)
        }
        nm.createNotificationChannel(channel)
        return channelId
    }

    fun notify(ctx: Context, id: Int, title: String, body: String) {
        val soundEnabled = DriverNotificationPreferenceStore.soundEnabled()
        val vibrateEnabled = DriverNotificationPreferenceStore.vibrateEnabled()
        val channelId = ensureChannel(ctx)
        Log.i("YxjDriverPush", "notify: $title - ${body.take(40)}")
        if (Build.VERSION.SDK_INT >= 33) {
            // From Android 13, posting needs POST_NOTIFICATIONS; without it the message is only
            // spoken, and only if sound is on.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                speak(ctx, if (body.isNotBlank()) "$title. $body" else title)
                return
            }
        }

        val launchIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; a tap brings MainActivity forward through SINGLE_TOP and CLEAR_TOP
        // instead of stacking a new copy.
        val pi = PendingIntent.getActivity(
            ctx, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setDefaults, setSilent and setVibrate repeat the channel's choices so the same switches
        // also apply before Android 8.0, where channel settings do not exist; silent is set only
        // when both switches are off.
        val builder = NotificationCompat.Builder(ctx, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setDefaults(
                (if (soundEnabled) NotificationCompat.DEFAULT_SOUND else 0) or
                    NotificationCompat.DEFAULT_LIGHTS
            )
            .setSilent(!soundEnabled && !vibrateEnabled)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setTicker(title)

        if (vibrateEnabled) {
            builder.setVibrate(longArrayOf(0, 300, 100, 300))
        }

        val n = builder.build()

        val mgr = NotificationManagerCompat.from(ctx)
        try {
            // Posting with an id that is already shown replaces that notification; a failure is
            // only logged, and speech still follows.
            mgr.notify(id, n)
        } catch (e: Throwable) {
            Log.e("YxjDriverPush", "notify err", e)
        }
        // 若开关打开，TTS 朗读
        speak(ctx, if (body.isNotBlank()) "$title. $body" else title)
    }
}
