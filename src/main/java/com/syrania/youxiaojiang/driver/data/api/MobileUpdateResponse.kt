package com.syrania.youxiaojiang.driver.data.api

/**
 * 版本检查结果。`data: null` 被解包为 `{}`，所以每个字段都有默认值。
 */
data class MobileUpdateResponse(
    val hasUpdate: Boolean = false,
    val version: String? = null,
    val versionCode: Int? = null,
    val downloadUrl: String? = null,
    val changelog: String? = null,
    val forceUpdate: Boolean = false,
)
