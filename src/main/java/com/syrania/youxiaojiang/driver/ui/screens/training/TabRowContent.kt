/*
 * Emits one tab per label and marks and bolds the tab whose position equals the selected index. A
 * click first writes the new category into the shared state, then passes that value to loadCourses
 * along with the scope, loading flag and data holder.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.data.model.CourseListResp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TabRowContent(allTabs: List<String>, selectedIdx: Int, selectedCategory: MutableState<String?>, scope: CoroutineScope, loading: MutableState<Boolean>, data: MutableState<CourseListResp?>) {
    var idx = 0
    for (tab in allTabs) {
        // Copies the counter into a val so each click lambda keeps its own tab's index instead of
        // the loop's final count.
        val tabIndex = idx
        Tab(
            selected = tabIndex == selectedIdx,
            onClick = {
                // The first tab clears the category filter
                selectedCategory.value = if (tabIndex == 0) null else tab
                loadCourses(scope, loading, data, selectedCategory.value)
            },
            text = {
                Text(text = tab, fontSize = 13.sp, fontWeight = if (tabIndex == selectedIdx) FontWeight.Bold else FontWeight.Normal)
            }
        )
        idx = idx + 1
    }
}
