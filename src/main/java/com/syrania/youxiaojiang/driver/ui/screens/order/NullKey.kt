/*
 * Function that ignores its argument and returns null for every input.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

class NullKey : (Any) -> Void? { override fun invoke(it: Any): Void? = null }
