/*
 * Plain JVM tests for two top-level helpers in the network module.
 * normalizedTrustedDriverApiBaseOrNull accepts only an https root URL on the expected apex domain
 * or one of its subdomains, on the default port, and returns it lowercased with a trailing slash;
 * anything else gives null. shouldExpireDriverSession decides from four inputs whether a response
 * should log the driver out: the session captured when the request was sent, the current session,
 * the status code and the path.
 */
package com.syrania.youxiaojiang.driver.data.api

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkModuleKtTest {
    /**
     * Passing this one session as both the captured and the current session stands for a login
     * that did not change while the request was in flight.
     */
    private val session = DriverAccountSession(7L, 3L, "f".repeat(64), "driver", loggedIn = true)

    @Test fun trustedBaseAcceptsApexAndSubdomainOverHttpsRoot() {
        // Surrounding spaces are trimmed, the host is lowercased, and an explicit :443 or missing
        // slash normalizes to the same root form.
        assertEquals("https://api.courierhub.example/", normalizedTrustedDriverApiBaseOrNull("  https://API.courierhub.example  "))
        assertEquals("https://courierhub.example/", normalizedTrustedDriverApiBaseOrNull("https://courierhub.example:443/"))
    }

    @Test fun trustedBaseRejectsForeignOrLookalikeHosts() {
        assertNull(normalizedTrustedDriverApiBaseOrNull("https://xcourierhub.example/"))
        // Suffix matching respects label boundaries. A host that merely ends in the same letters,
        // or that carries the domain as an inner label, is rejected.
        assertNull(normalizedTrustedDriverApiBaseOrNull("https://courierhub.example.evil.test/"))
    }

    @Test fun trustedBaseRejectsPlainHttpOtherPortAndUserInfo() {
        assertNull(normalizedTrustedDriverApiBaseOrNull("http://api.courierhub.example/"))
        assertNull(normalizedTrustedDriverApiBaseOrNull("https://api.courierhub.example:8443/"))
        // User info in the authority is refused even when scheme, host and port are all
        // acceptable.
        assertNull(normalizedTrustedDriverApiBaseOrNull("https://u:p@api.courierhub.example/"))
    }

    @Test fun trustedBaseRejectsPathQueryAndFragment() {
        assertNull(normalizedTrustedDriverApiBaseOrNull("https://api.courierhub.example/api/"))
        assertNull(normalizedTrustedDriverApiBaseOrNull("https://api.courierhub.example/?a=1"))
        assertNull(normalizedTrustedDriverApiBaseOrNull("https://api.courierhub.example/#x"))
    }

    @Test fun trustedBaseRejectsBlankNullAndUnparsable() {
        assertNull(normalizedTrustedDriverApiBaseOrNull(null))
        assertNull(normalizedTrustedDriverApiBaseOrNull("   "))
        // Without a scheme the text is not a parsable absolute URL, so the result is null.
        assertNull(normalizedTrustedDriverApiBaseOrNull("api.courierhub.example"))
    }

    @Test fun unauthorizedExpiresOnAnyPath() {
        assertTrue(shouldExpireDriverSession(session, session, 401, "/api/v2/auth/me"))
        assertTrue(shouldExpireDriverSession(session, session, 401, "/api/v2/driver/p1/status"))
    }

    /**
     * A 403 expires the session only under the driver path prefix. The last case shows the prefix
     * must end at a path segment, since /api/v2/driverx does not count.
     */
    @Test fun forbiddenExpiresOnlyOnDriverPaths() {
        assertTrue(shouldExpireDriverSession(session, session, 403, "/api/v2/driver/p1/plaza"))
        assertFalse(shouldExpireDriverSession(session, session, 403, "/api/v2/orders/9"))
        assertFalse(shouldExpireDriverSession(session, session, 403, "/api/v2/driverx"))
    }

    @Test fun otherStatusesNeverExpire() {
        assertFalse(shouldExpireDriverSession(session, session, 404, "/api/v2/driver/p1/tasks/1"))
    }

    /**
     * A higher generation in the current session marks the response as belonging to an earlier
     * login, so it must not expire the new one. A logged-out session with an empty fingerprint has
     * nothing left to expire.
     */
    @Test fun responseOfReplacedOrLoggedOutSessionNeverExpires() {
        val relogged = session.copy(generation = 4L)
        assertFalse(shouldExpireDriverSession(session, relogged, 401, "/api/v2/driver/stats"))
        val loggedOut = session.copy(loggedIn = false, tokenFingerprint = "")
        assertFalse(shouldExpireDriverSession(loggedOut, loggedOut, 401, "/api/v2/driver/stats"))
    }
}
