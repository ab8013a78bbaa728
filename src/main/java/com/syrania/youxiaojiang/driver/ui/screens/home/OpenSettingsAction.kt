package com.syrania.youxiaojiang.driver.ui.screens.home

import android.content.Context

class OpenSettingsAction(
    private val ctx: Context,
) : () -> Unit {
    /**
     * Delegates to openAppSettings, the same call the card action uses.
     */
    override fun invoke() { openAppSettings(ctx) }
}
