/*
 * Integration tests for the shared NetworkModule.okHttp chain, run against a loopback
 * MockWebServer on Robolectric. Before each test the token and install-identity stores and
 * NetworkModule are initialised, and a login with token tok-a and uid 7 is saved. A collector on
 * SessionExpiry.event records every expiry event, so tests can assert how many were emitted. The
 * cases cover injected headers, which 401 and 403 responses clear the session, responses that must
 * not clear a newer login or follow a caller-supplied token, and validation of the runtime API
 * base override.
 */
package com.syrania.youxiaojiang.driver.data.api

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.data.DriverSessionExpiryEvent
import com.syrania.youxiaojiang.driver.data.SessionExpiry
import com.syrania.youxiaojiang.driver.data.store.InstallIdentityStore
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The real client chain (auth headers, session expiry, envelope unwrap) against a loopback server. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class NetworkModuleTest {
    private lateinit var server: MockWebServer
    /**
     * The collector runs on Dispatchers.Unconfined, so events are appended on whichever thread
     * emits them. A copy-on-write list keeps those appends safe to read from the test thread.
     */
    private val events = CopyOnWriteArrayList<DriverSessionExpiryEvent>()
    private lateinit var collector: Job

    @Before fun setUp() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        TokenStore.init(ctx)
        InstallIdentityStore.init(ctx)
        NetworkModule.init(ctx)
        TokenStore.saveLogin("tok-a", 7L, "W7", "13800138000", "A", null, "driver")
        server = MockWebServer().apply { start() }
        // Unconfined starts collect at once on the calling thread, so the subscription exists
        // before the test body sends any request.
        collector = CoroutineScope(Dispatchers.Unconfined).launch { SessionExpiry.event.collect { events += it } }
    }

    @After fun tearDown() {
        // Cancelling stops this test's collector, so it does not keep receiving events emitted by
        // later tests.
        collector.cancel()
        server.shutdown()
    }

    /**
     * Adds an Authorization header only when the caller passes one, then returns just the status
     * code and closes the response.
     */
    private fun get(path: String, response: MockResponse, auth: String? = null): Int {
        server.enqueue(response)
        val request = Request.Builder().url(server.url(path)).apply { auth?.let { header("Authorization", it) } }.build()
        return NetworkModule.okHttp.newCall(request).execute().use { it.code }
    }

    /**
     * The body "{}" has no JSON content type, so the envelope unwrap leaves it alone and only the
     * status matters.
     */
    private fun status(code: Int) = MockResponse().setResponseCode(code).setBody("{}")

    @Test fun requestsCarryBearerAndDriverHeaders() {
        get("/api/v2/driver/stats", status(200))
        val recorded = server.takeRequest()
        assertEquals("Bearer tok-a", recorded.getHeader("Authorization"))
        assertEquals("driver", recorded.getHeader("X-Role"))
        assertEquals("yxj", recorded.getHeader("X-Brand"))
        // The device id must be the yxjd- prefix followed by 36 hex digits and hyphens, which is
        // the length of a canonical UUID.
        assertTrue(recorded.getHeader("X-HS-Device-Id")!!.matches(Regex("yxjd-[0-9a-f-]{36}")))
    }

    /**
     * Clearing raises the session generation. The single event carries the cleared snapshot, which
     * equals what TokenStore reports afterwards.
     */
    @Test fun unauthorizedOnAnyPathClearsSessionAndEmitsOneExpiry() {
        val before = TokenStore.captureSession()
        assertEquals(401, get("/api/v2/auth/me", status(401)))
        val after = TokenStore.captureSession()
        assertFalse(after.loggedIn)
        assertEquals(1, events.size)
        assertEquals(after, events[0].clearedSession)
        assertEquals("登录已过期，请重新登录", events[0].message)
        assertTrue(after.generation > before.generation)
    }

    /**
     * The first 403 is outside the driver paths and keeps the login. The second is inside them and
     * clears it; single() also checks that exactly one event was emitted across both calls.
     */
    @Test fun forbiddenClearsOnlyOnDriverPaths() {
        get("/api/v2/orders/9", status(403))
        assertTrue(TokenStore.isLoggedIn())
        get("/api/v2/driver/p1/plaza", status(403))
        assertFalse(TokenStore.isLoggedIn())
        assertEquals("当前账号不是配送员账号，请使用配送员账号重新登录", events.single().message)
    }

    /**
     * The HTTP status is 200 but the envelope code is 401, and the session still clears. Expiry
     * handling therefore sees the status after the envelope has been unwrapped.
     */
    @Test fun businessCode401InsideSuccessfulResponseExpiresSession() {
        val envelope = MockResponse().setHeader("Content-Type", "application/json")
            .setBody("""{"code":401,"msg":"expired","data":null}""")
        assertEquals(401, get("/api/v2/driver/p1/status", envelope))
        assertFalse(TokenStore.isLoggedIn())
    }

    /**
     * The dispatcher saves a new login (tok-b, uid 8) while the server is handling the request, so
     * the 401 arrives for the older session. The new login must survive and no event may be
     * emitted.
     */
    @Test fun lateUnauthorizedForAnEarlierLoginKeepsTheNewLogin() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // the driver logs in again while this request is in flight
                TokenStore.saveLogin("tok-b", 8L, "W8", null, "B", null, "driver")
                return status(401)
            }
        }
        val request = Request.Builder().url(server.url("/api/v2/driver/stats")).build()
        // Only side effects matter here, so the response is closed without reading it.
        NetworkModule.okHttp.newCall(request).execute().close()
        assertTrue(TokenStore.isLoggedIn())
        assertEquals(8L, TokenStore.uid)
        assertTrue(events.isEmpty())
    }

    /**
     * A caller-supplied Authorization header is sent as given, not replaced by the stored token. A
     * 401 for that header leaves the current login in place.
     */
    @Test fun unauthorizedForACallerSuppliedStaleTokenKeepsTheCurrentLogin() {
        // e.g. revoking an old token: its 401 must not log out the current driver
        get("/api/v2/auth/logout", status(401), auth = "Bearer old-token")
        assertTrue(TokenStore.isLoggedIn())
        assertEquals("Bearer old-token", server.takeRequest().getHeader("Authorization"))
        assertTrue(events.isEmpty())
    }

    /**
     * A trusted override also moves the WebSocket base to wss on the same host. An untrusted base
     * throws IllegalArgumentException and keeps the previous override, while a blank one restores
     * BASE_URL. The finally block resets the override so later tests see the default.
     */
    @Test fun runtimeBaseOverrideAcceptsOnlyTrustedBases() {
        try {
            NetworkModule.setApiBaseOverrideForRuntime("https://edge.courierhub.example")
            assertEquals("https://edge.courierhub.example/", NetworkModule.currentApiBase())
            assertEquals("wss://edge.courierhub.example/", NetworkModule.currentWsBase())
            try {
                NetworkModule.setApiBaseOverrideForRuntime("https://evil.example/")
                fail("untrusted base accepted")
            } catch (_: IllegalArgumentException) {
            }
            assertEquals("https://edge.courierhub.example/", NetworkModule.currentApiBase())
            NetworkModule.setApiBaseOverrideForRuntime(" ")
            assertEquals(NetworkModule.BASE_URL, NetworkModule.currentApiBase())
        } finally {
            NetworkModule.setApiBaseOverrideForRuntime("")
        }
    }
}
