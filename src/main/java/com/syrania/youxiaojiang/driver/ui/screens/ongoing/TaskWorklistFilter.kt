/*
 * Worklist filters; each label is shown on a chip beside its count.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

enum class TaskWorklistFilter(val label: String) {
    ALL("全部"),
    PICKUP("待取货"),
    DELIVERY("配送中"),
    ATTENTION("需处理"),
}
