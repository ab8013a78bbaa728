/*
 * A function that ignores its argument and always returns null.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
