/*
 * Sets the shared flag to true, opening the logout dialog that ConfirmLogout and
 * DismissLogoutDialog close.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import androidx.compose.runtime.MutableState

internal class ShowLogoutDialog(private val showLogoutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = true
    }
}
