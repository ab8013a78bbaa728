package com.syrania.youxiaojiang.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The app's own API code against the stand-in backend, reached by its real host name. */
@RunWith(AndroidJUnit4::class)
class StandInBackendTest {
    @Test
    fun plazaListWithAStoredSessionFollowsTheRadius() {
        // The reset comes first so the seed data is in place before storeSession logs the seed
        // driver in.
        Backend.reset()
        Backend.storeSession()
        val near = runBlocking { NetworkModule.driverP1Api.plaza(maxDistanceKm = 5) }.map { it.id }
        val wide = runBlocking { NetworkModule.driverP1Api.plaza(maxDistanceKm = 20) }.map { it.id }
        // The ids are sorted, so the order the list comes back in is not checked. At 20 km, tasks
        // 3004 and 3005 are added.
        assertEquals(listOf(3001L, 3002L, 3003L), near.sorted())
        assertEquals(listOf(3001L, 3002L, 3003L, 3004L, 3005L), wide.sorted())
    }
}
