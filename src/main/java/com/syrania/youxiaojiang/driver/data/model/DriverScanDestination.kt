/*
 * Screens a permitted scan can open: task detail, pickup evidence or delivery evidence.
 */
package com.syrania.youxiaojiang.driver.data.model

enum class DriverScanDestination { TASK_DETAIL, PICKUP_EVIDENCE, DELIVERY_EVIDENCE }
