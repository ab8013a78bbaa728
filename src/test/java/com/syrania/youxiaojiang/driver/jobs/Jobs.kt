package com.syrania.youxiaojiang.driver.jobs

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.DriverApp
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Steps shared by the job tests of the background work (issue 5). */
internal object Jobs {
    val app: DriverApp get() = ApplicationProvider.getApplicationContext()

    /** The seed driver's session is stored, then the app's own start runs again, as the next launch would. */
    fun startWithStoredSession() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Backend.reset()
        Backend.storeSession()
        app.onCreate()
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Polls [done], letting the main looper run in between. */
    fun waitUntil(what: String, timeoutMillis: Long = 15_000L, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            Thread.sleep(50L)
        }
    }

    /** Meets the constraints of the work the app queued under [uniqueName] and waits until all of it has finished. */
    fun runScheduledWork(uniqueName: String): List<WorkInfo> {
        val manager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        fun infos() = manager.getWorkInfosForUniqueWork(uniqueName).get()
        waitUntil("work $uniqueName") {
            infos().filter { it.state == WorkInfo.State.ENQUEUED }.forEach {
                if (it.runAttemptCount > 0) fail("work $uniqueName asked for a retry")
                driver.setAllConstraintsMet(it.id)
            }
            infos().let { all -> all.isNotEmpty() && all.all { it.state.isFinished } }
        }
        return infos()
    }

    /** HTTP status of a plain GET to the stand-in with [token], outside the app's client. */
    fun statusWithToken(path: String, token: String): Int =
        OkHttpClient().newCall(
            Request.Builder().url("https://api.courierhub.example/$path").header("Authorization", "Bearer $token").build(),
        ).execute().use { it.code }
}
