/*
 * Wraps each sign-in endpoint of AuthApi as a suspend call that yields null or a failure message
 * instead of throwing. On success, login and verifyOtp also store the returned token and email
 * through SessionManager. logout posts the token on a background thread.
 */
package com.zaldalor.diagnostic.data

import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The sign-in calls. Each returns null on success, or the message that tells why it failed. */
class AuthRepository(private val api: AuthApi) {
    suspend fun login(email: String, password: String) =
        call("/login", "email" to email, "password" to password, onReply = ::startSession)

    suspend fun register(email: String, password: String) =
        call("/register", "email" to email, "password" to password)

    suspend fun verifyOtp(email: String, code: String) =
        call("/verify", "email" to email, "code" to code, onReply = ::startSession)

    suspend fun forgotPassword(email: String) = call("/forgot", "email" to email)

    suspend fun resetPassword(email: String, code: String, password: String) =
        call("/reset", "email" to email, "code" to code, "password" to password)

    /** Tells the service, in the background, to drop the current session's token. */
    fun logout() {
        val token = SessionManager.session?.token ?: return
        // Because this runs on a daemon thread inside runCatching, logout never waits on the
        // service and ignores any failure. It leaves SessionManager untouched.
        thread(isDaemon = true) { runCatching { api.post("/logout", "token" to token) } }
    }

    /**
     * getValue throws when token or email is absent, and call turns that into a failure message,
     * so a reply without both never counts as success.
     */
    private fun startSession(reply: JsonObject) = SessionManager.save(
        Session(reply.getValue("token").jsonPrimitive.content, reply.getValue("email").jsonPrimitive.content),
    )

    /**
     * Runs on Dispatchers.IO because post blocks. An exception with no message, such as the
     * refused connection in the tests, yields the fixed text.
     */
    private suspend fun call(path: String, vararg fields: Pair<String, String>, onReply: (JsonObject) -> Unit = {}) =
        withContext(Dispatchers.IO) {
            try {
                onReply(api.post(path, *fields))
                null
            } catch (e: Exception) {
                e.message ?: "sign-in service unreachable"
            }
        }
}
