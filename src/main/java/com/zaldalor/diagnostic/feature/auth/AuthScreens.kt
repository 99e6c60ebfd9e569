/*
 * Draws the sign-in screens. Login keeps its own busy and error state and calls AuthRepository
 * directly. Register, verify, forgot and reset share one Navigator through NavigatorForm, so the
 * email typed on register or forgot reappears in the next screen's title. Every form goes through
 * AuthForm, which shows the busy text and the error below the fields, and each button reports
 * success only through a callback, leaving the next screen to the caller.
 */
package com.zaldalor.diagnostic.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zaldalor.diagnostic.Navigator
import com.zaldalor.diagnostic.data.AuthRepository
import kotlinx.coroutines.launch

/**
 * A failed login sets error, for example "wrong email or password", and the user stays on this
 * screen; only a null result calls onSuccess.
 */
@Composable
fun LoginScreen(repo: AuthRepository, onSuccess: () -> Unit, onRegister: () -> Unit, onForgot: () -> Unit) {
    // Fields take the MutableState itself so that Field can write the typed text back into it.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AuthForm("Sign in", busy, error) {
        Field("Email", email)
        Field("Password", password, secret = true)
        SubmitButton("Log in", busy) {
            // busy is set before launching, which disables the button at once and blocks a second
            // login while the first is in flight.
            busy = true
            scope.launch {
                error = repo.login(email.value, password.value)
                busy = false
                if (error == null) onSuccess()
            }
        }
        TextButton(onRegister) { Text("Create an account") }
        TextButton(onForgot) { Text("Forgot password?") }
    }
}

/**
 * navigator.register stores the email before calling the service, and onVerifyOtp runs only after
 * the service accepts the registration.
 */
@Composable
fun RegisterScreen(navigator: Navigator, onLogin: () -> Unit, onVerifyOtp: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    NavigatorForm("Create an account", navigator, onLogin) {
        Field("Email", email)
        Field("Password", password, secret = true)
        SubmitButton("Register", navigator.busy) { navigator.register(email.value, password.value, onVerifyOtp) }
    }
}

@Composable
fun VerifyOtpScreen(navigator: Navigator, onLogin: () -> Unit, onSuccess: () -> Unit) {
    val code = remember { mutableStateOf("") }
    // The title reads the email kept by the last register or forgot call, or shows it empty if
    // neither ran.
    NavigatorForm("Enter the code sent to ${navigator.email}", navigator, onLogin) {
        Field("Code", code)
        SubmitButton("Verify", navigator.busy) { navigator.verify(code.value, onSuccess) }
    }
}

@Composable
fun ForgotPasswordScreen(navigator: Navigator, onLogin: () -> Unit, onReset: () -> Unit) {
    val email = remember { mutableStateOf("") }
    NavigatorForm("Forgot password", navigator, onLogin) {
        Field("Email", email)
        SubmitButton("Send reset code", navigator.busy) { navigator.forgot(email.value, onReset) }
    }
}

@Composable
fun ResetPasswordScreen(navigator: Navigator, onLogin: () -> Unit, onNeedsForgot: () -> Unit) {
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    NavigatorForm("Reset the password of ${navigator.email}", navigator, onLogin) {
        Field("Reset code", code)
        Field("New password", password, secret = true)
        // onLogin is also the success callback, so a reset that succeeds returns to login.
        SubmitButton("Reset password", navigator.busy) { navigator.reset(code.value, password.value, onLogin) }
        TextButton(onNeedsForgot) { Text("Request a new code") }
    }
}

/** A form of a screen that [navigator] drives; it starts with no error and ends with a way back to login. */
@Composable
private fun NavigatorForm(title: String, navigator: Navigator, onLogin: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Runs once when the form enters composition, so an error left by an earlier Navigator screen
    // is cleared while one from this screen's own submit stays shown.
    LaunchedEffect(Unit) { navigator.error = null }
    AuthForm(title, navigator.busy, navigator.error) {
        content()
        TextButton(onLogin) { Text("Back to login") }
    }
}

/**
 * busy and error come from the caller, so this layout serves both Login's own state and
 * Navigator's state.
 */
@Composable
private fun AuthForm(title: String, busy: Boolean, error: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
        if (busy) Text("Please wait…")
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * secret masks the shown text but keeps the real value in the state.
 */
@Composable
private fun Field(label: String, value: MutableState<String>, secret: Boolean = false) = OutlinedTextField(
    value.value,
    { value.value = it },
    label = { Text(label) },
    singleLine = true,
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
)

/**
 * Disabled while busy, so the same request cannot be sent twice.
 */
@Composable
private fun SubmitButton(text: String, busy: Boolean, onClick: () -> Unit) =
    Button(onClick, enabled = !busy) { Text(text) }
