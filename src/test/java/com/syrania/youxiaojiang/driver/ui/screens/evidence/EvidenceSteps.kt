package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

internal object EvidenceSteps {
    /** The submit button turns on once the photo has been uploaded. */
    fun submitEnabled(rule: ComposeTestRule): Boolean =
        rule.onAllNodesWithText("确认提交").fetchSemanticsNodes()
            .any { SemanticsProperties.Disabled !in it.config }
}
