package com.syrania.youxiaojiang.driver.data.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 用户中心 V2 — 订单列表与详情（司机端）
 *
 * 后端：`/api/v2/orders`
 */
interface OrderApi {
    /**
     * 获取我作为司机的订单列表（可按订单状态筛选）
     * status 为 null 时不传该参数
     */
    @GET("api/v2/orders")
    suspend fun list(
        @Query("role") role: String = "driver",
        @Query("status") status: String? = null
    ): List<Map<String, Any>>

    /** 获取订单详情 */
    @GET("api/v2/orders/{id}")
    suspend fun detail(@Path("id") id: Long): Map<String, Any>
}
