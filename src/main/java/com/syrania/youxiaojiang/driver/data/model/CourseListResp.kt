/*
 * Course list response of categories and courses, both defaulting to empty lists.
 */
package com.syrania.youxiaojiang.driver.data.model

data class CourseListResp(
    val categories: List<String> = emptyList(),
    val courses: List<CourseWithProgress> = emptyList()
)
