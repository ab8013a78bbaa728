/*
 * Clears the selected rating to reply to by writing null through the MutableState setter returned
 * by component2.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DriverRating

class RatingsClearReplyTargetAction(
    private val replyTargetDelegate: MutableState<DriverRating?>
) : ()->Unit {
    override fun invoke() {
        replyTargetDelegate.component2()(null)
    }
}
