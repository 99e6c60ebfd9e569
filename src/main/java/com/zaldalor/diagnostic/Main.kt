/*
 * Reads three settings from system properties, each with a default, builds one AppContainer from
 * them, and opens a single window that shows App with that container until the window is closed.
 */
package com.zaldalor.diagnostic

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.zaldalor.diagnostic.di.AppContainer
import java.io.File

// Settings are Java system properties; the README lists them.
fun main() {
    val container = AppContainer(
        dataDir = File(System.getProperty("diagnostic.dataDir", System.getProperty("user.home") + "/.diagnostic")),
        authUrl = System.getProperty("diagnostic.authUrl", "http://127.0.0.1:8085"),
        dllPath = System.getProperty("diagnostic.dllPath", "j2534.dll"),
    )
    application {
        Window(onCloseRequest = ::exitApplication, title = "Diagnostic") { App(container) }
    }
}
