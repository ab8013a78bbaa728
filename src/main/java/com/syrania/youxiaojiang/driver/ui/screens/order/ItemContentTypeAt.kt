/*
 * Adapts a per-task content-type function to an index-based one by applying it to items[i]. An
 * index outside items throws.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

class ItemContentTypeAt(
    private val contentType: (DeliveryTask) -> Any,
    private val items: List<DeliveryTask>,
) : (Int) -> Any { override fun invoke(i: Int): Any = contentType(items[i]) }
