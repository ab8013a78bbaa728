/*
 * Declares Retrofit suspend calls against the driver "p2" endpoints, covering earnings summaries
 * and lists, withdrawals, ratings, messages, task history and preferences. Each call suspends
 * until the response body is converted into the declared model or a raw map or list. Nullable
 * @Query parameters that are left null are dropped from the URL, so the server's own defaults
 * apply. The calls share no client-side state and need no particular order, apart from the history
 * paging values that a caller passes back.
 */
package com.syrania.youxiaojiang.driver.data.api

import com.syrania.youxiaojiang.driver.data.model.DriverEarning
import com.syrania.youxiaojiang.driver.data.model.DriverPreference
import com.syrania.youxiaojiang.driver.data.model.DriverPreferenceUpdateRequest
import com.syrania.youxiaojiang.driver.data.model.DriverRating
import com.syrania.youxiaojiang.driver.data.model.DriverWithdrawal
import com.syrania.youxiaojiang.driver.data.model.DriverWithdrawalRequest
import com.syrania.youxiaojiang.driver.data.model.EarningSummary
import com.syrania.youxiaojiang.driver.data.model.MessageListResp
import com.syrania.youxiaojiang.driver.data.model.RatingsSummary
import com.syrania.youxiaojiang.driver.data.model.WithdrawResp
import com.syrania.youxiaojiang.driver.data.model.WithdrawableSummary
import com.syrania.youxiaojiang.driver.data.model.WithdrawalRequestStatus

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DriverP2Api {

    // ===== 收益 =====
    @GET("api/v2/driver/p2/earning/today")
    suspend fun earningToday(): EarningSummary

    @GET("api/v2/driver/p2/earning/week")
    suspend fun earningWeek(): EarningSummary

    /**
     * If year and month are left null, both are dropped from the query, so the request carries no
     * explicit period.
     */
    @GET("api/v2/driver/p2/earning/month")
    suspend fun earningMonth(
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null
    ): EarningSummary

    /**
     * A null status sends no filter. The limit is always sent and defaults to 100.
     */
    @GET("api/v2/driver/p2/earning/list")
    suspend fun earningList(
        @Query("status") status: String? = null,
        @Query("limit") limit: Int = 100
    ): List<DriverEarning>

    // ===== 提现 =====
    @GET("api/v2/driver/p2/earning/withdrawable")
    suspend fun withdrawable(): WithdrawableSummary

    @POST("api/v2/driver/p2/earning/withdraw")
    suspend fun withdraw(@Body body: DriverWithdrawalRequest): WithdrawResp

    /**
     * Fetches a withdrawal by the client-chosen request id, not by a server id. Retrofit
     * URL-encodes the value as one path segment.
     */
    @GET("api/v2/driver/p2/earning/withdraw/request/{clientRequestId}")
    suspend fun withdrawalByRequest(
        @Path("clientRequestId") clientRequestId: String
    ): WithdrawalRequestStatus

    @GET("api/v2/driver/p2/earning/withdrawals")
    suspend fun withdrawals(
        @Query("limit") limit: Int = 100
    ): List<DriverWithdrawal>

    // ===== 评价 =====
    @GET("api/v2/driver/p2/ratings")
    suspend fun ratings(): List<DriverRating>

    @GET("api/v2/driver/p2/ratings/summary")
    suspend fun ratingsSummary(): RatingsSummary

    @POST("api/v2/driver/p2/ratings/{id}/reply")
    suspend fun replyRating(
        @Path("id") id: Long,
        @Body body: Map<String, String>
    ): DriverRating

    // ===== 消息 =====
    @GET("api/v2/driver/p2/messages")
    suspend fun messages(
        @Query("type") type: String? = null,
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 20
    ): MessageListResp

    /**
     * Returns an untyped map, so callers must read any fields by key.
     */
    @POST("api/v2/driver/p2/messages/{id}/read")
    suspend fun markRead(@Path("id") id: Long): Map<String, Any>

    @POST("api/v2/driver/p2/messages/read-all")
    suspend fun markAllRead(): Map<String, Any>

    // ===== 历史 =====
    @GET("api/v2/driver/p2/tasks/history")
    suspend fun history(
        @Query("status") status: String? = null,
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null
    ): List<Map<String, Any>>

    /**
     * Supports both page/size and snapshot/cursor paging. The snapshot and cursor parameters
     * mirror the snapshotTime, snapshotId, nextCursorTime and nextCursorId fields of
     * DriverTaskHistoryPage. Each one defaults to null and is then left out of the query.
     */
    @GET("api/v2/driver/p2/tasks/history/page")
    suspend fun historyPage(
        @Query("status") status: String? = null,
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 50,
        @Query("snapshotTime") snapshotTime: String? = null,
        @Query("snapshotId") snapshotId: String? = null,
        @Query("cursorTime") cursorTime: String? = null,
        @Query("cursorId") cursorId: String? = null
    ): DriverTaskHistoryPage

    // ===== 偏好 =====
    @GET("api/v2/driver/p2/preference")
    suspend fun preference(): DriverPreference

    /**
     * Posts to the same path that preference() reads from and returns the preference as the server
     * stored it.
     */
    @POST("api/v2/driver/p2/preference")
    suspend fun savePreference(@Body body: DriverPreferenceUpdateRequest): DriverPreference
}
