/*
 * Declares one suspend call that queries update information for the driver app from its key,
 * current version code and name, and device id.
 */
package com.syrania.youxiaojiang.driver.data.api

import retrofit2.http.GET
import retrofit2.http.Query

interface MobileAppApi {
    /**
     * All four query parameters are non-null and are always sent.
     */
    @GET("api/v2/admin/mobile-app/public/check-update")
    suspend fun checkUpdate(
        @Query("appKey") appKey: String,
        @Query("currentCode") currentCode: Int,
        @Query("currentVersion") currentVersion: String,
        @Query("deviceId") deviceId: String
    ): MobileUpdateResponse
}
