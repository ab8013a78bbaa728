/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

class ItemContentTypeAt(
    private val contentTypeFn: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeFn(items[index])
}
