/*
 * Writes one-line log output at four levels, each formatted by write, for example "W/Auth:
 * retrying".
 */
package com.zaldalor.diagnostic.core

/** Writes tagged log lines to standard error. */
object Log {
    fun info(tag: String, msg: String) = write("I", tag, msg)
    fun warn(tag: String, msg: String) = write("W", tag, msg)
    fun debug(tag: String, msg: String) = write("D", tag, msg)
    /**
     * Appends the throwable's toString after a colon, so no stack trace is printed.
     */
    fun error(tag: String, msg: String, t: Throwable) = write("E", tag, "$msg: $t")

    private fun write(level: String, tag: String, msg: String) = System.err.println("$level/$tag: $msg")
}
