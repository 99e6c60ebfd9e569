/*
 * Describes the device contract that the home screen drives: open once, connect or reconnect at a
 * bit rate, send frames, and receive incoming frames and send outcomes through the listener.
 */
package com.zaldalor.diagnostic.data

/** A vehicle bus device: opened once, then connected to the bus to send and receive frames. */
interface DeviceTransport {
    val lastError: String?
    val deviceName: String
    val firmwareVersion: String
    val batteryVoltage: String
    val available: Boolean
    val isConnected: Boolean
    var listener: FrameListener?

    suspend fun open(): Boolean
    suspend fun connect(baudHz: Int, passAll: Boolean): Boolean
    fun reconnect(baudHz: Int, passAll: Boolean)
    fun disconnect()
    fun close()
    fun send(channel: Int, data: ByteArray)
    fun sendWithFlags(channel: Int, data: ByteArray, flags: Int)
}

interface FrameListener {
    fun onFrame(frame: BusFrame)
    fun onSendResult(success: Boolean)
}

/**
 * arb carries the frame id, such as 0x7E0, and data carries its payload bytes.
 */
class BusFrame(val arb: Int, val data: ByteArray)
