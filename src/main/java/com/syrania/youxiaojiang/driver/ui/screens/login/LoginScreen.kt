/*
 * Renders the driver login screen with two modes, SMS code and password, and runs the network
 * login behind them. The composable keeps the form in remembered state. On submit it validates the
 * work number and phone, opens a login attempt through TokenStore and launches a coroutine. The
 * SMS path goes through loginWithSmsCode and the password path through LoginAttemptCoroutine.
 * doLogin and doSmsLogin each call the auth API and drop responses whose attempt is no longer
 * current, then check the role and verified identity before handing off to persistLogin.
 * persistLogin rechecks identity against the request and saves only a current attempt; only after
 * that does it start chat and the pending queues.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.DriverApp
import com.syrania.youxiaojiang.driver.data.api.MobileLoginResponse
import com.syrania.youxiaojiang.driver.data.api.MobilePasswordLoginRequest
import com.syrania.youxiaojiang.driver.data.api.MobileSmsCodeRequest
import com.syrania.youxiaojiang.driver.data.api.MobileSmsLoginRequest
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.data.ws.ChatWs
import com.syrania.youxiaojiang.driver.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录(支持验证码登录 + 密码登录两种方式)
 */

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Initial work number and phone come from TokenStore, but remember runs the initializer only
    // on first composition, so later store changes do not refill the fields. Each value keeps both
    // its MutableState holder and a delegated var: the var is read in the UI, and the holder is
    // what gets passed to the suspend helpers below.
    val workNoState = remember { mutableStateOf(TokenStore.getWorkNo().orEmpty()) }
    var workNo by workNoState
    val phoneState = remember { mutableStateOf(TokenStore.phone.orEmpty()) }
    var phone by phoneState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val smsCodeState = remember { mutableStateOf("") }
    var smsCode by smsCodeState
    // loading marks a login request in flight and smsSending a code request; either one disables
    // the work number and phone fields and the send-code button.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val smsSendingState = remember { mutableStateOf(false) }
    var smsSending by smsSendingState
    var showPw by remember { mutableStateOf(false) }
    var smsMode by remember { mutableStateOf(true) } // 默认验证码登录
    // Seconds left before another code may be requested; 0 allows a new request, and any positive
    // value becomes the button label.
    val countdownState = remember { mutableStateOf(0) }
    var countdown by countdownState

    // Keyed on Unit, so the effect starts once when the screen enters composition and its dispose
    // runs once when it leaves.
    DisposableEffect(Unit, effect = loginScreenDisposeEffect)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(YxjColor.gradStart, YxjColor.gradMid, YxjColor.gradEnd),
                ),
            )
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(64.dp))

        // Header: 圆形白色背景 + 品牌色卡车 icon
        Box(
            modifier = Modifier
                .size(110.dp)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.LocalShipping,
                contentDescription = "配送员",
                modifier = Modifier.size(64.dp),
                tint = YxjColor.primary,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "速配通配送服务端",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "配送服务",
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 11.sp,
            letterSpacing = 4.sp,
        )
        Spacer(Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.2f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text("使命必达 · 安全送达", color = Color.White, fontSize = 12.sp)
        }

        Spacer(Modifier.height(40.dp))

        // 登录方式切换 tab
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White.copy(alpha = 0.18f))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tab taps are ignored while a login is in flight, so the mode cannot switch under a
            // running request.
            LoginTab(
                text = "验证码登录",
                selected = smsMode,
                modifier = Modifier.weight(1f),
                onClick = { if (!loading) smsMode = true },
            )
            LoginTab(
                text = "密码登录",
                selected = !smsMode,
                modifier = Modifier.weight(1f),
                onClick = { if (!loading) smsMode = false },
            )
        }

        Spacer(Modifier.height(20.dp))

        // Input is filtered on every keystroke, e.g. typing "ab-12 c" leaves "ab12c". The error
        // flag stays off for an empty field and turns on only when isValidWorkNo rejects a
        // non-empty value.
        OutlinedTextField(
            value = workNo,
            onValueChange = { v ->
                // 只保留字母、数字和下划线, 最多 20 位
                val cleaned = v.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' }.take(20)
                workNo = cleaned
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && !smsSending,
            label = { Text("工号", color = Color.White.copy(alpha = 0.7f)) },
            leadingIcon = { Icon(Icons.Default.Person, null, tint = Color.White.copy(alpha = 0.7f)) },
            supportingText = { Text("将主管分配给您的工号填入", color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp) },
            isError = workNo.isNotEmpty() && !DriverLoginContract.isValidWorkNo(workNo),
            singleLine = true,
            colors = loginFieldColors(),
        )

        Spacer(Modifier.height(14.dp))

        // The length check runs on the raw input before non-digits are stripped, so an edit longer
        // than 11 characters is discarded whole rather than truncated.
        OutlinedTextField(
            value = phone,
            onValueChange = { v -> if (v.length <= 11) phone = v.filter { it.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && !smsSending,
            label = { Text("手机号", color = Color.White.copy(alpha = 0.7f)) },
            leadingIcon = { Icon(Icons.Default.Smartphone, null, tint = Color.White.copy(alpha = 0.7f)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            colors = loginFieldColors(),
        )

        Spacer(Modifier.height(14.dp))

        if (smsMode) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Digits only, at most 6; combined with the submit check of at least 4, an
                // accepted code has 4 to 6 digits.
                OutlinedTextField(
                    value = smsCode,
                    onValueChange = { v -> smsCode = v.filter { it.isDigit() }.take(6) },
                    modifier = Modifier.weight(1f),
                    label = { Text("验证码", color = Color.White.copy(alpha = 0.7f)) },
                    leadingIcon = { Icon(Icons.Default.Sms, null, tint = Color.White.copy(alpha = 0.7f)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = loginFieldColors(),
                )
                Spacer(Modifier.width(10.dp))
                // The send button is live only with no countdown running and no login or code
                // request in flight.
                val canSend = countdown == 0 && !loading && !smsSending
                Box(
                    modifier = Modifier
                        .height(52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (canSend) Color.White.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.08f),
                        )
                        .clickable(enabled = canSend) {
                            if (!DriverLoginContract.isValidWorkNo(workNo)) {
                                Toast.makeText(ctx, "请输入3-20位工号，只能包含字母、数字和下划线", Toast.LENGTH_SHORT).show(); return@clickable
                            }
                            if (phone.length != 11) {
                                Toast.makeText(ctx, "请填写正确手机号", Toast.LENGTH_SHORT).show(); return@clickable
                            }
                            // smsSending is set inside the click handler itself, before launching,
                            // so the button is already disabled on the next recomposition even if
                            // the coroutine has not started.
                            smsSending = true
                            scope.launch {
                                // The MutableState holders themselves are passed, not their
                                // current values, so the helper works on the same state the screen
                                // reads.
                                sendSmsCodeWithCountdown(ctx, workNoState, phoneState, smsSendingState, countdownState)
                            }
                        }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Label precedence: a pending request with no countdown shows the sending
                    // text; a running countdown shows its seconds, e.g. 45 shows "45s"; otherwise
                    // the default prompt.
                    val txt = when {
                        smsSending && countdown == 0 -> "发送中"
                        countdown > 0 -> "${countdown}s"
                        else -> "获取验证码"
                    }
                    Text(txt, color = if (canSend) Color.White else Color.White.copy(alpha = 0.55f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        } else {
            // This field has no enabled flag and cuts input to 32 characters; the minimum of 4 is
            // enforced only on submit.
            OutlinedTextField(
                value = password,
                onValueChange = { v -> password = v.take(32) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码", color = Color.White.copy(alpha = 0.7f)) },
                leadingIcon = { Icon(Icons.Default.Lock, null, tint = Color.White.copy(alpha = 0.7f)) },
                trailingIcon = {
                    IconButton(onClick = { showPw = !showPw }) {
                        Icon(
                            if (showPw) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = null,
                            tint = Color.White.copy(alpha = 0.7f),
                        )
                    }
                },
                visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                colors = loginFieldColors(),
            )
        }

        Spacer(Modifier.height(28.dp))

        YxjGradientButton(
            text = if (loading) "处理中…" else "登 录",
            onClick = {
                if (!DriverLoginContract.isValidWorkNo(workNo)) {
                    Toast.makeText(ctx, "请输入3-20位工号，只能包含字母、数字和下划线", Toast.LENGTH_SHORT).show(); return@YxjGradientButton
                }
                if (phone.length != 11) {
                    Toast.makeText(ctx, "请填写正确手机号", Toast.LENGTH_SHORT).show(); return@YxjGradientButton
                }
                if (smsMode) {
                    if (smsCode.length < 4) { Toast.makeText(ctx, "请输入验证码", Toast.LENGTH_SHORT).show(); return@YxjGradientButton }
                    // A new attempt id is taken before the request starts. The login helpers check
                    // it against TokenStore afterwards, and a response whose attempt is no longer
                    // current neither shows a toast nor saves a session.
                    val loginAttempt = TokenStore.beginLoginAttempt()
                    // loading is set synchronously so the button, tabs and fields disable before
                    // the coroutine runs.
                    loading = true
                    scope.launch {
                        // 仅本次登录尝试成功才跳主页
                        loginWithSmsCode(ctx, loginAttempt, workNoState, phoneState, smsCodeState, loadingState, onLoggedIn)
                    }
                } else {
                    if (password.length < 4) { Toast.makeText(ctx, "请输入密码", Toast.LENGTH_SHORT).show(); return@YxjGradientButton }
                    val loginAttempt = TokenStore.beginLoginAttempt()
                    loading = true
                    scope.launch {
                        // The password path gets the same attempt id and state holders that the
                        // SMS path passes to loginWithSmsCode.
                        LoginAttemptCoroutine(loginAttempt, onLoggedIn, ctx, workNoState, phoneState, passwordState, loadingState).run()
                    }
                }
            },
            enabled = !loading,
        )

        Spacer(Modifier.height(40.dp))
        Text(
            "© 速配通 · 同城配送 · 上门服务 · v2.1.31",
            color = Color.White.copy(alpha = 0.4f),
            fontSize = 10.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * A tab shows a white pill with bold brand-colored text when selected and stays transparent over
 * the gradient otherwise; the caller decides whether a click is honored.
 */
@Composable
private fun LoginTab(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) Color.White else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) YxjColor.primary else Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * Shared field colors for the gradient background: text, cursor and focused border in white, and
 * the unfocused border at half opacity.
 */
@Composable
private fun loginFieldColors(): TextFieldColors {
    val w = Color.White
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = w,
        unfocusedTextColor = w,
        cursorColor = w,
        focusedBorderColor = w,
        unfocusedBorderColor = w.copy(alpha = 0.5f),
    )
}

/**
 * Password login that returns true only when persistLogin saved the session; every failure path
 * shows its own toast or stays silent for a stale attempt, and returns false.
 */
internal suspend fun doLogin(ctx: Context, workNo: String, phone: String, password: String, loginAttempt: Long): Boolean {
    val req = MobilePasswordLoginRequest(
        workNo = workNo,
        phone = phone,
        password = password,
        company = "yxj",
        client = "driver",
    )
    // Checks run in this order after the call: stale attempt, missing token, role, then verified
    // identity. A require failure thrown inside persistLogin is still inside this try and ends in
    // the catch below as a toast.
    return try {
        val resp = NetworkModule.authApi.passwordLogin(req)
        // A stale response returns false without any toast, so an abandoned attempt never reports
        // an error over a newer one.
        if (!TokenStore.isLoginAttemptCurrent(loginAttempt)) return false
        if (!resp.token.isNullOrBlank()) {
            var pendingPlatformRole: String? = null
            val role = resolveLoginRole(resp).also { pendingPlatformRole = it }
            if (!DriverLoginContract.isAllowedRole(role)) {
                Toast.makeText(ctx, driverRoleDeniedMessage(role), Toast.LENGTH_LONG).show()
                return false
            }
            // Any exception from requireVerifiedIdentity is shown as its message and turned into
            // false; otherwise its result becomes the uid to store.
            val verifiedUid = runCatching {
                DriverLoginContract.requireVerifiedIdentity(resp.token, resp.uid, pendingPlatformRole)
            }.onFailure {
                Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show()
            }.getOrNull() ?: return false
            persistLogin(resp, workNo, phone, pendingPlatformRole!!, verifiedUid, loginAttempt)
        } else {
            Toast.makeText(ctx, "登录失败: 账号或密码错误", Toast.LENGTH_SHORT).show()
            false
        }
    } catch (e: Exception) {
        // The exception message is cut to 60 characters, and the toast is skipped when the attempt
        // is already stale.
        if (TokenStore.isLoginAttemptCurrent(loginAttempt)) Toast.makeText(ctx, "登录失败: ${e.message?.take(60)}", Toast.LENGTH_SHORT).show()
        false
    }
}

/**
 * Requests a login code. Unlike the login calls it takes no attempt id, so its toasts always show.
 * It returns true only when isSuccessfulLoginSmsResponse accepts the raw response map.
 */
internal suspend fun doSmsCode(ctx: Context, workNo: String, phone: String): Boolean {
    return try {
        val resp = NetworkModule.authApi.smsCode(
            MobileSmsCodeRequest(
                workNo = workNo,
                phone = phone,
                company = "yxj",
                scene = "mobile_login",
                client = "driver",
            ),
        )
        if (!isSuccessfulLoginSmsResponse(resp)) {
            // On rejection, a server msg that is not a String falls back to the fixed failure
            // text.
            val msg = resp["msg"] as? String
            Toast.makeText(ctx, msg ?: "验证码发送失败", Toast.LENGTH_SHORT).show()
            return false
        }
        // Success text precedence: a non-blank tip, then a non-blank msg, then a fixed default.
        val tip = (resp["tip"] as? String)?.takeIf { it.isNotBlank() }
            ?: (resp["msg"] as? String)?.takeIf { it.isNotBlank() }
            ?: "验证码已发送，请查收短信"
        Toast.makeText(ctx, tip, Toast.LENGTH_SHORT).show()
        true
    } catch (e: Exception) {
        Toast.makeText(ctx, "验证码发送失败: ${e.message?.take(60)}", Toast.LENGTH_SHORT).show()
        false
    }
}

/**
 * Same flow and ordering as doLogin against the SMS endpoint. The one difference is on a missing
 * token: a non-blank server error replaces the default expired-code message.
 */
internal suspend fun doSmsLogin(ctx: Context, workNo: String, phone: String, code: String, loginAttempt: Long): Boolean {
    val req = MobileSmsLoginRequest(
        workNo = workNo,
        phone = phone,
        code = code,
        company = "yxj",
        client = "driver",
    )
    return try {
        val resp = NetworkModule.authApi.smsLogin(req)
        if (!TokenStore.isLoginAttemptCurrent(loginAttempt)) return false
        if (!resp.token.isNullOrBlank()) {
            var pendingPlatformRole: String? = null
            val role = resolveLoginRole(resp).also { pendingPlatformRole = it }
            if (!DriverLoginContract.isAllowedRole(role)) {
                Toast.makeText(ctx, driverRoleDeniedMessage(role), Toast.LENGTH_LONG).show()
                return false
            }
            val verifiedUid = runCatching {
                DriverLoginContract.requireVerifiedIdentity(resp.token, resp.uid, pendingPlatformRole)
            }.onFailure {
                Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show()
            }.getOrNull() ?: return false
            persistLogin(resp, workNo, phone, pendingPlatformRole!!, verifiedUid, loginAttempt)
        } else {
            val err = resp.error?.takeIf { it.isNotBlank() } ?: "验证码错误或已过期"
            Toast.makeText(ctx, "登录失败: $err", Toast.LENGTH_SHORT).show()
            false
        }
    } catch (e: Exception) {
        if (TokenStore.isLoginAttemptCurrent(loginAttempt)) Toast.makeText(ctx, "登录失败: ${e.message?.take(60)}", Toast.LENGTH_SHORT).show()
        false
    }
}

/**
 * Matches the role case-insensitively after trimming, e.g. " Staff " gives the staff label. Null
 * or empty gives the unrecognized label, and any other role is shown trimmed in its own case, e.g.
 * "Admin " becomes "Admin".
 */
private fun driverRoleDeniedMessage(role: String?): String {
    val label = when (role?.trim()?.lowercase()) {
        "staff" -> "员工"
        "partner" -> "合作商"
        "customer" -> "顾客"
        null, "" -> "未识别"
        else -> role!!.trim()
    }
    return "登录失败: 当前账号是${label}账号，请联系管理员核对工号与配送员权限"
}

/**
 * Blank or whitespace-only roles become null, so callers see either a trimmed non-blank role or
 * null.
 */
private fun resolveLoginRole(resp: MobileLoginResponse): String? {
    return resp.role?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Throws IllegalArgumentException with a user-facing message on any failed check. The request
 * values must pass on their own: the work number through isValidWorkNo, and the phone as 11 digits
 * starting with 1. Response values are compared only when present and non-blank, the work number
 * ignoring case and the phone exactly. The returned identity always uses the trimmed request
 * values, so a response "AB12" for request "ab12" passes and "ab12" is kept.
 */
internal fun verifiedDriverLoginIdentity(
    requestedWorkNo: String,
    requestedPhone: String,
    responseWorkNo: String?,
    responsePhone: String?,
): DriverLoginIdentity {
    val workNo = requestedWorkNo.trim()
    val phone = requestedPhone.trim()
    require(DriverLoginContract.isValidWorkNo(workNo)) { "登录工号无效" }
    require(phone.matches(Regex("^1\\d{10}$"))) { "登录手机号无效" }
    responseWorkNo?.trim()?.takeIf { it.isNotBlank() }?.let {
        require(it.equals(workNo, ignoreCase = true)) { "登录响应工号与本次请求不一致" }
    }
    responsePhone?.trim()?.takeIf { it.isNotBlank() }?.let {
        require(it == phone) { "登录响应手机号与本次请求不一致" }
    }
    return DriverLoginIdentity(workNo = workNo, phone = phone)
}

private fun persistLogin(
    resp: MobileLoginResponse,
    workNo: String,
    phone: String,
    role: String,
    uid: Long,
    loginAttempt: Long,
): Boolean {
    // Rejects a zero or negative uid and any role the contract does not allow, before anything is
    // saved.
    require(uid > 0L && DriverLoginContract.isAllowedRole(role)) { "配送员登录身份无效" }
    val verifiedIdentity = verifiedDriverLoginIdentity(
        requestedWorkNo = workNo,
        requestedPhone = phone,
        responseWorkNo = resp.workNo,
        responsePhone = resp.phone,
    )
    // The callers reach this only after checking that the token is non-blank, so requireNotNull
    // holds here.
    val token = requireNotNull(resp.token)
    // The attempt id goes into the save. When it reports false, nothing below runs, so chat and
    // the queues start only for a saved session.
    val saved = TokenStore.saveLoginIfCurrent(
        attempt = loginAttempt,
        token = token,
        uid = uid,
        workNo = verifiedIdentity.workNo,
        phone = verifiedIdentity.phone,
        // 优先 name, 为空时用 nickname
        name = resp.name ?: resp.nickname,
        avatar = resp.avatar,
        role = role,
    )
    if (!saved) return false
    // Chat is reset, acquired and connected in that order, then the evidence, location and
    // task-event queues are scheduled on the application instance.
    ChatWs.resetRetry()
    ChatWs.acquire()
    ChatWs.connect()
    PendingEvidenceQueue.schedule(DriverApp.instance)
    PendingLocationQueue.schedule(DriverApp.instance)
    PendingTaskEventQueue.schedule(DriverApp.instance)
    return true
}

/**
 * Accepts only a numeric code equal to zero or a string code that is "0" after trimming, and
 * requires sent to be the Boolean true. For example, code 0 or 0.0 with sent true passes, while
 * code "0" with sent "true" fails. Non-finite numbers become null through takeIf and never equal
 * 0.0.
 */
fun isSuccessfulLoginSmsResponse(response: Map<String, *>): Boolean {
    val codeOk = when (val raw = response["code"]) {
        is Number -> raw.toDouble().takeIf { it.isFinite() } == 0.0
        is String -> raw.trim() == "0"
        else -> false
    }
    return codeOk && response["sent"] == true
}
