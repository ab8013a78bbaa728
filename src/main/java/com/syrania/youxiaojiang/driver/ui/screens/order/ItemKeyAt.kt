/*
 * Turns a per-task key function into an index-based one by applying it to items[i].
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

class ItemKeyAt(
    private val key: (DeliveryTask) -> Any,
    private val items: List<DeliveryTask>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
