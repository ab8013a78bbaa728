/*
 * Turns a per-item key function into one that looks items up by list index.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

class ItemKeyAt(
    private val keyFn: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFn(items[index])
}
