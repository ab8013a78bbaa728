/*
 * Holds reusable composable lambdas for the level screen: a bold 17sp title, a back-arrow icon and
 * a primary-coloured button label, each created once as a top-level value.
 */
package com.syrania.youxiaojiang.driver.ui.screens.level

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

internal val levelTitleText: @Composable () -> Unit = @Composable {
    Text(
        text = "我的等级",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The null content description makes accessibility services treat the icon as decorative.
 */
internal val levelBackIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}

/**
 * The RowScope receiver lets this lambda fill a Material button's content slot.
 */
internal val upgradeOkButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("好的", color = YxjColor.primary)
}
