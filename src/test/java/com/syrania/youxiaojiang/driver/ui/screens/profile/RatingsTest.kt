/*
 * A Compose UI test for the driver's ratings page, reached from the me tab. It checks the summary
 * count, the distribution label and the tags section by scrolling to each one. It then replies to
 * the first rating that offers a reply and checks that the new reply shows in the list. It also
 * checks that an earlier reply is still shown.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The me tab's ratings: summary, distribution, tags, the list and a reply to a rating. */
@RunWith(AndroidJUnit4::class)
class RatingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun summaryListAndAReply() {
        DriverSteps.meRow(rule, "我的评价").use {
            // The summary shows the total: 8 ratings.
            DriverSteps.waitFor(rule, "8 条评价")
            rule.onNodeWithText("五星好评").assertExists()
            DriverSteps.scrollTo(rule, hasText("客户标签"))
            DriverSteps.scrollTo(rule, hasText("准时", substring = true))
            // 801 is the newest rating and has no reply yet; 802 already has one.
            DriverSteps.waitScrollTo(rule, hasText("送得很快，态度很好"))
            // Index 0 is the first reply link in the list; per the comment above, that belongs to
            // rating 801.
            rule.onAllNodesWithText("回复 →")[0].performClick()
            DriverSteps.waitFor(rule, "回复评价")
            rule.onNodeWithText("回复内容").performTextInput("谢谢王女士的好评")
            // Submitting posts the reply; the success toast comes before the list shows it.
            rule.onNodeWithText("提交").performClick()
            DriverSteps.waitForToast(rule, "回复成功")
            DriverSteps.waitScrollTo(rule, hasText("谢谢王女士的好评"))
            // An earlier reply, on another rating, is still shown next to the new one.
            DriverSteps.scrollTo(rule, hasText("感谢您的认可！"))
        }
    }
}
