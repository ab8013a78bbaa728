/*
 * Key function that maps each DeliveryTask to its id, boxed as Any.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

internal class TaskIdOf : (DeliveryTask) -> Any { override fun invoke(it: DeliveryTask): Any = it.id }
