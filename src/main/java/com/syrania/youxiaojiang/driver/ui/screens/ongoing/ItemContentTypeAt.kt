/*
 * Adapts an item-level content-type function to an index lookup over a fixed list.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
