/*
 * Handles the save action for driver preferences: it marks saving, sends the current distance and
 * notification flags to the server, and on success copies the returned flags into the UI state and
 * the local store before refreshing the push channel. Failures only show a toast, and saving is
 * cleared on both paths.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverPreferenceUpdateRequest
import com.syrania.youxiaojiang.driver.data.store.DriverNotificationPreferenceStore
import com.syrania.youxiaojiang.driver.util.PushManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SavePreferenceClick(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val maxDistance: MutableState<Float>,
    private val notifySound: MutableState<Boolean>,
    private val notifyVibrate: MutableState<Boolean>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        saving.value = true
        // Toasts and the channel update after the save run on the main thread.
        scope.launch(Dispatchers.Main.immediate) {
            // The distance is truncated, not rounded: 12.7 km is sent as 12.
            val request = DriverPreferenceUpdateRequest(
                maxDistanceKm = maxDistance.value.toInt(),
                notifySoundEnabled = notifySound.value,
                notifyVibrateEnabled = notifyVibrate.value
            )
            runCatching {
                NetworkModule.driverP2Api.savePreference(request)
            }.onSuccess { preference ->
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
                // The server's answer, not the user's choice, becomes the shown state.
                notifySound.value = preference.notifySoundEnabled
                notifyVibrate.value = preference.notifyVibrateEnabled
                DriverNotificationPreferenceStore.save(notifySound.value, notifyVibrate.value)
                // Runs only after the store holds the confirmed flags.
                PushManager.ensureChannel(context)
            }.onFailure { error ->
                Toast.makeText(context, "保存失败: ${error.message}", Toast.LENGTH_LONG).show()
            }
            // Reached after either outcome because runCatching keeps the exception from escaping.
            saving.value = false
        }
    }
}
