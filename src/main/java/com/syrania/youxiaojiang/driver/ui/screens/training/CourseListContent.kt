/*
 * Fills a lazy list with one course card per entry, in list order; clicking a card opens that
 * course's detail route.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.CourseWithProgress

internal class CourseListContent(private val courses: List<CourseWithProgress>, private val nav: NavController) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(courses) { cp ->
            CourseCard(cp) {
                // The route appends the course id, so id 42 gives "course_detail/42".
                nav.navigate("course_detail/" + cp.course.id)
            }
        }
    }
}
