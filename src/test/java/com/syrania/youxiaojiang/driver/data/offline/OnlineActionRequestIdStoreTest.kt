/*
 * Exercises OnlineActionRequestIdStore under Robolectric. The store keeps one request id per
 * owner, task and action in SharedPreferences, so a retried action sends the same id. getOrCreate
 * returns the stored id, or makes, normalizes and stores a new one. clear removes the record only
 * when the given id matches the stored one after normalization, so an uppercase copy still
 * matches.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A retried arrived/pickup/delivery action must resend the same X-Request-Id. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class OnlineActionRequestIdStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun sameOwnerTaskAndActionReuseOneId() {
        val id = OnlineActionRequestIdStore.getOrCreate(ctx, 7L, 42L, "pickup")
        // Normalizing a fresh id returns it unchanged, so ids are handed out in normalized form.
        assertEquals(id, DriverRequestId.normalize(id))
        assertEquals(id, OnlineActionRequestIdStore.getOrCreate(ctx, 7L, 42L, "pickup"))
        // Changing only the action or only the owner yields a different id, so the key includes
        // all three parts.
        assertNotEquals(id, OnlineActionRequestIdStore.getOrCreate(ctx, 7L, 42L, "delivery"))
        assertNotEquals(id, OnlineActionRequestIdStore.getOrCreate(ctx, 8L, 42L, "pickup"))
    }

    @Test fun clearingWithAStaleIdKeepsTheCurrentOne() {
        val id = OnlineActionRequestIdStore.getOrCreate(ctx, 7L, 42L, "arrived")
        // Clearing with an unrelated id leaves the record, so a late result from an older attempt
        // cannot drop the id the current attempt uses.
        OnlineActionRequestIdStore.clear(ctx, 7L, 42L, "arrived", DriverRequestId.newId())
        assertEquals(id, OnlineActionRequestIdStore.getOrCreate(ctx, 7L, 42L, "arrived"))
        OnlineActionRequestIdStore.clear(ctx, 7L, 42L, "arrived", id.uppercase())
        assertNotEquals(id, OnlineActionRequestIdStore.getOrCreate(ctx, 7L, 42L, "arrived"))
    }

    @Test fun malformedStoredIdIsReplaced() {
        // Writes straight into the preferences file, using the owner:task:action key layout the
        // store reads.
        ctx.getSharedPreferences("driver_online_action_request_ids_v1", Context.MODE_PRIVATE).edit().putString("7:42:pickup", "nope").commit()
        val id = OnlineActionRequestIdStore.getOrCreate(ctx, 7L, 42L, "pickup")
        assertEquals(id, DriverRequestId.normalize(id))
    }

    @Test fun unsupportedActionOrIdsAreRefused() {
        // start is not an accepted action here, and zero owner or task ids are refused.
        for (call in listOf<() -> Unit>(
            { OnlineActionRequestIdStore.getOrCreate(ctx, 7L, 42L, "start") },
            { OnlineActionRequestIdStore.getOrCreate(ctx, 0L, 42L, "pickup") },
            { OnlineActionRequestIdStore.getOrCreate(ctx, 7L, 0L, "pickup") },
        )) {
            try { call(); fail("accepted") } catch (_: IllegalArgumentException) {}
        }
    }
}
