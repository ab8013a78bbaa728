/*
 * Content-type function that returns null for every item, ignoring it.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
