/*
 * Shared no-op callback; invoking it does nothing and returns Unit.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

// onDismissRequest = {}
internal object EmptyAction : () -> Unit {
    override operator fun invoke() = Unit
}
