/*
 * Turns a per-item key function into an index lookup; an index outside items throws.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

internal class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) :Function1<Int, Any?>{
    override fun invoke(index: Int): Any? = key(items[index])
}
