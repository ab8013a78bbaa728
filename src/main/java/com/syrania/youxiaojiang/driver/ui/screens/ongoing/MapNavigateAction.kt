/*
 * Click callback that hands the current task's navigation target to MapNav, or shows a long toast
 * when no destination is available.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import android.widget.Toast

import com.syrania.youxiaojiang.driver.util.MapNav

/** 导航：前往当前任务的导航目的地，无目的地时提示 */
internal class MapNavigateAction(
    private val navigationTarget: TaskNavigationTarget?,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        val target = navigationTarget
        // A null target is the only case checked here, and the address and coordinates are passed
        // on as they are.
        if (target == null) {
            Toast.makeText(ctx, "当前任务状态无可用导航目的地", Toast.LENGTH_LONG).show()
            return
        }
        MapNav.navigate(ctx, target.address, target.lat, target.lng)
    }
}
