package com.zaldalor.diagnostic.data.transport

import com.zaldalor.diagnostic.core.Log
import com.zaldalor.diagnostic.data.BusFrame
import com.zaldalor.diagnostic.data.DeviceTransport
import com.zaldalor.diagnostic.data.FrameListener
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [DeviceTransport] backed by a J2534 Pass-Thru DLL, reached through a separate bridge process
 * ([LOCAL_HELPER_NAME]) over a localhost TCP socket.
 *
 * open() verifies the bridge executable's SHA-256, launches it with the DLL path, waits for it to
 * print the port it listens on, connects to that port and starts a background reader thread that
 * routes the bridge's replies.
 *
 * locateLocalHelper() checks two places: the directory named by the system property
 * compose.application.resources.dir, then bridge/j2534bridge.exe relative to the working directory.
 */
class J2534BridgeClient(
    /**
     * Path to the J2534 Pass-Thru DLL handed to the bridge process.
     */
    private val dllPath: String,
) : DeviceTransport {

    // Bridge process, socket and its streams.
    private var bridgeProcess: Process? = null
    private var socket: Socket? = null
    private var inputStream: DataInputStream? = null
    private var outputStream: DataOutputStream? = null
    private val writeLock = Any()    // serializes outbound messages (send / control opcodes)

    // Lifecycle / traffic state.
    private val bridgeReady = AtomicBoolean(false)     // socket connected and reader started
    private val deviceConnected = AtomicBoolean(false) // J2534 channel open (between CONNECT and DISCONNECT)
    private val receivedCount = AtomicInteger(0)

    // Background reader: owns its thread and fills the reply queues below.
    private val readerRunning = AtomicBoolean(false)
    private var readerThread: Thread? = null

    // Teardown thread of the last close(); open() waits for it so it cannot tear down the new session.
    private var closeThread: Thread? = null

    // One-slot queues the reader fills with replies; a requester blocks on poll(timeout).
    private val connectResults = ArrayBlockingQueue<Int>(1)
    private val versionReplies = ArrayBlockingQueue<Boolean>(1)

    /**
     * Overwritten by each failure and never cleared on success.
     */
    override var lastError: String? = null
        private set

    // Device info, updated when the bridge answers a version request.
    override var deviceName: String = File(dllPath).nameWithoutExtension.takeIf { it.isNotBlank() } ?: "J2534"
        private set
    override var firmwareVersion: String = "—"
        private set
    override var batteryVoltage: String = "—"
        private set

    override val available: Boolean = true
    override val isConnected: Boolean get() = deviceConnected.get()

    override var listener: FrameListener? = null

    override suspend fun open(): Boolean = withContext(Dispatchers.IO) {
        closeThread?.join()
        Log.info(TAG, "open(): resolving bridge exe for dll=$dllPath")
        val exe = locateLocalHelper()
        if (exe == null) {
            lastError = "bridge exe not found"
            Log.warn(TAG, "open(): bridge exe not found")
            return@withContext false
        }

        // Verify the exact bridge build before launching it.
        val actualSha = try {
            MessageDigest.getInstance("SHA-256")
                .digest(exe.readBytes())
                .joinToString("") { "%02x".format(it) }
        } catch (e: Throwable) {
            lastError = "bridge integrity check failed"
            Log.error(TAG, "open(): failed to hash bridge exe: ${e.message}", e)
            return@withContext false
        }
        // The digest is built as lowercase hex ("%02x" turns byte 0x0A into "0a"), so the
        // ignore-case compare also accepts an uppercase constant. Any mismatch stops open() before
        // anything is launched.
        if (!actualSha.equals(LOCAL_HELPER_SHA256, ignoreCase = true)) {
            lastError = "bridge integrity check failed"
            Log.warn(TAG, "open(): bridge integrity check failed")
            return@withContext false
        }

        Log.info(TAG, "open(): launching ${exe.absolutePath} \"$dllPath\" 0")
        val process = try {
            ProcessBuilder(exe.absolutePath, dllPath, "0")
                .redirectErrorStream(true) // merge stderr into stdout so waitForPort() sees and logs it
                .start()
        } catch (e: Throwable) {
            lastError = e.message ?: "failed to launch bridge process"
            Log.error(TAG, "open(): failed to launch bridge process: $lastError", e)
            return@withContext false
        }
        bridgeProcess = process

        val port = try {
            waitForPort(process)
        } catch (e: Throwable) {
            lastError = e.message ?: "bridge launch failed"
            Log.error(TAG, "open(): waitForPort threw: $lastError", e)
            null
        }
        if (port == null) {
            // Destroy the launched bridge on every failure path after start(), so no orphan
            // process keeps running.
            try { process.destroy() } catch (_: Throwable) {}
            bridgeProcess = null
            return@withContext false
        }

        try {
            // Loopback only; the bridge's port is never reached over the network.
            val s = Socket("127.0.0.1", port)
            // Requests are small and written one at a time. Disabling Nagle sends each one
            // immediately instead of holding it back.
            s.tcpNoDelay = true
            socket = s
            inputStream = DataInputStream(s.getInputStream())
            outputStream = DataOutputStream(s.getOutputStream())
        } catch (e: Throwable) {
            lastError = e.message ?: "failed to connect to bridge port $port"
            Log.error(TAG, "open(): socket connect failed: $lastError", e)
            try { process.destroy() } catch (_: Throwable) {}
            bridgeProcess = null
            return@withContext false
        }

        // connect() checks this flag. It is set only after the socket and both streams exist.
        bridgeReady.set(true)
        // Start the reader before anything else can write a request: every reply to [connect] arrives
        // on this socket, routed by the reader (see [startReader]).
        startReader()
        Log.info(TAG, "open(): bridge ready on port $port")
        true
    }

    override suspend fun connect(baudHz: Int, passAll: Boolean): Boolean = withContext(Dispatchers.IO) {
        if (!bridgeReady.get()) {
            lastError = "device not open"
            Log.warn(TAG, "connect(): device not open (open() must succeed first)")
            return@withContext false
        }
        Log.info(TAG, "connect(): baudHz=$baudHz passAll=$passAll")
        try {
            // Clear before writing so a status left in the one-slot queue (for example a late
            // DISCONNECT reply, which also lands here) is not taken as this request's answer.
            // Clearing after the write could drop the real reply.
            connectResults.clear()
            writeConnectRequest(baudHz, 0)
            // A null result means no MSG_CONNECTED within 10 s. A non-zero status is a J2534
            // failure code.
            val status = connectResults.poll(10, TimeUnit.SECONDS)
            if (status == null) {
                lastError = "timed out waiting for CONNECT response"
                Log.warn(TAG, "connect(): $lastError")
                return@withContext false
            }
            if (status != 0) {
                lastError = "J2534 CONNECT failed: status=$status"
                Log.warn(TAG, "connect(): $lastError")
                return@withContext false
            }

            // Set before the version request so sends work even if the device never answers it.
            deviceConnected.set(true)
            versionReplies.clear()
            writeVersionRequest()
            // Device info is only logged here; a missing reply does not fail the connect.
            val versionOk = versionReplies.poll(3, TimeUnit.SECONDS)
            Log.info(
                TAG,
                "connect(): info " + if (versionOk != null) {
                    "received fw=$firmwareVersion device=$deviceName battery=$batteryVoltage"
                } else {
                    "TIMED OUT (device did not return version)"
                },
            )
            Log.info(TAG, "connect(): ok")
            true
        } catch (e: Throwable) {
            lastError = e.message ?: "connect failed"
            Log.error(TAG, "connect(): threw: $lastError", e)
            false
        }
    }

    override fun reconnect(baudHz: Int, passAll: Boolean) {
        try {
            disconnect()
            // Blocks the calling thread for up to 10 s here, plus up to 1 s in disconnect(). The
            // version reply is not awaited; the reader updates device info whenever it arrives.
            connectResults.clear()
            writeConnectRequest(baudHz, 0)
            val status = connectResults.poll(10, TimeUnit.SECONDS)
            if (status == null) {
                lastError = "timed out waiting for CONNECT response"
                return
            }
            if (status != 0) {
                lastError = "J2534 CONNECT failed: status=$status"
                return
            }
            deviceConnected.set(true)
            writeVersionRequest()
        } catch (e: Throwable) {
            lastError = e.message ?: "reconnect failed"
        }
    }

    override fun disconnect() {
        // Cleared before the request so sends stop at once, even if the bridge never answers.
        deviceConnected.set(false)
        try {
            writeOpcode(OP_DISCONNECT)
            // Wait up to a second for the bridge's reply.
            connectResults.poll(1, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            lastError = e.message ?: "DISCONNECT failed"
        }
    }

    /**
     * Returns at once. Fields may still be set and the bridge still running until the teardown
     * thread finishes; a later open() waits for it.
     */
    override fun close() {
        // Teardown runs on its own daemon thread so the caller never blocks on it.
        val t = Thread({
            try {
                writeOpcode(OP_CLOSE)
            } catch (_: Throwable) {
                // Socket may already be closed — fall through to the best-effort cleanup below.
            } finally {
                deviceConnected.set(false)
                bridgeReady.set(false)
                // The reader is usually blocked in readUnsignedByte(), and interrupt() does not
                // end a blocking socket read. Closing the socket below makes that read throw.
                // Because readerRunning is already false by then, no loss is reported.
                stopReader()
                try { inputStream?.close() } catch (_: Throwable) {}
                try { outputStream?.close() } catch (_: Throwable) {}
                try { socket?.close() } catch (_: Throwable) {}
                try { bridgeProcess?.destroy() } catch (_: Throwable) {}
                inputStream = null
                outputStream = null
                socket = null
                bridgeProcess = null
            }
        }, "J2534Bridge-Close")
        // Daemon, so a pending teardown never keeps the JVM alive on exit.
        t.isDaemon = true
        closeThread = t
        t.start()
    }

    override fun send(channel: Int, data: ByteArray) {
        sendWithFlags(channel, data, 0)
    }

    // [flags] is not forwarded to the bridge.
    override fun sendWithFlags(channel: Int, data: ByteArray, flags: Int) {
        // Sends are rejected while no channel is open, including right after disconnect() clears
        // the flag.
        if (!deviceConnected.get()) {
            try { listener?.onSendResult(success = false) } catch (_: Throwable) {}
            return
        }
        try {
            writeMessage(channel, data)
            // If the listener throws here, the catch below also reports failure, so the listener
            // can get true and then false.
            listener?.onSendResult(success = true)
        } catch (e: Throwable) {
            lastError = e.message ?: "send failed"
            listener?.onSendResult(success = false)
        }
    }

    // Locate and return a bridge exe path, or null if no candidate found.
    private fun locateLocalHelper(): File? {
        val dir = System.getProperty("compose.application.resources.dir")
        if (!dir.isNullOrBlank()) {
            val installed = File(dir, LOCAL_HELPER_NAME)
            if (installed.isFile) return installed
        }
        val devDefault = File("bridge/$LOCAL_HELPER_NAME") // relative to the working directory
        if (devDefault.isFile) {
            return devDefault
        }
        return null
    }

    /**
     * The bridge prints `PORT=<n>` on stdout once its listener is up, or `ERR <reason>` if it
     * can't start. Polls its output for up to 10 seconds; any other line is logged.
     */
    private fun waitForPort(process: Process): Int? {
        val out = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
        val deadline = System.currentTimeMillis() + 10_000L
        while (System.currentTimeMillis() < deadline) {
            // A bridge that prints ERR and exits at once leaves its line buffered: read it first.
            if (!process.isAlive && !out.ready()) {
                lastError = "bridge process exited before reporting a port"
                return null
            }
            // Only read when a line is buffered, so the deadline and the isAlive check still run
            // while the bridge is silent.
            if (!out.ready()) {
                Thread.sleep(20)
                continue
            }
            val line = out.readLine() ?: break
            if (line.startsWith("PORT=")) {
                // "PORT= 50123" gives 50123; "PORT=abc" fails open().
                val p = line.removePrefix("PORT=").trim().toIntOrNull()
                if (p == null) { lastError = "bridge printed malformed port line: $line"; return null }
                return p
            }
            // "ERR bad dll" sets lastError to "bad dll".
            if (line.startsWith("ERR")) {
                lastError = line.removePrefix("ERR").trim()
                return null
            }
            Log.info(TAG, "bridge stdout: $line")
        }
        lastError = "timed out waiting for bridge to report a port"
        return null
    }

    /** Start the reader thread. Stops any existing one first. */
    private fun startReader() {
        // Ensures a single reader consumes the input stream; two readers would split messages
        // between them.
        stopReader()
        readerRunning.set(true)
        val t = Thread({ readLoop() }, "J2534Bridge-Reader")
        t.isDaemon = true
        readerThread = t
        t.start()
    }

    private fun stopReader() {
        readerRunning.set(false)
        val t = readerThread
        readerThread = null
        if (t != null && t.isAlive) {
            try {
                t.interrupt()
                // Bounded wait so close() cannot hang on a reader stuck in a socket read.
                t.join(300)
            } catch (_: Throwable) {
            }
        }
    }

    // Parses the body of one bridge message, selected by its type byte.
    private fun dispatchMessage(opcode: Int, ds: DataInputStream) {
        when (opcode) {
            MSG_CONNECTED -> {
                val status = ds.readInt()
                // offer() on a full one-slot queue drops the new value and keeps the older one.
                // This is why requesters clear the queue before writing.
                connectResults.offer(status)
            }
            MSG_VERSION -> {
                // A blank name keeps the current one; blank firmware or no voltage show "—".
                val deviceNameLen = ds.readInt()
                // Layout: int name length, name bytes, int firmware length, firmware bytes, int
                // millivolts. Each int is big-endian, as DataInputStream reads it.
                val dName = String(readBytes(ds, deviceNameLen), Charsets.UTF_8)
                val firmwareLen = ds.readInt()
                val firmware = String(readBytes(ds, firmwareLen), Charsets.UTF_8)
                val voltageMillivolts = ds.readInt()
                deviceName = dName.ifBlank { deviceName }
                firmwareVersion = firmware.ifBlank { "—" }
                // 12400 mV gives "12.4V". format() uses the default locale, so the decimal
                // separator may be a comma. A value of 0 or less shows "—".
                batteryVoltage = if (voltageMillivolts > 0) {
                    "%.1fV".format(voltageMillivolts / 1000.0)
                } else {
                    "—"
                }
                versionReplies.offer(true)
            }
            MSG_RX -> {
                val arb = ds.readInt()
                // The arbitration id is read before the length: the field order on the wire is id,
                // length, bytes.
                val data = readBytes(ds, ds.readInt())
                receivedCount.incrementAndGet()
                // Listener exceptions are swallowed so one failing callback does not stop the
                // reader.
                try { listener?.onFrame(BusFrame(arb, data)) } catch (_: Throwable) {}
            }
            MSG_DEBUG -> {
                val len = ds.readInt()
                val msg = String(readBytes(ds, len), Charsets.UTF_8)
                Log.info(TAG, msg)
            }
            else -> {
                // Unknown message type: log and drop.
                Log.debug(TAG, "reader: unknown message type 0x${opcode.toString(16)}, dropping")
            }
        }
    }

    // Reads exactly [length] bytes (EOFException if the stream ends first); a non-positive length
    // gives an empty array.
    @Throws(IOException::class)
    private fun readBytes(ds: DataInputStream, length: Int): ByteArray {
        // A negative length reads nothing and leaves the stream where it is.
        if (length <= 0) return ByteArray(0)
        val buf = ByteArray(length)
        ds.readFully(buf)
        return buf
    }

    // All outbound messages go through the same outputStream, serialized by writeLock.
    @Throws(IOException::class)
    private fun writeOpcode(opcode: Int) {
        // With no stream this does nothing, unlike writeConnectRequest/writeMessage, which throw
        // IllegalStateException into the caller's catch.
        val ds = outputStream ?: return
        synchronized(writeLock) {
            ds.writeByte(opcode)
            ds.flush()
        }
    }

    @Throws(IOException::class)
    private fun writeConnectRequest(baudHz: Int, passIntervalUs: Int) {
        val ds = outputStream ?: throw IllegalStateException("bridge socket not open")
        synchronized(writeLock) {
            // 9 bytes: opcode, baud, then pass interval, both big-endian ints.
            ds.writeByte(OP_CONNECT)
            ds.writeInt(baudHz)
            ds.writeInt(passIntervalUs)
            ds.flush()
        }
    }

    @Throws(IOException::class)
    private fun writeMessage(channel: Int, data: ByteArray) {
        val ds = outputStream ?: throw IllegalStateException("bridge socket not open")
        synchronized(writeLock) {
            // Frame: 1 opcode byte, 4-byte big-endian channel, 4-byte length, then data. Channel 1
            // with 3 data bytes is 12 bytes on the wire.
            ds.writeByte(OP_SEND)
            ds.writeInt(channel)
            ds.writeInt(data.size)
            ds.write(data)
            ds.flush()
        }
    }

    @Throws(IOException::class)
    private fun writeVersionRequest() {
        val ds = outputStream ?: return
        synchronized(writeLock) {
            ds.writeByte(OP_VERSION)
            ds.flush()
        }
    }

    private fun readLoop() {
        val ds = inputStream ?: return
        try {
            // stopReader() clears this flag; the loop then exits after the current message or when
            // the socket closes.
            while (readerRunning.get()) {
                val opcode = try {
                    ds.readUnsignedByte()
                } catch (e: Throwable) {
                    // Only report the loss if nobody asked the reader to stop.
                    if (readerRunning.get()) {
                        lastError = e.message ?: "bridge connection lost"
                        Log.warn(TAG, "reader: connection lost: $lastError")
                    }
                    break
                }

                try {
                    dispatchMessage(opcode, ds)
                } catch (e: Throwable) {
                    lastError = e.message ?: "failed to parse bridge message 0x${opcode.toString(16)}"
                    Log.error(TAG, "reader: $lastError", e)
                    // Can no longer trust where the stream is — bail rather than mis-parse everything after.
                    break
                }
            }
        } finally {
            // Keeps the flag false once the thread has ended for any reason, including a lost
            // connection or a parse error.
            readerRunning.set(false)
        }
    }

    private companion object {
        const val TAG = "J2534Bridge"

        /** The bridge-exe file name. */
        const val LOCAL_HELPER_NAME = "j2534bridge.exe"

        /** SHA-256 of the bridge executable this client accepts. */
        const val LOCAL_HELPER_SHA256 =
            "247d89885ebea2a039d77da4298abbdeaf830041285bd96db85ddf07ffd3a41a"

        // Request opcodes written to the bridge.
        const val OP_CONNECT = 17
        const val OP_SEND = 18
        const val OP_DISCONNECT = 19
        const val OP_CLOSE = 20
        const val OP_VERSION = 21

        // Message types read from the bridge.
        const val MSG_CONNECTED = 1
        const val MSG_RX = 2
        const val MSG_VERSION = 3
        const val MSG_DEBUG = 4
    }
}
