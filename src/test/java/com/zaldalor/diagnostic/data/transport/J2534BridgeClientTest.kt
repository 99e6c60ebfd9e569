/*
 * Tests J2534BridgeClient against a bridge process from stubs/. The client's private fields are
 * wired by reflection so the tests can skip open(). Received frames and send results arrive
 * through the listener on another thread and are queued, so each test waits on a queue with a
 * timeout instead of sleeping.
 */
package com.zaldalor.diagnostic.data.transport

import com.zaldalor.diagnostic.data.BusFrame
import com.zaldalor.diagnostic.data.FrameListener
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The client against the bridge stand-in in stubs/, past the SHA-256 pin that open() checks. */
class J2534BridgeClientTest {
    /**
     * An empty file in a fresh temp directory gives the bridge an existing DLL path.
     */
    private val dll = File(Files.createTempDirectory("j2534").toFile(), "loopback.dll").apply { createNewFile() }
    private val client = J2534BridgeClient(dll.path)
    private val frames = LinkedBlockingQueue<BusFrame>()
    private val sendResults = LinkedBlockingQueue<Boolean>()
    private var bridge: Process? = null

    init {
        client.listener = object : FrameListener {
            override fun onFrame(frame: BusFrame) = frames.put(frame)
            override fun onSendResult(success: Boolean) = sendResults.put(success)
        }
    }

    /** Launches the stand-in and hands it to the client as open() does once the pin matches. */
    private fun openBehindThePin(dllPath: String = dll.path): Process {
        val process = ProcessBuilder("stubs/j2534bridge.exe", dllPath, "0").redirectErrorStream(true).start()
        bridge = process
        val waitForPort = J2534BridgeClient::class.java.getDeclaredMethod("waitForPort", Process::class.java)
        // When waitForPort yields null, the helper returns before wiring anything, so the client
        // keeps no socket.
        val port = waitForPort.apply { isAccessible = true }.invoke(client, process) as Int? ?: return process
        val socket = Socket("127.0.0.1", port)
        // The streams are set before bridgeReady, and startReader runs last, so the reader starts
        // with a socket already in place.
        setField("bridgeProcess", process)
        setField("socket", socket)
        setField("inputStream", DataInputStream(socket.getInputStream()))
        setField("outputStream", DataOutputStream(socket.getOutputStream()))
        (field("bridgeReady").get(client) as AtomicBoolean).set(true)
        J2534BridgeClient::class.java.getDeclaredMethod("startReader").apply { isAccessible = true }.invoke(client)
        return process
    }

    private fun field(name: String) = J2534BridgeClient::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun setField(name: String, value: Any) = field(name).set(client, value)

    /**
     * Connects at 500_000, the same rate the home screen uses.
     */
    private fun connect() = runBlocking { client.connect(500_000, false) }

    @After
    fun stopBridge() {
        bridge?.destroy()
    }

    @Test
    fun connectTakesTheDeviceInfoFromTheBridge() {
        openBehindThePin()
        assertTrue(connect())
        assertTrue(client.isConnected)
        assertEquals("loopback (stand-in)", client.deviceName)
        assertEquals("loopback 1.0", client.firmwareVersion)
        // Formatted the same way in the default locale, for example "12.6V".
        assertEquals("%.1fV".format(12.6), client.batteryVoltage)
    }

    @Test
    fun sentFrameComesBackThroughTheListener() {
        openBehindThePin()
        connect()
        client.send(0x7E0, byteArrayOf(2, 1, 0x0C))
        // poll returns null after 5 seconds, which fails the comparison when no result came.
        assertEquals(true, sendResults.poll(5, TimeUnit.SECONDS))
        // The sent frame comes back unchanged, with its id and its three bytes.
        val frame = frames.poll(5, TimeUnit.SECONDS)!!
        assertEquals(0x7E0, frame.arb)
        assertArrayEquals(byteArrayOf(2, 1, 0x0C), frame.data)
    }

    @Test
    fun disconnectStopsSendsReconnectResumesAndCloseEndsTheBridge() {
        val process = openBehindThePin()
        connect()
        client.disconnect()
        assertFalse(client.isConnected)
        client.send(0x7E0, byteArrayOf(1))
        // While disconnected, a send is reported to the listener as failed.
        assertEquals(false, sendResults.poll(5, TimeUnit.SECONDS))
        client.reconnect(500_000, false)
        assertTrue(client.isConnected)
        client.close()
        // close must end the bridge process within 5 seconds.
        assertTrue(process.waitFor(5, TimeUnit.SECONDS))
    }

    @Test
    fun connectBeforeOpenAndABridgeThatFailsAreReported() {
        // Without a bridge, connect returns false and sets lastError.
        assertFalse(connect())
        assertEquals("device not open", client.lastError)
        val missing = File(dll.parentFile, "missing.dll").path
        openBehindThePin(missing)
        assertEquals("no J2534 DLL at $missing", client.lastError)
        // The failed bridge gave no port, so no socket was ever assigned.
        assertNull(field("socket").get(client))
    }
}
