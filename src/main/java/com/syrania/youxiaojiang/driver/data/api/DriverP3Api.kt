/*
 * Declares Retrofit suspend calls for the driver "p3" features: levels, training courses and
 * exams, a heatmap, and multi-point route suggestions. Each call maps one endpoint, and the only
 * inputs are optional filters, course ids and the exam answer map.
 */
package com.syrania.youxiaojiang.driver.data.api

import com.syrania.youxiaojiang.driver.data.model.CheckUpgradeResp
import com.syrania.youxiaojiang.driver.data.model.CourseListResp
import com.syrania.youxiaojiang.driver.data.model.DriverLevel
import com.syrania.youxiaojiang.driver.data.model.ExamSubmitResp
import com.syrania.youxiaojiang.driver.data.model.HeatmapPoint
import com.syrania.youxiaojiang.driver.data.model.LevelMy
import com.syrania.youxiaojiang.driver.data.model.RouteSuggestion
import com.syrania.youxiaojiang.driver.data.model.TrainingProgress

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DriverP3Api {

    // ===== 等级 =====
    @GET("api/v2/driver/p3/level/my")
    suspend fun myLevel(): LevelMy

    @GET("api/v2/driver/p3/level/all")
    suspend fun allLevels(): List<DriverLevel>

    /**
     * A POST with no request body. The server alone decides the upgrade outcome.
     */
    @POST("api/v2/driver/p3/level/check-upgrade")
    suspend fun checkUpgrade(): CheckUpgradeResp

    // ===== 培训 =====
    @GET("api/v2/driver/p3/training/courses")
    suspend fun courses(
        @Query("category") category: String? = null
    ): CourseListResp

    @POST("api/v2/driver/p3/training/{courseId}/start")
    suspend fun startCourse(@Path("courseId") id: Long): TrainingProgress

    /**
     * Map<String, Any> would otherwise compile to Map<String, ? extends Object>. Retrofit rejects
     * wildcard types, so the annotation keeps the body type concrete.
     */
    @POST("api/v2/driver/p3/training/{courseId}/submit")
    suspend fun submitExam(
        @Path("courseId") id: Long,
        @Body body: @JvmSuppressWildcards Map<String, Any>
    ): ExamSubmitResp

    // ===== 热力图 =====
    @GET("api/v2/driver/p3/heatmap")
    suspend fun heatmap(): List<HeatmapPoint>

    // ===== 多点路线 =====
    @GET("api/v2/driver/p3/route/multi-suggest")
    suspend fun multiSuggest(): List<RouteSuggestion>
}
