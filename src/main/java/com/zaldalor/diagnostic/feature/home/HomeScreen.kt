/*
 * Shows the device's status and a list of received frames, and runs the connect, reconnect,
 * disconnect and send actions on an IO coroutine. The transport comes from the shared
 * AppContainer. While the screen is shown, an installed listener feeds incoming frames and send
 * outcomes into Compose state. Leaving the screen removes the listener and closes the device.
 */
package com.zaldalor.diagnostic.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zaldalor.diagnostic.data.BusFrame
import com.zaldalor.diagnostic.data.FrameListener
import com.zaldalor.diagnostic.di.LocalAppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bus rate for both connect and reconnect.
 */
private const val BAUD_HZ = 500_000

/** Drives the J2534 device: connect, send frames, and list the frames it receives. */
@Composable
fun HomeScreen(onLogout: () -> Unit) {
    val transport = LocalAppContainer.current.transport
    val scope = rememberCoroutineScope()
    // The newest frame is listed first, since each one is inserted at index 0.
    val frames = remember { mutableStateListOf<String>() }
    var sendResult by remember { mutableStateOf("—") }
    // Remembered for the life of this composition, so open is tried until it succeeds once and is
    // then skipped on later Connect clicks.
    var opened by remember { mutableStateOf(false) }
    // The transport's fields are not observable: each finished action bumps this to show them anew.
    var refresh by remember { mutableStateOf(0) }
    var frameId by remember { mutableStateOf("7E0") }
    var frameData by remember { mutableStateOf("02 01 0C") }

    // Transport calls may block, so they run on Dispatchers.IO; refresh is bumped after the action
    // whether or not it worked.
    fun runOffUi(action: suspend () -> Unit) {
        scope.launch(Dispatchers.IO) {
            action()
            refresh++
        }
    }

    DisposableEffect(transport) {
        transport.listener = object : FrameListener {
            override fun onFrame(frame: BusFrame) {
                // A frame with id 0x7E8 and bytes 04 41 0C is listed as "7E8  04 41 0C".
                frames.add(0, "%03X  %s".format(frame.arb, frame.data.joinToString(" ") { "%02X".format(it) }))
            }

            override fun onSendResult(success: Boolean) {
                sendResult = if (success) "sent" else "failed"
            }
        }
        // Runs when the screen leaves composition or the transport changes: it detaches the
        // listener, then closes the device.
        onDispose {
            transport.listener = null
            transport.close()
        }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // key(refresh) reads refresh, so each bump recomposes this block and reads the transport's
        // fields again.
        key(refresh) {
            Text("Device: ${transport.deviceName}   Firmware: ${transport.firmwareVersion}   Battery: ${transport.batteryVoltage}")
            Text(if (transport.isConnected) "Connected" else "Not connected")
            transport.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                runOffUi {
                    // If open fails, opened stays false and the next click tries open again;
                    // connect runs only on an opened device.
                    if (!opened) opened = transport.open()
                    if (opened) transport.connect(BAUD_HZ, false)
                }
            }) { Text("Connect") }
            Button({ runOffUi { transport.reconnect(BAUD_HZ, false) } }) { Text("Reconnect") }
            Button({ runOffUi { transport.disconnect() } }) { Text("Disconnect") }
            OutlinedButton(onLogout) { Text("Log out") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(frameId, { frameId = it }, label = { Text("Frame id (hex)") }, singleLine = true)
            OutlinedTextField(frameData, { frameData = it }, label = { Text("Data (hex)") }, singleLine = true)
            Button({
                runOffUi {
                    try {
                        // The default "02 01 0C" loses its spaces, splits into "02", "01" and
                        // "0C", and becomes bytes 2, 1 and 12. An odd digit count leaves a
                        // one-digit last byte, so "123" gives 0x12 and 0x03.
                        val bytes = frameData.filterNot(Char::isWhitespace).chunked(2).map { it.toInt(16).toByte() }
                        // The id "7E0" parses to 0x7E0. An empty id or any non-hex digit throws
                        // NumberFormatException and shows "not hex" instead of sending.
                        transport.send(frameId.trim().toInt(16), bytes.toByteArray())
                    } catch (e: NumberFormatException) {
                        sendResult = "not hex"
                    }
                }
            }) { Text("Send") }
        }
        Text("Last send: $sendResult")
        LazyColumn { items(frames) { Text(it, fontFamily = FontFamily.Monospace) } }
    }
}
