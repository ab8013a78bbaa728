package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each property re-exposes one top-level composable lambda under a shorter name; because these are
 * vals holding a reference, every read returns that same instance.
 */
internal object ComposableSingletonsOngoingTaskTabScreenKt {
    /**
     * The RowScope receiver limits these confirm and dismiss texts to row-scoped slots, while the
     * titles, releaseReasonLabel and unlockText take no receiver.
     */
    val releaseConfirmText: @Composable (RowScope.() -> Unit) = ongoingTaskTabReleaseConfirmText

    val releaseDismissText: @Composable (RowScope.() -> Unit) = ongoingTaskTabReleaseDismissText

    val releaseTitle: @Composable (() -> Unit) = ongoingTaskTabReleaseTitle

    val releaseReasonLabel: @Composable (() -> Unit) = ongoingTaskTabReleaseReasonLabel

    val discardConfirmText: @Composable (RowScope.() -> Unit) = ongoingTaskTabDiscardConfirmText

    val discardDismissText: @Composable (RowScope.() -> Unit) = ongoingTaskTabDiscardDismissText

    /**
     * The discard group, unlike the release group, has no reason label.
     */
    val discardTitle: @Composable (() -> Unit) = ongoingTaskTabDiscardTitle

    val unlockConfirmText: @Composable (RowScope.() -> Unit) = ongoingTaskTabUnlockConfirmText

    val unlockDismissText: @Composable (RowScope.() -> Unit) = ongoingTaskTabUnlockDismissText

    val unlockTitle: @Composable (() -> Unit) = ongoingTaskTabUnlockTitle

    val unlockText: @Composable (() -> Unit) = ongoingTaskTabUnlockText
}
