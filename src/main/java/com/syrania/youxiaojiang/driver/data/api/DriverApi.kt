/*
 * Declares Retrofit suspend endpoints for fetching driver statistics as DriverStatsDto and posting
 * a location report as an untyped map.
 */
package com.syrania.youxiaojiang.driver.data.api

import com.syrania.youxiaojiang.driver.data.model.DriverStatsDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface DriverApi {
    @GET("api/v2/driver/stats")
    suspend fun stats(): DriverStatsDto

    @POST("api/v2/driver/location")
    suspend fun reportLocation(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any?>
}
