/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

private class ItemKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = key(items[i])
}
