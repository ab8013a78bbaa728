/*
 * Maps every item, null included, to null through one shared private instance.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

private object ItemsDefaultNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
