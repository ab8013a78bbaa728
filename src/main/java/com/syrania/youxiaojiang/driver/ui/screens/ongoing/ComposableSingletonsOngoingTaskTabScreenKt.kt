package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each field holds one lambda for the object's lifetime, so every caller gets the same reference
 * across recompositions.
 */
internal object ComposableSingletonsOngoingTaskTabScreenKt {
    val lambda_1: @Composable (RowScope.() -> Unit) = ongoingTaskTabLambda1

    /**
     * Suffixes do not line up: lambda_2 holds ongoingTaskTabLambda4, lambda_10 holds
     * ongoingTaskTabLambda2.
     */
    val lambda_2: @Composable (RowScope.() -> Unit) = ongoingTaskTabLambda4

    val lambda_3: @Composable (() -> Unit) = ongoingTaskTabLambda5

    val lambda_4: @Composable (() -> Unit) = ongoingTaskTabLambda6

    val lambda_5: @Composable (RowScope.() -> Unit) = ongoingTaskTabLambda7

    val lambda_6: @Composable (RowScope.() -> Unit) = ongoingTaskTabLambda8

    val lambda_7: @Composable (() -> Unit) = ongoingTaskTabLambda9

    val lambda_8: @Composable (RowScope.() -> Unit) = ongoingTaskTabLambda10

    val lambda_9: @Composable (RowScope.() -> Unit) = ongoingTaskTabLambda11

    val lambda_10: @Composable (() -> Unit) = ongoingTaskTabLambda2

    val lambda_11: @Composable (() -> Unit) = ongoingTaskTabLambda3
}
