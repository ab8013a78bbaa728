/*
 * A Compose UI test for the support chat, reached from the me tab. It waits for the chat header
 * and its hint, types a message into the input field, sends it and waits for the desk's reply. The
 * reply echoes the sent text after "已收到：".
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Support chat from the me tab: a sent message and the desk's reply arriving. */
@RunWith(AndroidJUnit4::class)
class DriverSupportChatTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun sendAndReceiveTheReply() {
        DriverSteps.meRow(rule, "在线客服").use {
            DriverSteps.waitFor(rule, "联系在线客服")
            DriverSteps.waitFor(rule, "可咨询配送任务、异常上报和结算问题")
            // The input is found by its placeholder text.
            rule.onNodeWithText("请输入消息").performTextInput("3103 的收件人电话打不通")
            rule.onNodeWithContentDescription("发送").performClick()
            DriverSteps.waitFor(rule, "已收到：3103 的收件人电话打不通")
            // An exact match finds the driver's own bubble; the reply contains the same words only
            // as part of a longer string.
            rule.onNodeWithText("3103 的收件人电话打不通").assertExists()
        }
    }
}
