/*
 * Tests ApiUnwrapInterceptor on its own by running a real OkHttp client against a MockWebServer,
 * which serves one canned response per call. Each test queues a body, status and content type
 * through call, then checks how the interceptor rewrote the response. Successful JSON envelopes
 * with a code or success marker are cut down to their data, and failed envelopes become 400 or 401
 * error responses. Non-2xx statuses, non-JSON content, malformed JSON and objects without the
 * markers come back byte for byte.
 */
package com.syrania.youxiaojiang.driver.data.api

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class ApiUnwrapInterceptorTest {
    /**
     * A new server is started in setUp and shut down in tearDown, so queued responses never carry
     * over from one test to the next.
     */
    private lateinit var server: MockWebServer
    /**
     * The interceptor is the only one on this client, so every rewrite seen here comes from it
     * alone.
     */
    private val client = OkHttpClient.Builder().addInterceptor(ApiUnwrapInterceptor()).build()

    @Before fun setUp() { server = MockWebServer().apply { start() } }
    @After fun tearDown() { server.shutdown() }

    /**
     * The response has to be queued before execute, because MockWebServer answers requests in
     * queue order. The caller must close the returned Response.
     */
    private fun call(body: String, code: Int = 200, type: String = "application/json"): Response {
        server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body))
        return client.newCall(Request.Builder().url(server.url("/api/v2/x")).build()).execute()
    }

    /**
     * Closes the response with use and reads the body only once, returning it as a status-and-text
     * pair.
     */
    private fun bodyOf(body: String, code: Int = 200, type: String = "application/json"): Pair<Int, String> =
        call(body, code, type).use { it.code to it.body!!.string() }

    @Test fun codeEnvelopeWithZeroCodeYieldsDataObject() {
        val (code, body) = bodyOf("""{"code":0,"msg":"ok","data":{"id":7,"name":"a"}}""")
        assertEquals(200, code)
        // Both sides are passed through JSONObject, so spacing differences in the rewritten body
        // do not affect the comparison.
        assertEquals(JSONObject("""{"id":7,"name":"a"}""").toString(), JSONObject(body).toString())
    }

    @Test fun successEnvelopeKeepsArrayData() {
        assertEquals(200 to "[1,2,3]", bodyOf("""{"success":true,"data":[1,2,3]}"""))
    }

    @Test fun nullOrMissingDataBecomesEmptyObject() {
        assertEquals(200 to "{}", bodyOf("""{"code":0,"data":null}"""))
        // a success envelope marked by its error key alone has no data
        assertEquals(200 to "{}", bodyOf("""{"success":true,"error":null}"""))
    }

    /**
     * Non-container data is wrapped, so 42 comes back as an object whose value key holds 42.
     */
    @Test fun scalarDataIsWrappedAsValue() {
        val (_, body) = bodyOf("""{"code":0,"data":42}""")
        assertEquals(42, JSONObject(body).getInt("value"))
    }

    /**
     * A non-zero business code turns a 200 into 400. The envelope message becomes both the HTTP
     * reason phrase and the error field of a body whose success is false.
     */
    @Test fun nonZeroCodeBecomes400WithErrorBodyAndMessage() {
        call("""{"code":5001,"msg":"库存不足","data":null}""").use {
            assertEquals(400, it.code)
            assertEquals("库存不足", it.message)
            val json = JSONObject(it.body!!.string())
            assertEquals("库存不足", json.getString("error"))
            assertEquals(false, json.getBoolean("success"))
        }
    }

    /**
     * Business code 401 is mapped to HTTP 401 rather than the generic 400.
     */
    @Test fun businessCode401BecomesHttp401() {
        call("""{"code":401,"msg":"token expired","data":null}""").use { assertEquals(401, it.code) }
    }

    @Test fun successFalseUsesErrorTextAndBecomes400() {
        call("""{"success":false,"error":"重复提交"}""").use {
            assertEquals(400, it.code)
            assertEquals("重复提交", JSONObject(it.body!!.string()).getString("error"))
        }
    }

    /**
     * With neither msg nor error present, the fallback text is used. The second call shows that a
     * null msg falls through to the error key.
     */
    @Test fun failureWithoutMessageFallsBackToDefaultText() {
        call("""{"code":9,"data":{}}""").use {
            assertEquals(400, it.code)
            assertEquals("请求失败", it.message)
        }
        // A JSON null message counts as missing.
        call("""{"code":1,"msg":null,"error":"x","data":null}""").use { assertEquals("x", it.message) }
    }

    /**
     * A code key without data is not treated as an envelope, so an object holding only code 5
     * passes through unchanged.
     */
    @Test fun objectWithoutEnvelopeMarkersPassesUnchanged() {
        assertEquals(200 to """{"code":5}""", bodyOf("""{"code":5}"""))
        assertEquals(200 to """{"id":1,"status":"accepted"}""", bodyOf("""{"id":1,"status":"accepted"}"""))
    }

    /**
     * The status is 409 rather than 2xx, so the envelope body is left exactly as sent.
     */
    @Test fun nonSuccessStatusPassesUntouched() {
        val raw = """{"code":409,"msg":"revision conflict","data":null}"""
        call(raw, code = 409).use {
            assertEquals(409, it.code)
            assertEquals(raw, it.body!!.string())
        }
    }

    @Test fun nonJsonContentTypePassesUntouched() {
        val raw = """{"code":1,"data":null}"""
        assertEquals(200 to raw, bodyOf(raw, type = "text/plain"))
    }

    /**
     * Truncated JSON cannot be parsed, so the text is returned verbatim with its original 200.
     */
    @Test fun malformedJsonPassesAsRawText() {
        assertEquals(200 to """{"code":0,"data":""", bodyOf("""{"code":0,"data":"""))
    }
}
