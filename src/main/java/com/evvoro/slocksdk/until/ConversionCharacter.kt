/*
 * Renders bytes as hex text; negative bytes format unsigned, never with a sign.
 */
package com.evvoro.slocksdk.until

object ConversionCharacter {
    /**
     * Two lowercase hex digits a byte: bytes 01 A4 give "01a4".
     */
    fun bytesToHexString(bytes: ByteArray): String {
        return bytes.joinToString("") { String.format("%02x", it) }
    }
}
