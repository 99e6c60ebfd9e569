/*
 * Shows a welcome screen with one button. onFinished is the only way onward, and whatever marks
 * onboarding as done belongs to the caller.
 */
package com.zaldalor.diagnostic.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OnboardingScreen(onFinished: () -> Unit) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Text("Welcome", style = MaterialTheme.typography.headlineMedium)
    Text("Sign in, then connect your J2534 pass-thru device to read and send vehicle bus frames.")
    // The button holds no state, so each click calls onFinished again until the caller moves on.
    Button(onFinished) { Text("Get started") }
}
