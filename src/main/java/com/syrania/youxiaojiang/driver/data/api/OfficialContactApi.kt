/*
 * Declares a Retrofit endpoint that fetches public website configuration as string pairs for a
 * brand.
 */
package com.syrania.youxiaojiang.driver.data.api

import retrofit2.http.GET
import retrofit2.http.Path

/**
 * 公开官网配置。
 */
interface OfficialContactApi {
    /**
     * The brand value is inserted into the path, for example "yxj".
     */
    @GET("api/v2/public/website/{brand}/configs")
    suspend fun configs(@Path("brand") brand: String): Map<String, String>
}
