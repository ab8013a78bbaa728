package com.syrania.youxiaojiang.driver.ui.navigation

object Screen {
    object TrainingDetail {
        /** Route of HBRoot's "course_detail/{courseId}"; that route declares no fromFirstExam argument. */
        @Suppress("UNUSED_PARAMETER")
        fun create(courseId: Long, fromFirstExam: Boolean): String = "course_detail/$courseId"
    }
}
