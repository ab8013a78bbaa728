package com.syrania.youxiaojiang.driver.ui.screens.ongoing

/**
 * Returns null for every item, so all items get the same content type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
