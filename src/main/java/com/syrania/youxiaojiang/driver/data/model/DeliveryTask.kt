/*
 * Holds one delivery task as an immutable value. It carries the task's identifiers and status,
 * pickup and delivery addresses with coordinates, customer and goods details, and estimated and
 * final rewards. It also has a timestamp string for each stage and cash-on-delivery fields for
 * amount, collection, reporting, verification and rejection.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

/**
 * Only id and status must be given; every other property defaults to null, so code reading a task
 * must null-check them. Money is kept in BigDecimal so decimal amounts stay exact. Times stay
 * unparsed strings.
 */
data class DeliveryTask(
    val id: Long,
    val orderId: Long? = null,
    val orderNo: String? = null,
    val status: String,
    val driverId: Long? = null,

    // 取货位置
    val pickupAddress: String? = null,
    val pickupLat: Double? = null,
    val pickupLng: Double? = null,

    // 配送位置
    val deliveryAddress: String? = null,
    val deliveryLat: Double? = null,
    val deliveryLng: Double? = null,

    // 距离
    val distanceKm: Double? = null,

    // 客户信息
    val customerName: String? = null,
    val customerPhone: String? = null,

    // 货品信息
    val goodsDesc: String? = null,
    val goodsWeight: Double? = null,
    val goodsValue: BigDecimal? = null,

    // 预估奖励
    val estimatedReward: BigDecimal? = null,

    // 最终奖励
    val finalReward: BigDecimal? = null,

    // 时间
    val acceptedAt: String? = null,
    val startedAt: String? = null,
    val pickedAt: String? = null,
    val arrivedAt: String? = null,
    val deliveredAt: String? = null,
    val canceledAt: String? = null,

    // 其他
    val customerSignature: String? = null,
    val remark: String? = null,
    val createTime: String? = null,
    val codFlag: Boolean? = null,
    val codAmount: BigDecimal? = null,
    val codCollectionStatus: String? = null,
    val codReportId: Long? = null,
    val codReportRevision: Int? = null,
    val codReportedAmount: BigDecimal? = null,
    val codReportedAt: String? = null,
    val codVerifiedAmount: BigDecimal? = null,
    val codVerifiedAt: String? = null,
    val codRejectedAt: String? = null,
    val codRejectionReason: String? = null
)
