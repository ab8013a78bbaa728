/*
 * Turns a per-item content-type function into a lookup by list index over the given items.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

private class ItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
