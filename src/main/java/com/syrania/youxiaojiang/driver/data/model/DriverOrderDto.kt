package com.syrania.youxiaojiang.driver.data.model

import com.google.gson.annotations.SerializedName

/** 司机端订单 DTO */
data class DriverOrderDto(
    val id: Long? = null,
    val orderNo: String? = null,
    val status: String? = null,
    val statusText: String? = null,
    val totalAmount: Double? = 0.0,
    val payAmount: Double? = 0.0,
    val itemsCount: Int? = 0,
    val itemsTitle: String? = null,
    // 兼容后端不同字段名
    @SerializedName(value = "receiverName", alternate = ["name", "consigneeName"]) val receiverName: String? = null,
    @SerializedName(value = "receiverPhone", alternate = ["phone", "consigneePhone"]) val receiverPhone: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    @SerializedName(value = "address", alternate = ["detailAddr", "addressDetail"]) val address: String? = null,
    val remark: String? = null,
    val createdAt: String? = null,
    val paidAt: String? = null,
    val shippedAt: String? = null,
    val pickedAt: String? = null,
    val deliveredAt: String? = null,
    val driverId: Long? = null,
    val expressNo: String? = null
)
