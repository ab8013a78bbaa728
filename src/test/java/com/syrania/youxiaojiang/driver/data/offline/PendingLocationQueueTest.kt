/*
 * Tests PendingLocationQueue, which stores pending location points for all owners as one JSON
 * array under the pending_locations key of a preferences file. enqueue stamps the logged-in owner
 * and trims that owner's points to the newest 500. It refuses to write when the captured session
 * has ended or when the stored text cannot be decoded. load, count and remove work per owner.
 * setUp installs a test WorkManager and logs in uid 7 through TokenStore before each test.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class PendingLocationQueueTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = ctx.getSharedPreferences("yxj_driver_offline_queue", Context.MODE_PRIVATE)

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        TokenStore.init(ctx)
        TokenStore.saveLogin("tok", 7L, null, null, null, null, "driver")
    }

    /**
     * ownerUid is passed as 0, so the test relies on enqueue to stamp the logged-in owner.
     */
    private fun point(ts: Long, id: Long = ts) = PendingLocationPoint(id, 0L, 31.2, 121.5, 8f, 0f, 0f, 0.0, ts, false)

    @Test fun keepsTheNewest500PointsPerOwnerAndLeavesOtherOwnersAlone() {
        val seeded = JSONArray()
        (1L..500L).forEach { seeded.put(JSONObject().put("id", it).put("ownerUid", 7).put("lat", 1.0).put("lng", 2.0).put("timestamp", it)) }
        seeded.put(JSONObject().put("id", 9999).put("ownerUid", 8).put("lat", 1.0).put("lng", 2.0).put("timestamp", 1))
        prefs.edit().putString("pending_locations", seeded.toString()).commit()

        // 500 seeded points plus one new point exceed the cap, so the oldest, with timestamp 1, is
        // dropped and the list starts at 2, while owner 8's entry is untouched.
        PendingLocationQueue.enqueue(ctx, point(ts = 600L))
        val mine = PendingLocationQueue.load(ctx, 7L)
        assertEquals(500, mine.size)
        assertEquals(2L, mine.first().timestamp)
        assertEquals(7L, mine.last().ownerUid)
        assertEquals(listOf(9999L), PendingLocationQueue.load(ctx, 8L).map { it.id })
    }

    @Test fun pointFromAnEndedSessionIsRefused() {
        val old = TokenStore.captureSession()
        TokenStore.saveLogin("tok2", 8L, null, null, null, null, "driver")
        try {
            // The session captured before switching to uid 8 no longer matches, so the point is
            // refused rather than filed under the new account.
            PendingLocationQueue.enqueue(ctx, point(100L), old)
            fail("stored under the new account")
        } catch (_: OfflineQueueAccountChangedException) {}
        assertEquals(0, PendingLocationQueue.count(ctx, 8L))
    }

    @Test fun unreadableQueueRefusesWritesAndKeepsTheStoredText() {
        // The entry lacks lat, lng and timestamp, so the array cannot be decoded, and enqueue must
        // throw instead of replacing the stored text.
        prefs.edit().putString("pending_locations", "[{\"id\":1}]").commit()
        try {
            PendingLocationQueue.enqueue(ctx, point(100L))
            fail("overwrote an unreadable queue")
        } catch (_: OfflineQueueIntegrityException) {}
        assertEquals("[{\"id\":1}]", prefs.getString("pending_locations", null))
    }

    @Test fun removeDeletesOnlyTheOwnersPointWithThatId() {
        PendingLocationQueue.enqueue(ctx, point(100L, id = 5L))
        // A matching id under the wrong owner removes nothing.
        PendingLocationQueue.remove(ctx, 5L, ownerUid = 8L)
        assertEquals(1, PendingLocationQueue.count(ctx, 7L))
        PendingLocationQueue.remove(ctx, 5L, ownerUid = 7L)
        assertEquals(0, PendingLocationQueue.count(ctx, 7L))
    }
}
