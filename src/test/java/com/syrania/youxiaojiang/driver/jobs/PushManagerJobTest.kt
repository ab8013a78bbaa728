/*
 * Calls PushManager.notify with different sound, vibrate and permission settings. It checks which
 * notification channel is used and what the speech engine says, through Robolectric shadows. The
 * TextToSpeech instance is read from a private field, is kept for the whole process, and has its
 * last spoken text cleared before each notify.
 */
package com.syrania.youxiaojiang.driver.jobs

import android.Manifest
import android.app.NotificationManager
import android.speech.tts.TextToSpeech
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.store.DriverNotificationPreferenceStore
import com.syrania.youxiaojiang.driver.util.PushManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Local notifications follow the sound/vibrate preferences; speech only with sound on. */
@RunWith(AndroidJUnit4::class)
class PushManagerJobTest {
    private val manager get() = DriverSteps.app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)

    /** PushManager's speech engine, created on first use and kept for the process. */
    private fun tts() = PushManager::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(PushManager) as TextToSpeech?

    private fun spoken(): String? = tts()?.let { shadowOf(it).lastSpokenText }

    private fun notifyNewOrder() {
        // The engine outlives each test, so earlier speech is cleared before this check.
        tts()?.let { shadowOf(it).clearLastSpokenText() }
        PushManager.notify(DriverSteps.app, 7, "新订单待取件", "新订单分配: T1")
        tts()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) } // the engine reports ready
    }

    @Test fun withSoundOffTheVibrateChannelIsUsedAndNothingIsSpoken() {
        DriverSteps.grant(Manifest.permission.POST_NOTIFICATIONS)
        DriverNotificationPreferenceStore.save(soundEnabled = false, vibrateEnabled = true)
        notifyNewOrder()
        // Notification id 7 is posted on the vibrate channel because sound is off.
        assertEquals("yxj_driver_vibrate_v2", notifications.getNotification(7).channelId)
        val channel = manager.getNotificationChannel("yxj_driver_vibrate_v2")
        assertTrue(channel.shouldVibrate())
        // The vibrate channel has no sound, so only vibration comes from it.
        assertNull(channel.sound)
        assertNull(spoken())
    }

    /**
     * Notification permission is not granted here, so nothing is posted. The sound channel is
     * still created, and the title and text are spoken as "title. text".
     */
    @Test fun withSoundOnButNoNotificationPermissionTheMessageIsOnlySpoken() {
        DriverNotificationPreferenceStore.save(soundEnabled = true, vibrateEnabled = false)
        notifyNewOrder()
        assertTrue(notifications.allNotifications.isEmpty())
        assertFalse(manager.getNotificationChannel("yxj_driver_sound_v2") == null)
        assertEquals("新订单待取件. 新订单分配: T1", spoken())
    }
}
