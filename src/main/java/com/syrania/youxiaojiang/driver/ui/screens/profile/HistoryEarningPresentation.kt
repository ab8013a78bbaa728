/*
 * Display label plus optional formatted amount for one history earning entry.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

data class HistoryEarningPresentation(
    val label: String,
    val amountText: String?,
)
