package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

/** 列表项 key：任务 id */
private val TaskIdSelector: (DeliveryTask) -> Long = { it.id }
