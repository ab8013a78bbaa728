/*
 * A key function that returns null for every item it receives.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

private object NullItemKey : Function1<Any?, Any?> {
    override operator fun invoke(it: Any?) = null
}
