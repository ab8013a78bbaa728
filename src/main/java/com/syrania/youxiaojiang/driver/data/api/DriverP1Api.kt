/*
 * Declares the Retrofit suspend endpoints a driver uses across a task's life. These cover going
 * online or offline and browsing the plaza, with a 10 km radius unless the caller passes another,
 * and grabbing a task. They also cover listing or scanning tasks, moving a task through start,
 * picked, arrived and delivered or cancel, and uploading evidence. grab and every POST under
 * tasks/{id} take a caller-supplied X-Request-Id header and return the updated DeliveryTask.
 */
package com.syrania.youxiaojiang.driver.data.api

import com.syrania.youxiaojiang.driver.data.model.CodCollectionResubmissionRequest
import com.syrania.youxiaojiang.driver.data.model.DeliveryCompletionRequest
import com.syrania.youxiaojiang.driver.data.model.DeliveryEvidence
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DeliveryTaskDetail
import com.syrania.youxiaojiang.driver.data.model.DriverOnlineStatus
import com.syrania.youxiaojiang.driver.data.model.DriverTaskScanLookup
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 司机 P1 端点：上下线、广场抢单、任务动作与凭证上传。
 */
interface DriverP1Api {
    // 上下线 + 状态
    @POST("api/v2/driver/p1/status/online")
    suspend fun goOnline(@Body body: Map<String, @JvmSuppressWildcards Any?>): DriverOnlineStatus

    /**
     * Unlike goOnline, this sends no body and returns an untyped map rather than
     * DriverOnlineStatus.
     */
    @POST("api/v2/driver/p1/status/offline")
    suspend fun goOffline(): Map<String, Any?>

    @GET("api/v2/driver/p1/status")
    suspend fun status(): Map<String, Any?>

    // 广场 + 抢单
    @GET("api/v2/driver/p1/plaza")
    suspend fun plaza(@Query("maxDistanceKm") maxDistanceKm: Int = 10): List<DeliveryTask>

    /**
     * The caller must supply the X-Request-Id value for each grab; no default is set here.
     */
    @POST("api/v2/driver/p1/plaza/{taskId}/grab")
    suspend fun grab(@Path("taskId") taskId: Long, @Header("X-Request-Id") requestId: String): DeliveryTask

    // 我的单 / 进行中
    @GET("api/v2/driver/p1/tasks/mine")
    suspend fun myTasks(@Query("tab") tab: String): List<DeliveryTask>

    /**
     * Takes no filter, whereas myTasks narrows its list by the tab string.
     */
    @GET("api/v2/driver/p1/tasks/ongoing")
    suspend fun ongoing(): List<DeliveryTask>

    /**
     * The scanned code travels as a query parameter, which Retrofit URL-encodes.
     */
    @GET("api/v2/driver/p1/tasks/scan")
    suspend fun scanTask(@Query("code") code: String): DriverTaskScanLookup

    @GET("api/v2/driver/p1/tasks/{id}")
    suspend fun taskDetail(@Path("id") id: Long): DeliveryTaskDetail

    // 任务动作（带 X-Request-Id 请求头）
    @POST("api/v2/driver/p1/tasks/{id}/start")
    suspend fun start(@Path("id") id: Long, @Header("X-Request-Id") requestId: String): DeliveryTask

    /**
     * picked and arrived post free-form map bodies; delivered and the COD resubmission below use
     * typed request classes.
     */
    @POST("api/v2/driver/p1/tasks/{id}/picked")
    suspend fun picked(
        @Path("id") id: Long,
        @Header("X-Request-Id") requestId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): DeliveryTask

    @POST("api/v2/driver/p1/tasks/{id}/arrived")
    suspend fun arrived(
        @Path("id") id: Long,
        @Header("X-Request-Id") requestId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): DeliveryTask

    /**
     * Completion posts a DeliveryCompletionRequest under the same X-Request-Id header as the other
     * task actions.
     */
    @POST("api/v2/driver/p1/tasks/{id}/delivered")
    suspend fun delivered(
        @Path("id") id: Long,
        @Header("X-Request-Id") requestId: String,
        @Body body: DeliveryCompletionRequest
    ): DeliveryTask

    /**
     * Resubmits the COD collection for a task, with its own typed request body.
     */
    @POST("api/v2/driver/p1/tasks/{id}/cod-collection/resubmit")
    suspend fun resubmitCodCollection(
        @Path("id") id: Long,
        @Header("X-Request-Id") requestId: String,
        @Body body: CodCollectionResubmissionRequest
    ): DeliveryTask

    /**
     * Cancel carries a map body next to the request id; its keys are not fixed by this interface.
     */
    @POST("api/v2/driver/p1/tasks/{id}/cancel")
    suspend fun cancel(
        @Path("id") id: Long,
        @Header("X-Request-Id") requestId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): DeliveryTask

    // 凭证上传
    @POST("api/v2/driver/p1/evidence/upload")
    suspend fun uploadEvidence(@Body body: Map<String, @JvmSuppressWildcards Any?>): DeliveryEvidence
}
