/*
 * Walks the main frame with a stored session. Each tab is opened by its label and recognised by a
 * known task number or heading, and the scan button opens the scanner. The second test puts the
 * driver online through DriverSteps.api and supplies a location with DeviceHost.fix(), then
 * expects the app to start LocationService. It then denies fine location and relaunches, expecting
 * the server's status to turn offline.
 */
package com.syrania.youxiaojiang.driver.ui.screens.main

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DeviceHost
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.service.LocationService
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The main frame's four tabs, the scan button, and the status check on entry. */
@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun tabsSwitchAndTheFabOpensTheScanner() {
        DriverSteps.launch(rule).use {
            DriverSteps.waitFor(rule, "YXJ3001")
            rule.onNodeWithText("进行中").performClick()
            DriverSteps.waitFor(rule, "YXJ3104")
            rule.onNodeWithText("我的收入").performClick()
            DriverSteps.waitFor(rule, "今日收入")
            rule.onNodeWithText("我的").performClick()
            DriverSteps.waitFor(rule, "工号 D1001")
            rule.onNodeWithText("📷").performClick()
            DriverSteps.waitFor(rule, "扫码查询")
        }
    }

    @Test
    fun anOnlineDriverWithPreciseLocationIsTrackedAndWithoutItIsTakenOffline() {
        DriverSteps.api { goOnline(mapOf("currentLat" to 31.2304, "currentLng" to 121.4737)) }
        DeviceHost.fix()
        DriverSteps.launch(rule).use {
            rule.waitUntil(30_000) {
                // generateSequence removes started services one by one until none are left, and
                // any scans them for LocationService. Services drained in one poll are gone, so
                // the wait keeps polling for up to 30 s until one appears.
                generateSequence { shadowOf(DriverSteps.app).nextStartedService }
                    .any { it.component?.className == LocationService::class.java.name }
            }
        }

        // The second launch finds fine location denied, and the result is read from the server's
        // status rather than from the screen.
        shadowOf(DriverSteps.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        DriverSteps.launch(rule).use {
            // Compared with == false, so a missing or null isOnline also keeps the wait going.
            rule.waitUntil(30_000) { DriverSteps.api { status() }["isOnline"] == false }
        }
    }
}
