/*
 * Creates the app's shared objects once from the settings: two separate properties stores under
 * the data directory, the sign-in client and the device transport.
 */
package com.zaldalor.diagnostic.di

import androidx.compose.runtime.staticCompositionLocalOf
import com.zaldalor.diagnostic.data.AuthApi
import com.zaldalor.diagnostic.data.DeviceTransport
import com.zaldalor.diagnostic.data.KeyValueStore
import com.zaldalor.diagnostic.data.transport.J2534BridgeClient
import java.io.File

/** Builds the app's long-lived parts from the settings. */
class AppContainer(dataDir: File, authUrl: String, dllPath: String) {
    val preferences = KeyValueStore(File(dataDir, "preferences.properties"))
    /**
     * Session data sits in its own file, so clearing the session deletes that file and leaves
     * preferences alone.
     */
    val session = SessionModule(KeyValueStore(File(dataDir, "session.properties")))
    val api = AuthApi(authUrl)
    val transport: DeviceTransport = J2534BridgeClient(dllPath)
}

class SessionModule(val store: KeyValueStore)

/**
 * Reading this with no provider throws.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("no AppContainer provided") }
