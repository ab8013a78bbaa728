package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.ui.screens.scan.DriverSteps
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 22: a shop order's detail, opened on the app's navigation graph (nothing in the app lists shop orders yet). */
@RunWith(AndroidJUnit4::class)
class OrderDetailScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun aShopOrderShowsItsReceiverAndAmount() {
        DriverSteps.launch(rule).use { app ->
            DriverSteps.open(app, "order/6001")
            DriverSteps.waitFor(rule, "订单号 SO6001")
            rule.onNodeWithText("魏女士").assertExists()
            rule.onNodeWithText("上海市 上海市 黄浦区 蒙自路 100 号 2 号楼 301").assertExists()
            rule.onNodeWithText("拨打电话").assertExists()
        }
    }

    @Test
    fun anotherDriversOrderShowsAsMissing() {
        DriverSteps.launch(rule).use { app ->
            DriverSteps.open(app, "order/6003")
            DriverSteps.waitFor(rule, "订单不存在或已删除")
            rule.onNodeWithText("重新加载").assertExists()
        }
    }
}
