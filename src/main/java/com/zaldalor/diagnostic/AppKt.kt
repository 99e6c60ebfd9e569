/*
 * Root composable that picks one screen from a single remembered screen value and swaps it through
 * callbacks passed to each screen. The first screen is onboarding or login, chosen by a stored
 * preference flag. Login and logout use one shared AuthRepository. The register, OTP and password
 * screens share one Navigator, built over that repository and a coroutine scope tied to this
 * composition. The container and core services are provided as composition locals around the
 * themed content.
 */
package com.zaldalor.diagnostic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.zaldalor.diagnostic.feature.auth.ForgotPasswordScreen
import com.zaldalor.diagnostic.feature.auth.LoginScreen
import com.zaldalor.diagnostic.feature.auth.RegisterScreen
import com.zaldalor.diagnostic.feature.auth.ResetPasswordScreen
import com.zaldalor.diagnostic.feature.auth.VerifyOtpScreen
import com.zaldalor.diagnostic.feature.session.SessionInitializer
import com.zaldalor.diagnostic.feature.home.HomeScreen
import com.zaldalor.diagnostic.feature.onboarding.OnboardingScreen
import com.zaldalor.diagnostic.feature.system.SystemInsets
import com.zaldalor.diagnostic.di.AppContainer
import com.zaldalor.diagnostic.di.LocalAppContainer
import com.zaldalor.diagnostic.core.services.CoreServices
import com.zaldalor.diagnostic.core.services.LocalCoreServices
import com.zaldalor.diagnostic.ui.theme.AppTheme
import com.zaldalor.diagnostic.data.AuthRepository
import com.zaldalor.diagnostic.data.SessionManager

@Composable
fun App(container: AppContainer) {
    // Initializes the session store once, on first composition
    remember {
       SessionInitializer.initialize(container.session.store)
    }
    // Remembered so every screen and the logout callback use this same repository instance across
    // recompositions.
    val authRepo = remember { AuthRepository(container.api) }
    val isFirstRun = remember {
        // Any stored value other than "1" counts as a first run. This is read only once, so
        // writing the flag later does not change isFirstRun, and onFinished sets the screen
        // itself.
        container.preferences.get("onboarding_seen") != "1"
    }
    // Held as state through the delegate, so assigning screen in a callback recomposes App and the
    // when below shows the new screen. Plain remember does not keep it across recreation of the
    // activity.
    var screen by remember {
      mutableStateOf(
         if (isFirstRun) Screen.ONBOARDING else Screen.LOGIN
      )
    }
    // This scope is cancelled when App leaves the composition, which ends any work the Navigator
    // started in it.
    val navigatorScope = rememberCoroutineScope()
    // Built once with no keys, so it keeps the first repository and scope for the life of this
    // composition.
    val navigator = remember {
        Navigator(authRepo, navigatorScope)
    }

    CompositionLocalProvider(
       LocalAppContainer provides container,
       LocalCoreServices provides CoreServices.services(),
    ) {
        AppTheme {
           Box(modifier = Modifier.fillMaxSize()) {
              Surface {
                 when (screen) {
                    // The flag is written before leaving onboarding, so the next launch starts at
                    // LOGIN.
                    Screen.ONBOARDING -> OnboardingScreen(onFinished = {
                        container.preferences.put("onboarding_seen", "1")
                        screen = Screen.LOGIN
                    })
                    Screen.LOGIN -> LoginScreen(
                       repo = authRepo,
                       onSuccess = { screen = Screen.HOME },
                       onRegister = { screen = Screen.REGISTER },
                       onForgot = { screen = Screen.FORGOT },
                    )
                    Screen.REGISTER -> RegisterScreen(
                       navigator = navigator,
                       onLogin = { screen = Screen.LOGIN },
                       onVerifyOtp = { screen = Screen.VERIFY_OTP },
                    )
                    Screen.VERIFY_OTP -> VerifyOtpScreen(
                       navigator = navigator,
                       onLogin = { screen = Screen.LOGIN },
                       onSuccess = { screen = Screen.HOME },
                    )
                    Screen.FORGOT -> ForgotPasswordScreen(
                       navigator = navigator,
                       onLogin = { screen = Screen.LOGIN },
                       onReset = { screen = Screen.RESET_PASSWORD },
                    )
                    Screen.RESET_PASSWORD -> ResetPasswordScreen(
                       navigator = navigator,
                       onLogin = { screen = Screen.LOGIN },
                       onNeedsForgot = { screen = Screen.FORGOT },
                    )
                    // Logout calls the repository first, then clears SessionManager, and only then
                    // returns to LOGIN.
                    Screen.HOME -> HomeScreen(
                       onLogout = {
                          authRepo.logout()
                          SessionManager.clear()
                          screen = Screen.LOGIN
                       },
                    )
                 }
              }
              // Placed after the Surface in the same Box, so it is drawn above the screen content.
              SystemInsets()
           }
        }
    }
}
