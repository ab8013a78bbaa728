/*
 * Keeps the driver's login state in SharedPreferences and guards every read and write with the
 * shared offline-queue lock. Each read decodes the whole preference map through
 * DriverStoredPreferencePolicy. A corrupt snapshot is wiped on the spot, except for the queued
 * logout tokens. A stored session generation moves forward on every token, uid or role change.
 * Callers can therefore capture a DriverAccountSession and later save or clear only while it still
 * matches. A separate in-memory login-attempt counter decides whether a finished login request may
 * still be written, and failed commits throw instead of reporting success.
 */
package com.syrania.youxiaojiang.driver.data.store

import android.content.Context
import android.content.SharedPreferences
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueuePersistence
import java.security.MessageDigest

/**
 * 配送员登录态存储
 *
 * - token / uid / role 是账号会话核心字段：任何值变化都会推进 generation，
 *   成功请求捕获得到的旧会话再也无法保存或清除当前账号。
 * - 保存整组字段时 commit 失败会直接抛错，避免 UI 误以为登录态已持久化。
 */
object TokenStore {

    private const val PREF = "yxj_driver_pref"
    private const val K_TOKEN = "token"
    private const val K_UID = "uid"
    private const val K_WORK_NO = "work_no"
    private const val K_PHONE = "phone"
    private const val K_NAME = "name"
    private const val K_AVATAR = "avatar"
    private const val K_ROLE = "role"
    private const val K_SESSION_GENERATION = "session_generation"
    private const val K_PENDING_LOGOUTS = "pending_session_logouts"

    /**
     * Assigned by init, which must run before any other member; until then every accessor throws
     * because the lateinit property is unset.
     */
    private lateinit var sp: SharedPreferences
    /**
     * Held in memory only, so it restarts at zero with the process; any id from beginLoginAttempt
     * stops being current once this moves.
     */
    private var loginAttemptGeneration: Long = 0L
    /**
     * Zero means no login attempt is running; otherwise it holds the id from the latest
     * beginLoginAttempt.
     */
    private var activeLoginAttempt: Long = 0L

    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    /**
     * Setters for token, uid and role advance the stored generation, so a session captured before
     * the write no longer matches; the profile setters below leave the generation alone.
     */
    var token: String?
        get() = synchronized(OfflineQueuePersistence.lock) { readStateUnlocked().token }
        set(v) = updateSessionValue { it.putString(K_TOKEN, v) }

    var uid: Long
        get() = synchronized(OfflineQueuePersistence.lock) { readStateUnlocked().uid }
        set(v) = updateSessionValue { it.putLong(K_UID, v) }

    var phone: String?
        get() = synchronized(OfflineQueuePersistence.lock) { readStateUnlocked().phone }
        set(v) = updateProfileValue { it.putString(K_PHONE, v) }

    /**
     * Read-only here; the work number is written only through saveLogin, trimmed, with a blank
     * value stored as absent.
     */
    fun getWorkNo(): String? =
        synchronized(OfflineQueuePersistence.lock) { readStateUnlocked().workNo }

    var name: String?
        get() = synchronized(OfflineQueuePersistence.lock) { readStateUnlocked().name }
        set(v) = updateProfileValue { it.putString(K_NAME, v) }

    var avatar: String?
        get() = synchronized(OfflineQueuePersistence.lock) { readStateUnlocked().avatar }
        set(v) = updateProfileValue { it.putString(K_AVATAR, v) }

    var role: String?
        get() = synchronized(OfflineQueuePersistence.lock) { readStateUnlocked().role }
        set(v) = updateSessionValue { it.putString(K_ROLE, v) }

    /**
     * True only when the stored token is non-blank, uid is positive and the role normalises to
     * driver, as computed in toSession.
     */
    fun isLoggedIn(): Boolean = captureSession().loggedIn

    /**
     * 保存全部登录字段，commit 失败即抛错。
     * 非 driver 角色直接拒绝；成功后推进会话世代，并移除同一令牌的待撤销记录。
     */
    fun saveLogin(
        token: String,
        uid: Long,
        workNo: String?,
        phone: String?,
        name: String?,
        avatar: String?,
        role: String,
    ) {
        require(token.isNotBlank()) { "登录令牌不能为空" }
        require(uid > 0L) { "配送员编号无效" }
        // The role is compared after trimming and lowercasing, so " Driver " passes, and the
        // literal "driver" is what gets stored.
        require(role.trim().lowercase() == "driver") { "配送员角色无效" }
        synchronized(OfflineQueuePersistence.lock) {
            val generation = DriverStoredPreferencePolicy.nextGeneration(readStateUnlocked().generation)
            // A fresh login with the same token supersedes any queued revocation of it, so those
            // entries are dropped and all others are kept.
            val retainedPendingDebts = pendingLogoutsUnlocked()
                .filterNot { it.tokenFingerprint == token.fingerprint() }
                .mapTo(linkedSetOf()) { it.encode() }
            // All fields and the new generation go into one commit, so a failed write keeps the
            // previous snapshot instead of leaving a half-saved login.
            if (!sp.edit()
                    .putString(K_TOKEN, token)
                    .putLong(K_UID, uid)
                    .putString(K_WORK_NO, workNo?.trim()?.takeIf(String::isNotBlank))
                    .putString(K_PHONE, phone)
                    .putString(K_NAME, name)
                    .putString(K_AVATAR, avatar)
                    .putString(K_ROLE, "driver")
                    .putLong(K_SESSION_GENERATION, generation)
                    .putStringSet(K_PENDING_LOGOUTS, retainedPendingDebts)
                    .commit()
            ) {
                // error throws IllegalStateException, so the caller never mistakes an unpersisted
                // login for a saved one.
                error("登录状态保存失败")
            }
        }
    }

    /**
     * Returns the new attempt id, which callers pass to saveLoginIfCurrent and finishLoginAttempt.
     */
    fun beginLoginAttempt(): Long = synchronized(OfflineQueuePersistence.lock) {
        loginAttemptGeneration = DriverLoginAttemptPolicy.next(loginAttemptGeneration)
        activeLoginAttempt = loginAttemptGeneration
        loginAttemptGeneration
    }

    /**
     * An id stays current only until a newer begin, a cancel or an account clear moves the
     * counter.
     */
    fun isLoginAttemptCurrent(attempt: Long): Boolean = synchronized(OfflineQueuePersistence.lock) {
        DriverLoginAttemptPolicy.isCurrent(loginAttemptGeneration, attempt)
    }

    /** 推进入口凭证代际，使飞行中的登录请求全部失去落盘资格。 */
    fun cancelLoginAttempts() = synchronized(OfflineQueuePersistence.lock) {
        // Clearing the active marker as well makes hasActiveLoginAttempt false at once.
        loginAttemptGeneration = DriverLoginAttemptPolicy.next(loginAttemptGeneration)
        activeLoginAttempt = 0L
    }

    /**
     * The marker is cleared only when the id is the active one, so an older attempt that finishes
     * late cannot hide a newer one still in flight.
     */
    fun finishLoginAttempt(attempt: Long) = synchronized(OfflineQueuePersistence.lock) {
        if (activeLoginAttempt == attempt) activeLoginAttempt = 0L
    }

    internal fun hasActiveLoginAttempt(): Boolean = synchronized(OfflineQueuePersistence.lock) {
        activeLoginAttempt > 0L
    }

    /** 仅当登录尝试仍为当前代际时保存登录；否则不写入并返回 false。 */
    fun saveLoginIfCurrent(
        attempt: Long, token: String, uid: Long, workNo: String?, phone: String?,
        name: String?, avatar: String?, role: String,
    ): Boolean = synchronized(OfflineQueuePersistence.lock) {
        // The check and the save share one hold of the lock, and the reentrant monitor lets
        // saveLogin lock again, so no cancel can slip between them; the require checks in
        // saveLogin still throw on bad input.
        if (!DriverLoginAttemptPolicy.isCurrent(loginAttemptGeneration, attempt)) return@synchronized false
        saveLogin(token, uid, workNo, phone, name, avatar, role)
        true
    }

    fun captureSession(): DriverAccountSession = synchronized(OfflineQueuePersistence.lock) {
        readStateUnlocked().toSession()
    }

    /**
     * The bearer token is withheld when the session is not logged in, but the account snapshot is
     * still returned for later matching.
     */
    internal fun captureRequestSession(): DriverAuthenticatedRequest = synchronized(OfflineQueuePersistence.lock) {
        val state = readStateUnlocked()
        val session = state.toSession()
        DriverAuthenticatedRequest(bearerToken = state.token.takeIf { session.loggedIn }, account = session)
    }

    /** 只清除客户端捕获的同一账号会话，防止慢速旧响应删除新登录。 */
    fun clearIfMatches(expected: DriverAccountSession): DriverAccountSession? =
        synchronized(OfflineQueuePersistence.lock) {
            // Only a logged-in snapshot equal to the stored session, generation included, triggers
            // the clear; the method returns null when nothing was cleared, or the logged-out
            // session otherwise.
            if (expected.loggedIn && readStateUnlocked().toSession() == expected) clearUnlocked() else null
        }

    internal fun persistPendingLogoutAndClear(request: DriverAuthenticatedRequest): DriverLogoutPreparation =
        synchronized(OfflineQueuePersistence.lock) {
            val token = request.bearerToken
            // A request whose bearer token does not match the fingerprint captured with it gets an
            // all-false result and nothing is written.
            if (token.isNullOrBlank() || token.fingerprint() != request.account.tokenFingerprint) {
                return@synchronized DriverLogoutPreparation(false, false, false, false)
            }
            val currentState = readStateUnlocked()
            val current = currentState.toSession()
            // The same token under another generation means it was saved again after capture, so
            // queuing its revocation would end the live login.
            if (current.loggedIn
                && current.tokenFingerprint == request.account.tokenFingerprint
                && current.generation != request.account.generation
            ) return@synchronized DriverLogoutPreparation(false, false, false, false)
            val pending = DriverPendingLogout(token, request.account.tokenFingerprint, request.account.generation)
            // The entry is added even when the account has since changed, so an old token is still
            // revoked later.
            val nextPending = (pendingLogoutsUnlocked() + pending)
                .mapTo(linkedSetOf()) { it.encode() }
            // Only a request captured from the very session still stored clears the account; any
            // newer login stays untouched.
            val accountChanged = current == request.account && current.loggedIn
            // New login requests may proceed when nobody is logged in or when this call has just
            // logged the account out.
            val nextLoginRequestsAdmitted = !current.loggedIn || accountChanged
            if (accountChanged) {
                // Moving the attempt counter stops in-flight logins from saving over this logout.
                loginAttemptGeneration = DriverLoginAttemptPolicy.next(loginAttemptGeneration)
                activeLoginAttempt = 0L
                val nextGeneration = DriverStoredPreferencePolicy
                    .nextGeneration(current.generation)
                // 一次事务同时清空账号字段并写入待撤销债务。
                if (!sp.edit().clear()
                        .putStringSet(K_PENDING_LOGOUTS, nextPending)
                        .putLong(K_SESSION_GENERATION, nextGeneration)
                        .commit()
                ) error("登录状态清理失败")
            } else {
                // 旧请求只补登记撤销债务；若它晚于新登录返回，绝不删除新账号。
                if (!sp.edit().putStringSet(K_PENDING_LOGOUTS, nextPending).commit()) {
                    error("待撤销会话保存失败")
                }
            }
            // The third argument is true on every path that reaches here, and each of those paths
            // has committed the pending entry.
            DriverLogoutPreparation(
                accountChanged,
                nextLoginRequestsAdmitted,
                true,
                nextLoginRequestsAdmitted,
            )
        }

    internal fun pendingLogouts(): List<DriverPendingLogout> =
        synchronized(OfflineQueuePersistence.lock) { pendingLogoutsUnlocked() }

    internal fun pendingLogoutDisposition(pending: DriverPendingLogout): PendingLogoutDisposition =
        synchronized(OfflineQueuePersistence.lock) {
            // GONE once the entry is no longer queued, for example after removePendingLogout or a
            // saveLogin with the same token.
            if (!pendingLogoutsUnlocked().contains(pending)) return@synchronized PendingLogoutDisposition.GONE
            val current = readStateUnlocked().toSession()
            // A queued token that is again the live session token must not be revoked.
            if (current.loggedIn && current.tokenFingerprint == pending.tokenFingerprint) {
                return@synchronized PendingLogoutDisposition.PROTECT_CURRENT_TOKEN
            }
            PendingLogoutDisposition.REVOKE
        }

    internal fun removePendingLogout(pending: DriverPendingLogout): Boolean =
        synchronized(OfflineQueuePersistence.lock) {
            val logouts = pendingLogoutsUnlocked()
            // Returns false without writing when the entry is already absent, so a repeated
            // removal does nothing.
            if (!logouts.contains(pending)) return@synchronized false
            val next = (logouts - pending).mapTo(linkedSetOf()) { it.encode() }
            if (!sp.edit().putStringSet(K_PENDING_LOGOUTS, next).commit()) {
                error("待撤销会话更新失败")
            }
            true
        }

    /** 登录态要求令牌非空、uid 有效且角色为 driver。 */
    private fun DriverStoredPreferenceState.toSession(): DriverAccountSession =
        DriverAccountSession(
            ownerUid = uid,
            generation = generation,
            tokenFingerprint = token.fingerprint(),
            role = role,
            loggedIn = !token.isNullOrBlank() && uid > 0L &&
                role?.trim()?.lowercase() == "driver",
        )

    private fun clearUnlocked(): DriverAccountSession {
        // Moving the attempt counter means no in-flight login can save over the cleared state.
        loginAttemptGeneration = DriverLoginAttemptPolicy.next(loginAttemptGeneration)
        activeLoginAttempt = 0L
        val generation = DriverStoredPreferencePolicy.nextGeneration(readStateUnlocked().generation)
        // 注销失败债务是设备级保障，不能随账号缓存一起丢失。
        val pending = pendingLogoutsUnlocked()
            .mapTo(linkedSetOf()) { it.encode() }
        if (!sp.edit()
                .clear()
                .putStringSet(K_PENDING_LOGOUTS, pending)
                .putLong(K_SESSION_GENERATION, generation)
                .commit()
        ) {
            error("登录状态清理失败")
        }
        // The returned logged-out session carries the new generation, so it never equals an older
        // snapshot.
        return DriverStoredPreferenceState(generation = generation).toSession()
    }

    fun matches(expected: DriverAccountSession): Boolean = synchronized(OfflineQueuePersistence.lock) {
        // captureSession takes the same monitor again, which works because JVM monitors are
        // reentrant.
        captureSession() == expected
    }

    fun clear() {
        synchronized(OfflineQueuePersistence.lock) {
            clearUnlocked()
        }
    }

    /**
     * The generation bump joins the caller's field changes in the same commit, and check throws
     * IllegalStateException if the commit fails.
     */
    private fun updateSessionValue(update: (SharedPreferences.Editor) -> SharedPreferences.Editor) {
        synchronized(OfflineQueuePersistence.lock) {
            val generation = DriverStoredPreferencePolicy.nextGeneration(readStateUnlocked().generation)
            check(
                update(sp.edit())
                    .putLong(K_SESSION_GENERATION, generation)
                    .commit()
            ) { "登录状态保存失败" }
        }
    }

    private fun updateProfileValue(update: (SharedPreferences.Editor) -> SharedPreferences.Editor) {
        synchronized(OfflineQueuePersistence.lock) {
            // Called only for its side effect, which resets a corrupt snapshot before the profile
            // write lands on it.
            readStateUnlocked()
            check(update(sp.edit()).commit()) { "账号资料保存失败" }
        }
    }

    /**
     * Returns the decoded state; on corruption it resets storage and returns a logged-out state at
     * the generation that follows the last valid one.
     */
    private fun readStateUnlocked(): DriverStoredPreferenceState = when (
        val decoded = DriverStoredPreferencePolicy.decode(sp.all)
    ) {
        is DriverStoredPreferenceDecode.Valid -> decoded.state
        is DriverStoredPreferenceDecode.Corrupt -> {
            // 保留已登记的设备注销债务，其余账号缓存按损坏快照原子关闭。
            val generation = DriverStoredPreferencePolicy
                .nextGeneration(decoded.lastValidGeneration)
            // Pending logouts are read from the raw map rather than the decoded state, so they
            // survive the corruption reset.
            val pending = pendingLogoutsUnlocked().mapTo(linkedSetOf()) { it.encode() }
            val persisted = sp.edit().clear()
                .putStringSet(K_PENDING_LOGOUTS, pending)
                .putLong(K_SESSION_GENERATION, generation)
                .commit()
            if (!persisted) error("损坏登录状态清理失败")
            DriverStoredPreferenceState(generation = generation)
        }
    }

    /**
     * A missing or non-set value gives an empty list; non-string or malformed entries are skipped
     * and duplicates removed.
     */
    private fun pendingLogoutsUnlocked(): List<DriverPendingLogout> =
        ((sp.all[K_PENDING_LOGOUTS] as? Set<*>) ?: emptySet<Any>())
            .mapNotNull { decodePendingLogout(it as? String) }
            .distinct()

    /**
     * The stored form is the generation, a bar, then the token's UTF-8 bytes in lowercase hex, so
     * token "ab" at generation 3 becomes "3|6162"; the fingerprint is recomputed on decode.
     */
    private fun DriverPendingLogout.encode() =
        "${sessionGeneration}|${token.encodeToByteArray().toHex()}"

    private fun decodePendingLogout(encoded: String?): DriverPendingLogout? {
        if (encoded == null) return null
        // Without a bar the whole string is parsed as the number, and a negative generation
        // rejects the entry.
        val sessionGeneration = encoded.substringBefore('|').toLongOrNull()
            ?.takeIf { it >= 0L } ?: return null
        // A missing bar leaves an empty hex part, which decodes to a blank token and rejects the
        // entry.
        val token = encoded.substringAfter('|', "").hexToByteArrayOrNull()
            ?.decodeToString()?.takeIf { it.isNotBlank() } ?: return null
        return DriverPendingLogout(
            token = token,
            tokenFingerprint = token.fingerprint(),
            sessionGeneration = sessionGeneration,
        )
    }

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes print unsigned, so -1 gives
     * "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun String.hexToByteArrayOrNull(): ByteArray? {
        // An odd length or any non-hex character yields null instead of throwing.
        if (length % 2 != 0 || any { it.digitToIntOrNull(16) == null }) return null
        // Each pair is parsed as 0 to 255 and then narrowed to a signed byte, so "ff" becomes -1.
        return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Null or blank maps to the empty string, so every tokenless session shares one fingerprint;
     * any other token gives its UTF-8 SHA-256 as 64 hex characters.
     */
    private fun String?.fingerprint(): String =
        if (isNullOrBlank()) ""
        else MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
}
