package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

// ==================== 评分 ====================

/**
 * 评分摘要
 */
data class RatingsSummary(
    val avgRating: BigDecimal = BigDecimal.ZERO,
    val totalRatings: Long = 0,
    val fiveStarCount: Long = 0,
    val fiveStarRate: BigDecimal = BigDecimal.ZERO,
    val completionRate: BigDecimal = BigDecimal.ZERO,
    val recentTags: Map<String, Int> = emptyMap(),
    val starDist: Map<String, StarStat> = emptyMap()
)
