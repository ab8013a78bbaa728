package com.syrania.youxiaojiang.driver.ui.screens.profile

/**
 * A null key is allowed alongside the label.
 */
internal data class TypeOpt(
    val key: String?,
    val label: String,
)

/** Message type tabs; a null key loads every type. The keys are DriverMessage.type values. */
internal val TAB_TYPES: List<TypeOpt> = listOf(
    TypeOpt(null, "全部"),
    TypeOpt("order", "订单"),
    TypeOpt("earning", "收入"),
    TypeOpt("rating", "评价"),
    TypeOpt("system", "系统"),
)
