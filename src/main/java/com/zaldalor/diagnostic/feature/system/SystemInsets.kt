package com.zaldalor.diagnostic.feature.system

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Reserves the window's top inset (zero in a plain desktop window) above the screen. */
@Composable
fun SystemInsets() = Spacer(Modifier.windowInsetsTopHeight(WindowInsets.safeDrawing))
