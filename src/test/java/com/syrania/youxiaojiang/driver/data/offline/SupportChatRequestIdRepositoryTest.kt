/*
 * Tests SupportChatRequestIdRepository, which hands out one clientRequestId per owner, login
 * generation, session and message until complete is called with that id. The ledger lives behind
 * SupportChatRequestIdPersistence, replaced here by an in-memory stub. Time comes from an
 * injectable clock, so expiry can be stepped. SupportChatPendingRequestCodec and
 * SupportChatPendingRequestPolicy.compact decide what is corrupt, expired or duplicated. A corrupt
 * ledger makes idFor throw rather than start over.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** One support-chat message keeps one clientRequestId until it is known to be sent. */
class SupportChatRequestIdRepositoryTest {
    /**
     * read returns Any? so tests can plant values that are not strings, while write only receives
     * strings.
     */
    private class Memory(var raw: Any? = null) : SupportChatRequestIdPersistence {
        override fun read(): Any? = raw
        override fun write(raw: String) { this.raw = raw }
    }

    private val day = 24L * 60 * 60 * 1000
    private var now = 1_000_000L
    private val store = Memory()
    /**
     * The clock lambda reads now on each call, so tests move time forward by changing now.
     */
    private val repo = SupportChatRequestIdRepository(store, clock = { now })

    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit) {
        try { block(); fail("expected ${T::class.simpleName}") } catch (e: Throwable) { if (e !is T) throw e }
    }

    @Test fun sameMessageReusesItsIdUntilCompleted() {
        val id = repo.idFor(7L, 1L, 100L, "你好")
        now += 1_000L
        // Surrounding spaces are ignored when matching a message.
        assertEquals(id, repo.idFor(7L, 1L, 100L, "  你好 "))
        repo.complete(7L, 1L, 100L, "你好", id)
        // After complete, the same text counts as a new message and gets a new id.
        assertNotEquals(id, repo.idFor(7L, 1L, 100L, "你好"))
    }

    @Test fun aNewLoginGenerationOrSessionGetsANewId() {
        val id = repo.idFor(7L, 1L, 100L, "hi")
        // Changing the second or third key argument yields a new id.
        assertNotEquals(id, repo.idFor(7L, 2L, 100L, "hi"))
        assertNotEquals(id, repo.idFor(7L, 1L, 101L, "hi"))
    }

    @Test fun completingWithAnOutdatedIdKeepsTheCurrentRecord() {
        val id = repo.idFor(7L, 1L, 100L, "hi")
        // Completing with an id that is not the stored one leaves the record in place.
        repo.complete(7L, 1L, 100L, "hi", DriverRequestId.newId())
        assertEquals(id, repo.idFor(7L, 1L, 100L, "hi"))
    }

    @Test fun recordsUntouchedFor30DaysExpire() {
        val id = repo.idFor(7L, 1L, 100L, "hi")
        // Thirty days is still within the limit and serves the same id; the further step of 30
        // days plus 1 ms yields a new id.
        now += 30 * day
        assertEquals(id, repo.idFor(7L, 1L, 100L, "hi"))
        now += 30 * day + 1
        assertNotEquals(id, repo.idFor(7L, 1L, 100L, "hi"))
    }

    @Test fun anOwnerMayHoldAtMost32PendingMessages() {
        // Thirty-two distinct messages fill owner 7's allowance; a thirty-third new one throws,
        // but an existing message and another owner are still served.
        repeat(32) { repo.idFor(7L, 1L, 100L, "m$it") }
        assertThrows<IllegalStateException> { repo.idFor(7L, 1L, 100L, "m32") }
        repo.idFor(7L, 1L, 100L, "m0") // an existing message is still served
        repo.idFor(8L, 1L, 100L, "m32") // another owner is not affected
    }

    @Test fun invalidInputIsRejectedBeforeAnythingIsStored() {
        assertThrows<IllegalArgumentException> { repo.idFor(0L, 1L, 100L, "hi") }
        assertThrows<IllegalArgumentException> { repo.idFor(7L, 1L, 100L, "   ") }
        assertThrows<IllegalArgumentException> { repo.idFor(7L, 1L, 100L, "x".repeat(4001)) }
        // A factory that returns something other than a request id is refused; after all these
        // failures nothing has been written to the store.
        val badFactory = SupportChatRequestIdRepository(store, clock = { now }, requestIdFactory = { "not-a-uuid" })
        assertThrows<IllegalArgumentException> { badFactory.idFor(7L, 1L, 100L, "hi") }
        assertEquals(null, store.raw)
    }

    @Test fun corruptLedgerStopsIdsInsteadOfStartingOver() {
        // A number, a non-array, a non-object entry and an incomplete record each decode as
        // corrupt, and idFor then throws.
        for (raw in listOf<Any>(5, "{}", "[1]", """[{"ownerUid":7}]""")) {
            store.raw = raw
            assertTrue(SupportChatPendingRequestCodec.decodeResult(raw).corrupt)
            assertThrows<IllegalStateException> { repo.idFor(7L, 1L, 100L, "hi") }
        }
        // A null value means no ledger yet, so it decodes as empty and not corrupt.
        assertTrue(SupportChatPendingRequestCodec.decodeResult(null).let { !it.corrupt && it.items.isEmpty() })
    }

    @Test fun conflictingIdsForOneMessageAreRefused() {
        val digest = SupportChatPendingRequestPolicy.messageDigest("hi")
        val a = PendingSupportChatRequest(7L, 1L, 100L, digest, DriverRequestId.newId(), now - 10, now)
        assertThrows<IllegalStateException> {
            // Two different ids for the same key throw.
            SupportChatPendingRequestPolicy.compact(listOf(a, a.copy(clientRequestId = DriverRequestId.newId())), now)
        }
        // The same id twice collapses into one record, keeping a, whose touchedAt is the later
        // one.
        assertEquals(listOf(a), SupportChatPendingRequestPolicy.compact(listOf(a, a.copy(touchedAt = now - 5)), now))
    }

    @Test fun recordsStampedTooFarInTheFutureAreDropped() {
        val digest = SupportChatPendingRequestPolicy.messageDigest("hi")
        // A touchedAt up to 5 minutes ahead of now is kept; one millisecond more and the record is
        // dropped.
        val a = PendingSupportChatRequest(7L, 1L, 100L, digest, DriverRequestId.newId(), now, now + 5 * 60_000L)
        assertEquals(listOf(a), SupportChatPendingRequestPolicy.compact(listOf(a), now))
        assertTrue(SupportChatPendingRequestPolicy.compact(listOf(a.copy(touchedAt = now + 5 * 60_000L + 1)), now).isEmpty())
    }

    @Test fun malformedStoredRecordIsCorruptEvenWhenExpired() {
        // ABC is not an accepted digest, so compact throws even though the record is a year old
        // and would otherwise have expired.
        val a = PendingSupportChatRequest(7L, 1L, 100L, "ABC", DriverRequestId.newId(), 1L, 1L)
        assertThrows<IllegalStateException> { SupportChatPendingRequestPolicy.compact(listOf(a), now + 365 * day) }
    }
}
