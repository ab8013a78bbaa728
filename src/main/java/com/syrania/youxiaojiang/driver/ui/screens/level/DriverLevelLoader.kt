package com.syrania.youxiaojiang.driver.ui.screens.level

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverLevel
import com.syrania.youxiaojiang.driver.data.model.LevelMy

private suspend fun loadDriverLevels(
    myLevel: MutableState<LevelMy?>,
    allLevels: MutableState<List<DriverLevel>>,
    loading: MutableState<Boolean>,
) {
    // A failure in either call is swallowed and leaves both states as they were.
    runCatching {
        // Both requests must succeed before either state is updated
        val my = NetworkModule.driverP3Api.myLevel()
        val list = NetworkModule.driverP3Api.allLevels()
        myLevel.value = my
        allLevels.value = list
    }
    // Runs after success or failure alike, so loading always ends.
    loading.value = false
}
