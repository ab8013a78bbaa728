/*
 * Renders the worklist control strip: a clear button, a sync button, a search field and a
 * horizontally scrolling row of filter chips. It holds no state of its own. The caller supplies
 * the current filter and query, and it gets every change back through onFilter, onQuery and
 * onSync.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

@Composable
fun TaskWorklistControls(
    tasks: List<DeliveryTask>,
    attentionTaskIds: Set<Long>,
    filter: TaskWorklistFilter,
    query: String,
    onFilter: (TaskWorklistFilter) -> Unit,
    onQuery: (String) -> Unit,
    onSync: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Clearing fires two callbacks, resetting the filter to ALL and then emptying the
            // query.
            TextButton(onClick = { onFilter(TaskWorklistFilter.ALL); onQuery("") }) { Icon(Icons.Default.FilterAlt, null); Text("清空") }
            TextButton(onClick = onSync) { Icon(Icons.Default.Sync, null); Text("同步") }
        }
        // The field is controlled: its text changes only when the caller passes back the updated
        // query.
        OutlinedTextField(query, onQuery, Modifier.fillMaxWidth(), singleLine = true, label = { Text("搜索单号、商户、地址、电话") })
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip's count comes from TaskWorklistPolicy.select with an empty query, so the
            // counts ignore the search text. It runs once per filter over all tasks on every
            // recomposition.
            TaskWorklistFilter.entries.forEach { item ->
                val count = TaskWorklistPolicy.select(tasks, item, "", attentionTaskIds).size
                // Keeps each chip at least 48 dp tall as a touch target.
                FilterChip(
                    selected = filter == item,
                    onClick = { onFilter(item) },
                    label = { Text("${item.label} $count") },
                    modifier = Modifier.heightIn(min = 48.dp),
                )
            }
        }
    }
}
