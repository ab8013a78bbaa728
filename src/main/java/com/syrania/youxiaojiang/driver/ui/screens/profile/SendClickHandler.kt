/*
 * Sends the current draft as a text message to the open support session, then clears the draft and
 * reloads the message list. The handler is a () -> Unit, so it can be passed straight in as a
 * click callback. The login session is captured before the coroutine starts. It is checked against
 * TokenStore before and after a client request id is fetched from SupportChatRequestIdStore, and
 * the chat API is called only after both checks pass. Any non-cancellation failure is shown as a
 * toast.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.offline.SupportChatRequestIdStore
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SendClickHandler(
    private val scope: CoroutineScope,
    private val sessionId: MutableState<Long?>,
    private val draft: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val context: Context,
    private val activeForegroundReloads: MutableState<Int>,
    private val reloadSequence: MutableState<Long>,
    private val messages: MutableState<List<SupportMessage>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = sendMessage()

    private fun sendMessage() {
        // With no open session the handler returns before the sending flag is raised.
        val currentSessionId = sessionId.value ?: return
        val content = draft.value.trim()
        // This is captured at click time, so every later matches check compares against the
        // account that was active when the user pressed send.
        val session = TokenStore.captureSession()
        sending.value = true
        scope.launch {
            runCatching {
                if (!session.loggedIn || !TokenStore.matches(session)) {
                    throw IllegalStateException("登录状态已变化，请重新进入客服会话")
                }
                val requestId = withContext(Dispatchers.IO) {
                    SupportChatRequestIdStore.idFor(context, session, currentSessionId, content)
                }
                // The account may have changed while the request id was being loaded.
                if (!TokenStore.matches(session)) {
                    throw IllegalStateException("登录状态已变化，请重新进入客服会话")
                }
                NetworkModule.chatApi.send(
                    mapOf(
                        "sessionId" to currentSessionId,
                        "content" to content,
                        "msgType" to "text",
                        "clientRequestId" to requestId,
                    )
                )
                // This step is reached only when the send call did not throw, so the stored id is
                // marked complete only for a send that returned.
                withContext(Dispatchers.IO) {
                    SupportChatRequestIdStore.complete(context, session, currentSessionId, content, requestId)
                }
            }.onSuccess {
                draft.value = ""
                reloadSupportMessages(
                    activeForegroundReloads,
                    reloadSequence,
                    sessionId, messages, error, loading, currentSessionId, true, true,
                )
            }.onFailure {
                // Cancellation is rethrown so that it reaches the scope instead of turning into a
                // toast.
                if (it is CancellationException) throw it
                Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
            }
            // This runs after success and after any failure that is not a cancellation.
            sending.value = false
        }
    }
}
