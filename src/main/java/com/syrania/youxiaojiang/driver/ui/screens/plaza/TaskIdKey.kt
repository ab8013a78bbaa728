/*
 * Uses a delivery task's id as its key, so tasks with equal ids get equal keys.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

private object TaskIdKey : Function1<DeliveryTask, Any?> {
    override operator fun invoke(it: DeliveryTask): Any {
        return it.id
    }
}
