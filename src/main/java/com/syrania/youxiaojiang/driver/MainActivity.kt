/*
 * Hosts the whole Compose UI through the themed content chain. Each time the activity is created,
 * it asks for notification and location permissions that are still missing, at most one request of
 * each kind. The result callbacks are empty, so nothing here depends on the user's answer. Each
 * onStart tells ChatWs the app is in the foreground.
 */
package com.syrania.youxiaojiang.driver

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import com.syrania.youxiaojiang.driver.data.ws.ChatWs

/** Host activity for the driver app. */
class MainActivity : FragmentActivity() {
    /**
     * The launchers are registered as property initializers, so registration happens during
     * construction, before the activity is started, as the activity result API requires.
     */
    private val notificationPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    private val locationPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    // 通知 ChatWs 应用回到前台
    override fun onStart() {
        super.onStart()
        ChatWs.onAppForeground()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        maybeRequestNotificationPermission()
        maybeRequestLocationPermission()
        setContent(content = ComposableSingletons.themedContent)
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return
        // early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // 启动时一次性把精细 + 粗略位置授权一起申请，已授权的跳过。
    private fun maybeRequestLocationPermission() {
        val needed = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // If only coarse location was granted, needed holds just the fine permission; if both were
        // granted, no dialog is shown.
        if (needed.isNotEmpty()) locationPermLauncher.launch(needed.toTypedArray())
    }
}
