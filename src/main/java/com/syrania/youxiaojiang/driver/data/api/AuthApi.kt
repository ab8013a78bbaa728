/*
 * Declares Retrofit suspend endpoints for requesting an SMS code, logging in by SMS or password,
 * fetching the current account and logging out; calls without a typed response return the JSON as
 * a map.
 */
package com.syrania.youxiaojiang.driver.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthApi {
    @POST("api/v2/auth/sms-code")
    suspend fun smsCode(@Body body: MobileSmsCodeRequest): Map<String, Any?>

    @POST("api/v2/auth/sms-login")
    suspend fun smsLogin(@Body body: MobileSmsLoginRequest): MobileLoginResponse

    @POST("api/v2/auth/password-login")
    suspend fun passwordLogin(@Body body: MobilePasswordLoginRequest): MobileLoginResponse

    @GET("api/v2/auth/me")
    suspend fun me(): Map<String, Any?>

    /**
     * The caller supplies the whole Authorization header value here; this interface adds nothing
     * to it.
     */
    @POST("api/v2/auth/logout")
    suspend fun logout(@Header("Authorization") authorization: String): Map<String, Any?>
}
