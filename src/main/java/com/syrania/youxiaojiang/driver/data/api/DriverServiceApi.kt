/*
 * Declares Retrofit suspend calls for the service-order plaza and for the driver's progress
 * reports on a single order. Listing calls return raw maps, and the grab, quote and progress calls
 * post to a per-order path built from the numeric id. Most progress calls carry a typed request
 * body. The complete call instead sends a free-form map, and every call returns an untyped map
 * that callers read by key.
 */
package com.syrania.youxiaojiang.driver.data.api

import com.syrania.youxiaojiang.driver.data.model.ServiceCodReportRequest
import com.syrania.youxiaojiang.driver.data.model.ServiceFinishRequest
import com.syrania.youxiaojiang.driver.data.model.ServiceLocationRequest
import com.syrania.youxiaojiang.driver.data.model.ServiceQuoteRequest
import com.syrania.youxiaojiang.driver.data.model.ServiceStartRequest

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 服务单广场 + 司机端进度上报 API。
 */
interface DriverServiceApi {

    // 广场 / 进行中
    @GET("api/v2/driver/service/plaza")
    suspend fun plaza(@Query("brand") brand: String? = null): List<Map<String, Any>>

    /**
     * Takes no filter and returns the orders as untyped maps.
     */
    @GET("api/v2/driver/service/ongoing")
    suspend fun ongoing(): List<Map<String, Any>>

    // 抢单 / 报价
    @POST("api/v2/driver/service/{id}/grab")
    suspend fun grab(@Path("id") id: Long): Map<String, Any>

    /**
     * The quote is sent as a typed ServiceQuoteRequest body.
     */
    @POST("api/v2/driver/service/{id}/quote")
    suspend fun quote(@Path("id") id: Long, @Body body: ServiceQuoteRequest): Map<String, Any>

    // 进程节点上报
    @POST("api/v2/driver/service/{id}/depart")
    suspend fun depart(@Path("id") id: Long): Map<String, Any>

    /**
     * Reports arrival together with a ServiceLocationRequest body.
     */
    @POST("api/v2/driver/service/{id}/arrive")
    suspend fun arrive(@Path("id") id: Long, @Body body: ServiceLocationRequest): Map<String, Any>

    @POST("api/v2/driver/service/{id}/start")
    suspend fun start(@Path("id") id: Long, @Body body: ServiceStartRequest): Map<String, Any>

    /**
     * Sends a ServiceFinishRequest body for this order id.
     */
    @POST("api/v2/driver/service/{id}/finish")
    suspend fun finish(@Path("id") id: Long, @Body body: ServiceFinishRequest): Map<String, Any>

    /**
     * Reports collection using a ServiceCodReportRequest body.
     */
    @POST("api/v2/driver/service/{id}/collect")
    suspend fun collect(@Path("id") id: Long, @Body body: ServiceCodReportRequest): Map<String, Any>

    @POST("api/v2/driver/service/{id}/complete")
    suspend fun complete(@Path("id") id: Long, @Body body: @JvmSuppressWildcards Map<String, Any>): Map<String, Any>
}
