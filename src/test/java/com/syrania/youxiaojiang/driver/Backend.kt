package com.syrania.youxiaojiang.driver

import com.syrania.youxiaojiang.driver.data.api.MobilePasswordLoginRequest
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The stand-in backend (stubs/backend) for tests and runs: started once per JVM in its own process
 * (Robolectric's Conscrypt breaks a JDK TLS server inside this JVM) on port 443 of the address that
 * the hosts file in surefire's argLine gives api.courierhub.example; its trust store is there too.
 */
object Backend {
    const val WORK_NO = "D1001"
    const val PHONE = "13800138000"
    const val PASSWORD = "Driver@1001"
    private var process: Process? = null

    /** The last SMS code the stand-in "sent" (it prints each one, as a phone would show it). */
    @Volatile
    var lastSmsCode: String? = null

    @Synchronized
    fun start() {
        if (process?.isAlive == true || listening()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cp = listOf("target/test-classes", "target/classes", File("target/test-classpath.txt").readText().trim())
            .joinToString(File.pathSeparator)
        val p = ProcessBuilder(java, "-cp", cp, "com.syrania.youxiaojiang.driver.stub.StubBackend", "--host", address())
            .redirectError(File("target/stub-backend.log"))
            .start()
        val out = p.inputStream.bufferedReader()
        check(out.readLine()?.startsWith("STUB READY") == true) { "stub backend did not start: see target/stub-backend.log" }
        Thread {
            out.forEachLine { line ->
                println("[stub] $line")
                Regex("^SMS CODE phone=\\S+ .*code=(\\d+)").find(line)?.let { lastSmsCode = it.groupValues[1] }
            }
        }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        process = p
    }

    /** Stops the stand-in (tests of the offline paths); the next reset() starts it again from the seed. */
    @Synchronized
    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
    }

    /** Back to the seed data. */
    fun reset() {
        start()
        val request = Request.Builder().url("https://api.courierhub.example/__stub/reset")
            .post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "reset: HTTP ${it.code}" } }
    }

    /** Logs the seed driver in through the app's own AuthApi and stores the session as the login screen would. */
    fun storeSession() {
        val resp = runBlocking {
            NetworkModule.authApi.passwordLogin(MobilePasswordLoginRequest(WORK_NO, PHONE, PASSWORD, "yxj", "driver"))
        }
        TokenStore.saveLogin(resp.token!!, resp.uid!!, resp.workNo, resp.phone, resp.name, resp.avatar, resp.role!!)
    }

    /** The loopback address that the hosts file (-Djdk.net.hosts.file) gives the backend's name. */
    private fun address(): String = InetAddress.getByName("api.courierhub.example").hostAddress

    private fun listening(): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(address(), 443), 500) }
    }.isSuccess
}
