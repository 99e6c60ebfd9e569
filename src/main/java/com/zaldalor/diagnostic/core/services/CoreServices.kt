/*
 * Exposes the CoreServices object to composables through a static composition local whose default
 * is that same object.
 */
package com.zaldalor.diagnostic.core.services

import androidx.compose.runtime.staticCompositionLocalOf

/** The app-wide services, provided to the UI through [LocalCoreServices]. */
object CoreServices {
    fun services() = this
}

val LocalCoreServices = staticCompositionLocalOf { CoreServices.services() }
