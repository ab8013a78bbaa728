/*
 * Declares a suspending Retrofit call that posts one image as a multipart form, with a required
 * type part and three optional parts, and returns the response as a map.
 */
package com.syrania.youxiaojiang.driver.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * V2 统一文件上传 API
 */
interface UploadApi {

    /**
     * Optional parts default to null, and Retrofit leaves a null part out of the request.
     */
    @Multipart
    @POST("api/v2/upload/image")
    suspend fun uploadImage(
        @Part file: MultipartBody.Part,
        @Part("type") type: RequestBody,  // 图片类型
        @Part("taskId") taskId: RequestBody? = null,  // 关联任务ID（可选）
        @Part("actionType") actionType: RequestBody? = null,  // 动作类型（可选）
        @Part("evidenceCapturedAt") evidenceCapturedAt: RequestBody? = null  // 拍摄时间（可选）
    ): Map<String, Any>
}
