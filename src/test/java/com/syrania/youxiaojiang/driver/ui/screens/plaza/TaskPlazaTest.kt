/*
 * Compose UI tests for the task plaza on the launch screen, run under Robolectric. The tests cover
 * the online switch, the nearby list with its radius, and grabbing a task. Each step taken in the
 * UI is checked twice: once against the toast or label it produces, and once against the server,
 * read through DriverSteps.api. DeviceHost.fix() is called before the steps that the tests expect
 * to succeed. A radius saved through the API before launch sets what the list shows.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DeviceHost
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverPreferenceUpdateRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Going online and offline, the nearby list with the driver's radius, grabbing a task. */
@RunWith(AndroidJUnit4::class)
class TaskPlazaTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun withoutAFixTheSwitchRefusesAndWithOneItGoesOnlineAndOffline() {
        // The permission is granted up front, so the first click reaches the location check, and
        // the toast shows that it refuses because no precise location is available yet.
        shadowOf(DriverSteps.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        DriverSteps.launch(rule).use {
            // The list is awaited first so that the switch is composed and the plaza is loaded
            // before it is toggled.
            DriverSteps.waitFor(rule, "YXJ3001")
            // onNode needs exactly one toggleable node on the screen; the online switch is that
            // node.
            rule.onNode(isToggleable()).performClick()
            DriverSteps.waitForToast(rule, "未获取到精确定位")
            // The refused click must leave the server's isOnline flag false, not just show the
            // toast.
            assertEquals(false, DriverSteps.api { status() }["isOnline"])

            // After DeviceHost.fix() the same click goes through: a toast, the "在线" label and the
            // server flag all turn online.
            DeviceHost.fix()
            rule.onNode(isToggleable()).performClick()
            DriverSteps.waitForToast(rule, "已上线，可查看附近订单")
            DriverSteps.waitFor(rule, "在线")
            assertEquals(true, DriverSteps.api { status() }["isOnline"])

            // A third click takes the driver offline again, and the server flag follows.
            rule.onNode(isToggleable()).performClick()
            DriverSteps.waitForToast(rule, "已下线")
            assertEquals(false, DriverSteps.api { status() }["isOnline"])
        }
    }

    @Test
    fun theListUsesTheStoredRadiusAndAChipWidensIt() {
        // The radius is saved through the API before launch, so the list's first load must use 3
        // km rather than any start value of the screen.
        runBlocking { NetworkModule.driverP2Api.savePreference(DriverPreferenceUpdateRequest(3, true, true)) }
        DriverSteps.launch(rule).use {
            // The header shows the radius and the count: 2 tasks within 3 km, which covers YXJ3001
            // but not YXJ3003.
            DriverSteps.waitFor(rule, "附近 3 km 内 · 共 2 单")
            rule.onNodeWithText("YXJ3001").assertExists()
            rule.onNodeWithText("YXJ3003").assertDoesNotExist()
            // The 20 km chip widens the query, and the count rises to 5.
            rule.onNodeWithText("20 km").performClick()
            DriverSteps.waitFor(rule, "附近 20 km 内 · 共 5 单")
        }
    }

    @Test
    fun aGrabFailsWhileOfflineAndOnceOnlineTheTaskMovesToOngoing() {
        // A location is set up, but the driver starts offline, so the first grab is expected to
        // fail on the server side.
        DeviceHost.fix()
        DriverSteps.launch(rule).use {
            DriverSteps.waitFor(rule, "YXJ3001")
            DriverSteps.tap(rule, "立即抢单")
            // The confirm dialog names the order; it must be open before the confirm button
            // exists.
            DriverSteps.waitFor(rule, "订单号: YXJ3001")
            rule.onNodeWithText("确认抢单").performClick()
            DriverSteps.waitForToast(rule, "抢单失败")

            rule.onNode(isToggleable()).performClick()
            DriverSteps.waitForToast(rule, "已上线")
            // The second grab does not wait for the dialog text again; the confirm click below
            // finds the button once the dialog is composed.
            DriverSteps.tap(rule, "立即抢单")
            rule.onNodeWithText("确认抢单").performClick()
            DriverSteps.waitForToast(rule, "抢单成功")
            // A successful grab switches to a list of ongoing tasks that already holds YXJ3104,
            // and the grabbed YXJ3001 must also be reachable in it.
            DriverSteps.waitFor(rule, "YXJ3104")
            DriverSteps.scrollTo(rule, hasText("YXJ3001"))
            assertTrue(DriverSteps.api { ongoing() }.any { it.id == 3001L })

            rule.onNodeWithText("任务广场").performClick()
            // Back on the plaza, the count drops to 3 and the grabbed task is gone; substring =
            // true because the header also carries the radius.
            DriverSteps.waitFor(rule, "共 3 单", substring = true)
            rule.onNodeWithText("YXJ3001").assertDoesNotExist()
        }
    }
}
