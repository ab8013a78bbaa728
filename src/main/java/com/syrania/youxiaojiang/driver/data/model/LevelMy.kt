package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

/**
 * 我的等级信息
 */
data class LevelMy(
    val currentLevel: Int,
    val currentLevelInfo: DriverLevel? = null,
    val nextLevelInfo: DriverLevel? = null,
    val taskCount: Int = 0,
    val avgRating: BigDecimal? = null,
    val completionRate: BigDecimal? = null,
    val taskCountToNext: Int? = null,    // 距离下一级还需要的任务数
    val ratingToNext: BigDecimal? = null, // 距离下一级还需要的评分
    val completionRateToNext: BigDecimal? = null  // 距离下一级还需要的完成率
)
