/*
 * Tests the app end to end through App, driving the Compose UI and the sign-in service script that
 * startService launches once for the whole class on a free local port. One-time codes are read
 * from that script's printed output. account() makes a verified user through AuthRepository
 * directly, so tests that start at login already have an account. Each test gets its own temp data
 * directory but uses its own email, because the service and its accounts last across tests.
 */
package com.zaldalor.diagnostic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zaldalor.diagnostic.data.AuthApi
import com.zaldalor.diagnostic.data.AuthRepository
import com.zaldalor.diagnostic.di.AppContainer
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** The sign-in and home jobs through App, against the sign-in stand-in in stubs/. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * A fresh directory for each test instance means no saved preferences or session carry over
     * between tests.
     */
    private val dataDir = Files.createTempDirectory("diagnostic").toFile()
    private val repo = AuthRepository(AuthApi(url))

    private fun newContainer() = AppContainer(dataDir, url, File(dataDir, "device.dll").path)

    /**
     * Marking onboarding as seen before composing makes login the first screen.
     */
    private fun startAtLogin() {
        val container = newContainer()
        container.preferences.put("onboarding_seen", "1")
        rule.setContent { App(container) }
    }

    /**
     * Waits up to 10 seconds for the text, since sign-in calls finish on a background coroutine.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /**
     * Finds the field by its label and replaces its whole text.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** A verified account, made through the app's own AuthRepository. */
    private fun account(email: String) = email.also {
        // register returns null on success, so verifyOtp runs only then. If register fails, its
        // message reaches assertNull and fails the test.
        runBlocking { assertNull(repo.register(email, PASSWORD) ?: repo.verifyOtp(email, code("register", email))) }
    }

    private fun logIn(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        click("Log in")
    }

    private fun register(email: String) {
        click("Create an account")
        type("Email", email)
        type("Password", PASSWORD)
        click("Register")
        // Waiting for the code screen's title shows that the service accepted the registration and
        // the email was carried over.
        waitFor("Enter the code sent to $email")
    }

    private fun askForResetCode(email: String) {
        click("Forgot password?")
        type("Email", email)
        click("Send reset code")
        waitFor("Reset the password of $email")
    }

    @Test
    fun onboardingShowsOnlyOnTheFirstStart() {
        var start by mutableStateOf(0)
        // Bumping start inside key(start) builds a new App with a new container on the same data
        // directory, like a second launch.
        rule.setContent { key(start) { App(newContainer()) } }
        click("Get started")
        waitFor("Sign in")
        start++
        waitFor("Sign in")
        // After the second start no "Get started" remains, so the first start's choice persisted
        // in the data directory.
        assertTrue(rule.onAllNodes(hasText("Get started")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun loginOpensHomeOnlyWithTheRightPassword() {
        val email = account("login@test")
        startAtLogin()
        logIn(email, "not-the-password")
        waitFor("wrong email or password")
        rule.onNodeWithText("Sign in").assertExists()
        logIn(email, PASSWORD)
        waitFor("Connect")
    }

    @Test
    fun registerLeadsToTheCodeScreen() {
        startAtLogin()
        register("register@test")
        // code() throws unless the service printed a register code for this email, which is the
        // check.
        code("register", "register@test")
    }

    @Test
    fun verifyOpensHomeOnlyWithTheRightCode() {
        startAtLogin()
        register("verify@test")
        type("Code", "wrong")
        click("Verify")
        waitFor("wrong code")
        type("Code", code("register", "verify@test"))
        click("Verify")
        waitFor("Connect")
    }

    @Test
    fun forgotPasswordLeadsToTheResetScreen() {
        val email = account("forgot@test")
        startAtLogin()
        askForResetCode(email)
        code("reset", email)
    }

    @Test
    fun resetChangesThePassword() {
        val email = account("reset@test")
        startAtLogin()
        askForResetCode(email)
        type("Reset code", code("reset", email))
        type("New password", "new-password")
        click("Reset password")
        waitFor("Sign in")
        runBlocking {
            // The old password is now refused and the new one is accepted.
            assertEquals("wrong email or password", repo.login(email, PASSWORD))
            assertNull(repo.login(email, "new-password"))
        }
    }

    @Test
    fun logoutShowsLoginAndForgetsTheSavedSession() {
        val email = account("logout@test")
        startAtLogin()
        logIn(email, PASSWORD)
        waitFor("Connect")
        val saved = File(dataDir, "session.properties")
        // A logged-in session is written to session.properties, and logout must delete that file.
        assertTrue(saved.isFile)
        click("Log out")
        waitFor("Sign in")
        assertFalse(saved.exists())
    }

    @Test
    fun connectFromHomeStopsAtTheBridgePin() {
        val email = account("connect@test")
        // Points Compose's resources directory at stubs/ for this test only; the finally block
        // clears it so later tests run without it.
        System.setProperty("compose.application.resources.dir", "stubs")
        try {
            startAtLogin()
            logIn(email, PASSWORD)
            waitFor("Connect")
            click("Connect")
            waitFor("bridge integrity check failed")
        } finally {
            System.clearProperty("compose.application.resources.dir")
        }
    }

    @Test
    fun refusalsComeBackAsMessages() = runBlocking {
        val email = account("refused@test")
        assertEquals("this email is already registered", repo.register(email, PASSWORD))
        assertEquals("password is required", repo.login(email, ""))
        repo.register("unverified@test", PASSWORD)
        assertEquals("verify your email first", repo.login("unverified@test", PASSWORD))
        // Binding to port 0 and closing at once yields a free port where nothing listens, so the
        // connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals("sign-in service unreachable", AuthRepository(AuthApi("http://127.0.0.1:$port")).login(email, PASSWORD))
    }

    companion object {
        private const val PASSWORD = "secret-1"
        private val port = ServerSocket(0).use { it.localPort }
        private val url = "http://127.0.0.1:$port"
        /**
         * Synchronized because the reader thread appends lines while code() reads them.
         */
        private val printed = Collections.synchronizedList(mutableListOf<String>())
        private lateinit var service: Process

        /** The last one-time code of [kind] that the stand-in printed for [email]. */
        private fun code(kind: String, email: String): String {
            // Matches lines such as "reset code for a@test: 123456"; Regex.escape keeps the
            // email's dot literal.
            val pattern = Regex("$kind code for ${Regex.escape(email)}: (\\d{6})")
            // Polls 100 times at 50 ms, about 5 seconds, and takes the last match so that a newer
            // code wins.
            repeat(100) {
                synchronized(printed) { printed.mapNotNull { pattern.find(it) }.lastOrNull() }?.let { return it.groupValues[1] }
                Thread.sleep(50)
            }
            error("the stand-in printed no $kind code for $email")
        }

        @JvmStatic
        @BeforeClass
        fun startService() {
            // python3 must be on the path; stderr is merged so that one reader sees every printed
            // line.
            service = ProcessBuilder("python3", "stubs/auth_service.py", "$port").redirectErrorStream(true).start()
            Thread { service.inputStream.bufferedReader().forEachLine { printed.add(it) } }.apply { isDaemon = true }.start()
            repeat(100) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
                Thread.sleep(50)
            }
            error("the sign-in stand-in did not start")
        }

        @JvmStatic
        @AfterClass
        fun stopService() = service.destroy()
    }
}
