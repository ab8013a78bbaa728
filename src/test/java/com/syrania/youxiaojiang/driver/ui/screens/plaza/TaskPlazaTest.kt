package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverPreferenceUpdateRequest
import com.syrania.youxiaojiang.driver.ui.screens.main.MainFrame
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 8-10: going online and offline, the nearby list with the driver's radius, grabbing a task. */
@RunWith(AndroidJUnit4::class)
class TaskPlazaTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = MainFrame.storedSession()

    @Test
    fun withoutAFixTheSwitchRefusesAndWithOneItGoesOnlineAndOffline() {
        shadowOf(MainFrame.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        MainFrame.launch(rule).use {
            MainFrame.waitFor(rule, "YXJ3001")
            rule.onNode(isToggleable()).performClick()
            MainFrame.waitForToast(rule, "未获取到精确定位")
            assertEquals(false, MainFrame.api { status() }["isOnline"])

            MainFrame.preciseFix()
            rule.onNode(isToggleable()).performClick()
            MainFrame.waitForToast(rule, "已上线，可查看附近订单")
            MainFrame.waitFor(rule, "在线")
            assertEquals(true, MainFrame.api { status() }["isOnline"])

            rule.onNode(isToggleable()).performClick()
            MainFrame.waitForToast(rule, "已下线")
            assertEquals(false, MainFrame.api { status() }["isOnline"])
        }
    }

    @Test
    fun theListUsesTheStoredRadiusAndAChipWidensIt() {
        runBlocking { NetworkModule.driverP2Api.savePreference(DriverPreferenceUpdateRequest(3, true, true)) }
        MainFrame.launch(rule).use {
            MainFrame.waitFor(rule, "附近 3 km 内 · 共 2 单")
            rule.onNodeWithText("YXJ3001").assertExists()
            rule.onNodeWithText("YXJ3003").assertDoesNotExist()
            rule.onNodeWithText("20 km").performClick()
            MainFrame.waitFor(rule, "附近 20 km 内 · 共 5 单")
        }
    }

    @Test
    fun aGrabFailsWhileOfflineAndOnceOnlineTheTaskMovesToOngoing() {
        MainFrame.preciseFix()
        MainFrame.launch(rule).use {
            MainFrame.waitFor(rule, "YXJ3001")
            MainFrame.tap(rule, "立即抢单")
            MainFrame.waitFor(rule, "订单号: YXJ3001")
            rule.onNodeWithText("确认抢单").performClick()
            MainFrame.waitForToast(rule, "抢单失败")

            rule.onNode(isToggleable()).performClick()
            MainFrame.waitForToast(rule, "已上线")
            MainFrame.tap(rule, "立即抢单")
            rule.onNodeWithText("确认抢单").performClick()
            MainFrame.waitForToast(rule, "抢单成功")
            MainFrame.waitFor(rule, "YXJ3104")
            MainFrame.scrollTo(rule, hasText("YXJ3001"))
            assertTrue(MainFrame.api { ongoing() }.any { it.id == 3001L })

            rule.onNodeWithText("任务广场").performClick()
            MainFrame.waitFor(rule, "共 3 单", substring = true)
            rule.onNodeWithText("YXJ3001").assertDoesNotExist()
        }
    }
}
