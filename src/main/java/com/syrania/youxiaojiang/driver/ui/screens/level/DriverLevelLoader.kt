/*
 * Fetches the driver's own level and the full level list, and passes them to the caller's setters,
 * with the list sorted by level.
 */
package com.syrania.youxiaojiang.driver.ui.screens.level

import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverLevel
import com.syrania.youxiaojiang.driver.data.model.LevelMy

internal suspend fun loadLevels(
    setMy: (LevelMy) -> Unit,
    setAll: (List<DriverLevel>) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    runCatching {
        // Both requests must succeed before either state is updated
        val my = NetworkModule.driverP3Api.myLevel()
        val list = NetworkModule.driverP3Api.allLevels()
        setMy(my)
        setAll(list.sortedWith(DriverLevelComparator()))
    }
    // This runs outside runCatching, so loading ends even when a request throws, and the earlier
    // state is kept.
    setLoading(false)
}
