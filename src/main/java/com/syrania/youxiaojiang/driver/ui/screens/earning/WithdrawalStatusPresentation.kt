/*
 * Pairs a withdrawal status's display label with whether it counts as paid.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

data class WithdrawalStatusPresentation(
    val label: String,
    val isPaid: Boolean,
)
