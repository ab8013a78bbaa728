/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

internal class NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
