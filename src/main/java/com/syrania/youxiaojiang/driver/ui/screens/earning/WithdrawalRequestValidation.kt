/*
 * Carries a withdrawal check's result: optional validated input and optional error text, both null
 * by default.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

internal data class WithdrawalRequestValidation(
    val input: ValidatedWithdrawalInput? = null,
    val error: String? = null,
)
