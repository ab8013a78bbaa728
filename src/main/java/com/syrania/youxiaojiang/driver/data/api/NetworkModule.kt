/*
 * Builds one shared OkHttp and Retrofit stack for the driver app and lets the API host be swapped
 * at runtime. A validated override in runtimeApiBaseOverride is read by currentApiBase,
 * currentWsBase and the host-rewrite interceptor on every request. Interceptors run in the order
 * they are added. The URL is rewritten first. Then auth headers and a snapshot of the account
 * session are attached as a request tag. The expiry interceptor then reads that tag from the
 * response to decide whether to clear the session. The Retrofit service interfaces are created
 * lazily from the single retrofit instance.
 */
package com.syrania.youxiaojiang.driver.data.api

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.syrania.youxiaojiang.driver.data.SessionExpiry
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.InstallIdentityStore
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 极简手搓的网络单例。
 */
object NetworkModule {

    /** 后端生产基址 */
    const val BASE_URL = "https://api.courierhub.example/"

    /** WebSocket 基址 */
    const val WS_BASE  = "wss://api.courierhub.example/"

    /** 当前品牌标识 */
    const val BRAND = "yxj"

    /** 运行期覆盖 API base：为空使用 [BASE_URL]。 */
    @Volatile
    private var runtimeApiBaseOverride: String = ""

    private lateinit var appContext: Context
    fun init(ctx: Context) { appContext = ctx.applicationContext }

    /** 设置本次运行使用的 API base override（blank 清除） */
    fun setApiBaseOverrideForRuntime(base: String) {
        // A blank value clears the override. Any other value must pass the trusted-base check; if
        // it fails, the exception leaves the previous override in place.
        if (base.isBlank()) {
            runtimeApiBaseOverride = ""
            return
        }
        runtimeApiBaseOverride = normalizedTrustedDriverApiBaseOrNull(base)
            ?: throw IllegalArgumentException("服务线路不是受控安全地址")
    }

    /** 当前 WS 基址。 */
    fun currentWsBase(): String {
        val api = runtimeApiBaseOverride.ifBlank { BASE_URL }
        return api
            .trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") + "/"
    }

    /** 当前 API base。 */
    fun currentApiBase(): String = runtimeApiBaseOverride.ifBlank { BASE_URL }

    /** 自动注入 JWT + 必要请求头 */
    private val authInterceptor = Interceptor { chain ->
        val authRequest = TokenStore.captureRequestSession()
        val request = chain.request()
        val existingAuth = request.header("Authorization")
        // This is null when the captured session has no token, so such requests go out without an
        // Authorization header.
        val desiredAuth = authRequest.bearerToken?.let { "Bearer $it" }
        val newBuilder = request.newBuilder()
        // A caller-supplied header that differs from the current token gets a null session tag.
        // The expiry interceptor therefore skips it and cannot clear the current account.
        when {
            existingAuth == null -> {
                if (desiredAuth != null) {
                    newBuilder.header("Authorization", desiredAuth)
                }
                newBuilder.tag(DriverAccountSession::class.java, authRequest.account)
            }
            existingAuth == desiredAuth -> {
                newBuilder.tag(DriverAccountSession::class.java, authRequest.account)
            }
            else -> {
                // 旧会话或登出后的请求不得冒领新账号；用空 tag 显式覆盖 OkHttp 构建器继承。
                newBuilder.tag(DriverAccountSession::class.java, null)
            }
        }
        // header() replaces any earlier value of the same name, so these identity headers cannot
        // be duplicated by callers.
        newBuilder
            .header("X-Brand", BRAND)
            .header("X-Client", "android-driver")
            .header("X-Role", "driver")
            .also { builder ->
                mobileDeviceHeaders(
                    InstallIdentityStore.getOrCreate(),
                    "YXJ Driver Android",
                    "${Build.MANUFACTURER} ${Build.MODEL}",
                    "Android ${Build.VERSION.RELEASE}",
                    "2.1.31",
                ).forEach { (name, value) ->
                    builder.header(name, value)
                }
            }
        chain.proceed(newBuilder.build())
    }

    /** 日志拦截器 */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /** 读 runtimeApiBaseOverride，若有则改写请求 host/scheme/port。 */
    private val hostOverrideInterceptor = Interceptor { chain ->
        val base = runtimeApiBaseOverride
        val req = chain.request()
        // With no override, or an override that fails to parse, the request passes through
        // unchanged.
        if (base.isBlank()) {
            chain.proceed(req)
        } else {
            val normalizedBase = if (base.endsWith("/")) base else "$base/"
            val parsed = normalizedBase.toHttpUrlOrNull()
            if (parsed == null) {
                chain.proceed(req)
            } else {
                val newUrl = req.url.newBuilder()
                    .scheme(parsed.scheme)
                    .host(parsed.host)
                    .port(parsed.port)
                    .build()
                chain.proceed(req.newBuilder().url(newUrl).build())
            }
        }
    }

    /** 401/403 时清理仍匹配的会话并触发会话过期事件 */
    private val authExpiredInterceptor = Interceptor { chain ->
        val resp = chain.proceed(chain.request())
        // tag 来自请求构造时捕获的会话快照；响应返回时即使本地 token 已变更，
        // 也只允许一个仍匹配的响应触发相应会话清理。
        val path = resp.request.url.encodedPath
        // A 401 expires the session on any path, but a 403 does so only under /api/v2/driver/;
        // other codes yield null.
        val expiredMessage = when {
            resp.code == 401 -> "登录已过期，请重新登录"
            resp.code == 403 && path.startsWith("/api/v2/driver/") -> "当前账号不是配送员账号，请使用配送员账号重新登录"
            else -> null
        }
        // The tag is present only because this interceptor is registered after authInterceptor and
        // so sees the request that interceptor built.
        val requestSession = resp.request.tag(DriverAccountSession::class.java)
        if (expiredMessage != null && requestSession != null &&
            shouldExpireDriverSession(
                responseSession = requestSession,
                currentSession = TokenStore.captureSession(),
                httpCode = resp.code,
                path = path,
            )
        ) {
            // clearIfMatches yields null when the session has already changed, so the expiry event
            // fires only for the session actually cleared.
            TokenStore.clearIfMatches(requestSession)?.let { clearedSession ->
                SessionExpiry.trigger(clearedSession, expiredMessage)
            }
        }
        // The response is always returned unchanged; expiry handling never blocks or replaces it.
        resp
    }

    /**
     * The order of addInterceptor calls sets the order in which requests pass through them, and
     * the auth tagging and expiry checks depend on it.
     */
    val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(hostOverrideInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(authExpiredInterceptor)
            .addInterceptor(ApiUnwrapInterceptor())
            .addInterceptor(loggingInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * The base stays fixed at BASE_URL; per-request host changes come from
     * hostOverrideInterceptor, not from rebuilding Retrofit.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(driverApiGson()))
            .build()
    }

    /**
     * Each service proxy is created on first access and then reused.
     */
    val authApi: AuthApi by lazy { retrofit.create(AuthApi::class.java) }
    val orderApi: OrderApi by lazy { retrofit.create(OrderApi::class.java) }
    val driverApi: DriverApi by lazy { retrofit.create(DriverApi::class.java) }
    val driverP1Api: DriverP1Api by lazy { retrofit.create(DriverP1Api::class.java) }
    val driverServiceApi: DriverServiceApi by lazy { retrofit.create(DriverServiceApi::class.java) }
    val driverP2Api: DriverP2Api by lazy { retrofit.create(DriverP2Api::class.java) }
    val driverP3Api: DriverP3Api by lazy { retrofit.create(DriverP3Api::class.java) }
    val chatApi: ChatApi by lazy { retrofit.create(ChatApi::class.java) }
    val uploadApi: UploadApi by lazy { retrofit.create(UploadApi::class.java) }
    val mobileAppApi: MobileAppApi by lazy { retrofit.create(MobileAppApi::class.java) }
}

/**
 * In untyped Map or Object targets, whole numbers decode as Long and others as Double, so 3
 * becomes 3L and 3.5 stays 3.5 instead of every number becoming Double.
 */
fun driverApiGson(): Gson = GsonBuilder()
    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
    .create()

fun shouldExpireDriverSession(
    responseSession: DriverAccountSession,
    currentSession: DriverAccountSession,
    httpCode: Int,
    path: String,
): Boolean {
    // The request's snapshot must be logged in and still equal the current session, so a late
    // reply from an old login cannot log out a newer one.
    if (!responseSession.loggedIn || responseSession != currentSession) {
        return false
    }
    return httpCode == 401 || (httpCode == 403 && path.startsWith("/api/v2/driver/"))
}

private const val TRUSTED_API_DOMAIN = "courierhub.example"

// 远端服务地址只允许受控 HTTPS 域名；未知主机或端口返回 null。
fun normalizedTrustedDriverApiBaseOrNull(raw: String?): String? {
    // Null, empty or whitespace-only input, or input that does not parse as an HTTP URL, returns
    // null.
    val candidate = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val url = candidate.toHttpUrlOrNull() ?: return null
    val host = url.host.lowercase()
    // The leading dot in the suffix check accepts "x.courierhub.example" but rejects
    // "evilcourierhub.example".
    val trusted = host == TRUSTED_API_DOMAIN || host.endsWith(".$TRUSTED_API_DOMAIN")
    if (!trusted || url.scheme != "https" || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) {
        return null
    }
    if (url.encodedPath != "/" || url.query != null || url.fragment != null) return null
    return url.toString()
}
