package com.syrania.youxiaojiang.driver.data.model

/**
 * 提交服务报价请求
 */
data class ServiceQuoteRequest(
    val amount: String,
    val surveyReport: String? = null  // 现场勘测报告
)
