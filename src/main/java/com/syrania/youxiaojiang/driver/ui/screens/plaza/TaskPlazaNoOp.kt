/*
 * A single shared do-nothing () -> Unit, used as a default callback.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

/**
 * 无操作的默认回调（全局单例）。
 */
internal object TaskPlazaNoOp : () -> Unit {
    override fun invoke() {}
}
