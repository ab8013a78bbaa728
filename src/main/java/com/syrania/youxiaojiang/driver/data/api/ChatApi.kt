/*
 * Declares Retrofit suspend endpoints for opening a chat session, listing its messages and sending
 * one, with untyped map bodies.
 */
package com.syrania.youxiaojiang.driver.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ChatApi {
    @POST("api/v2/chat/session")
    suspend fun session(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any?>

    /**
     * The response payload must be a JSON array, because the return type is a list.
     */
    @GET("api/v2/chat/messages")
    suspend fun messages(@Query("sessionId") sessionId: Long): List<Map<String, Any?>>

    @POST("api/v2/chat/send")
    suspend fun send(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any?>
}
