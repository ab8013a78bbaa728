package com.syrania.youxiaojiang.driver.ui.screens.sync

// Default content type (none) for evidence list items.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
