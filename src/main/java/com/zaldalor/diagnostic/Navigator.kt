/*
 * Runs each sign-in step as a coroutine in the given scope and turns its result into Compose state
 * that the screens read. register and forgot record the email first, and verify and reset reuse
 * it, so one of those two must run before the step that follows it.
 */
package com.zaldalor.diagnostic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldalor.diagnostic.data.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the register, verify, forgot and reset calls in [scope], carries the email from one
 * screen to the next, and holds the busy state and the last error for those screens.
 */
class Navigator(private val authRepo: AuthRepository, private val scope: CoroutineScope) {
    var email by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)

    fun register(email: String, password: String, onDone: () -> Unit) {
        this.email = email
        run(onDone) { authRepo.register(email, password) }
    }

    fun verify(code: String, onDone: () -> Unit) = run(onDone) { authRepo.verifyOtp(email, code) }

    fun forgot(email: String, onDone: () -> Unit) {
        this.email = email
        run(onDone) { authRepo.forgotPassword(email) }
    }

    fun reset(code: String, password: String, onDone: () -> Unit) =
        run(onDone) { authRepo.resetPassword(email, code, password) }

    /**
     * Clears the last error and sets busy before launching. onDone runs only when call returns
     * null, so a returned message keeps the user on the same screen.
     */
    private fun run(onDone: () -> Unit, call: suspend () -> String?) {
        busy = true
        error = null
        scope.launch {
            error = call()
            busy = false
            if (error == null) onDone()
        }
    }
}
