/*
 * Runs once per process at startup: it records the static instance, initializes local stores,
 * networking and the chat socket, starts the logout retry and registers push. Only when a driver
 * is already logged in does it also take a socket reference, connect, and schedule the evidence,
 * location and task-event offline queues.
 */
package com.syrania.youxiaojiang.driver

import android.app.Application
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import com.syrania.youxiaojiang.driver.data.session.retryPendingDriverLogoutsInBackground
import com.syrania.youxiaojiang.driver.data.store.DriverNotificationPreferenceStore
import com.syrania.youxiaojiang.driver.data.store.InstallIdentityStore
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.data.ws.ChatWs
import com.syrania.youxiaojiang.driver.util.PushManager

/**
 * 司机端 Application。
 *
 * 进程生命周期单例，在这里完成初始化：
 *
 *  - 本地存储（[TokenStore] / [InstallIdentityStore] / [DriverNotificationPreferenceStore]）
 *  - 网络模块（[NetworkModule]）
 *  - ChatWs 单例（[ChatWs]）
 *  - PushManager 注册
 *
 * 启动时会在后台重试之前未完成的登出。
 */
class DriverApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this

        // TokenStore must be initialized here, before the isLoggedIn check below reads it.
        TokenStore.init(this)
        InstallIdentityStore.init(this)
        DriverNotificationPreferenceStore.init(this)
        NetworkModule.init(this)
        ChatWs.initialize(this)
        retryPendingDriverLogoutsInBackground()

        // 推送通道注册
        PushManager.register(this)

        if (TokenStore.isLoggedIn()) {
            // 已登录：占住一次 ws 引用并连接，同时调度离线队列
            ChatWs.acquire()
            ChatWs.connect()
            PendingEvidenceQueue.schedule(this)
            PendingLocationQueue.schedule(this)
            PendingTaskEventQueue.schedule(this)
        }
    }

    companion object {
        /**
         * Reading this lateinit before onCreate has run throws, and the private setter makes
         * onCreate its only writer.
         */
        lateinit var instance: DriverApp
            private set
    }
}
