/*
 * Checks InstallIdentityPolicy, which normalizes install ids and creates them from UUIDs with a
 * fixed prefix in lowercase. Also checks InstallIdentityStore, which keeps a valid stored id and
 * replaces an invalid one.
 */
package com.syrania.youxiaojiang.driver.data.store

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The install id sent as X-HS-Device-Id. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class InstallIdentityPolicyTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A prefixed lowercase UUID, the form normalize returns.
     */
    private val id = "yxjd-0f8fad5b-d9cb-469f-a165-70867728950e"

    /**
     * Spaces and uppercase are accepted. Rejected: null, the bare UUID, a version digit of 6
     * instead of 4, a variant digit of c instead of a, and a trailing extra group.
     */
    @Test fun normalizeAcceptsPaddedUppercaseIdsAndRejectsOthers() {
        assertEquals(id, InstallIdentityPolicy.normalize("  ${id.uppercase()} "))
        for (bad in listOf(null, id.removePrefix("yxjd-"), id.replace("-469f-", "-669f-"), id.replace("-a165-", "-c165-"), "$id-0")) {
            assertNull(bad, InstallIdentityPolicy.normalize(bad))
        }
        // create lowercases the UUID text and adds the prefix, giving the same id as above.
        val created = InstallIdentityPolicy.create(UUID.fromString("0F8FAD5B-D9CB-469F-A165-70867728950E"))
        assertEquals(id, created)
    }

    /**
     * Writes straight into the store's preference file. An uppercase id comes back normalized, and
     * garbage is replaced by a freshly created valid id that later calls return again.
     */
    @Test fun storedIdIsKeptAndAMalformedOneReplaced() {
        InstallIdentityStore.init(ctx)
        val prefs = ctx.getSharedPreferences("yxj_driver_install_identity", Context.MODE_PRIVATE)
        prefs.edit().putString("installation_id", id.uppercase()).commit()
        assertEquals(id, InstallIdentityStore.getOrCreate())
        prefs.edit().putString("installation_id", "garbage").commit()
        val replaced = InstallIdentityStore.getOrCreate()
        assertNotEquals(id, replaced)
        assertEquals(replaced, InstallIdentityPolicy.normalize(replaced))
        assertEquals(replaced, InstallIdentityStore.getOrCreate())
    }
}
