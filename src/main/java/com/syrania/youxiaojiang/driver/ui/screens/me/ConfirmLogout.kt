/*
 * Click handler that first clears the logout dialog's visibility flag, then runs the supplied
 * logout action.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import androidx.compose.runtime.MutableState

internal class ConfirmLogout(
    private val onLogout: () -> Unit,
    private val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
        onLogout()
    }
}
