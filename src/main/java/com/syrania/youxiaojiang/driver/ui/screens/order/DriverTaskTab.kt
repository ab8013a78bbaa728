/*
 * Tabs of the driver task list, each pairing a route key with a display label and a query value.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

enum class DriverTaskTab(private val key: String, private val label: String, private val queryValue: String) {
    PENDING("pending", "待取件", "pending"),
    ONGOING("ongoing", "配送中", "ongoing"),
    DELIVERED("delivered", "已完成", "delivered"),
    ALL("all", "全部", "all");

    fun getKey(): String = key
    fun getLabel(): String = label
    fun getQueryValue(): String = queryValue

    companion object {
        fun fromRouteStatus(value: String?): DriverTaskTab {
            // Matches only on key; null or unknown values such as "done" fall back to PENDING.
            return values().firstOrNull { it.key == value } ?: PENDING
        }
    }
}
