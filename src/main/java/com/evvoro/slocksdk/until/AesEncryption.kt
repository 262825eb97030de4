/*
 * Builds the byte frames for the lock's BLE commands and encrypts the lock's token with its key.
 * encrypt and the key frame share keyBytes, so the key written at pairing is the one later used to
 * encrypt. ECB without padding needs input whose length is a multiple of 16, which the 16-byte
 * token meets; other lengths make doFinal throw.
 */
package com.evvoro.slocksdk.until

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The lock's BLE commands. Each frame is one command byte, then its payload, within one 20-byte
 * write:
 *   0x01 + 16 bytes  open (fff3): the lock's 16-byte fff4 token, AES-128/ECB/NoPadding with the key
 *   0x02 + 16 bytes  set data, which asks for the battery level (fff3): the same encrypted token
 *   0x03 + ID        set the device ID (fffa): its UTF-8 bytes, at most 19
 *   0x04 + 16 bytes  set the device key (fffa): the 16-byte AES key
 *   0x05             add the device (fff6)
 * The 16-byte AES key is the key string's UTF-8 bytes, cut to 16 or padded with zero bytes.
 */
object AesEncryption {
    private const val OPEN_LOCK: Byte = 0x01
    private const val SET_DATA: Byte = 0x02
    private const val SET_DEVICE_ID: Byte = 0x03
    private const val SET_DEVICE_KEY: Byte = 0x04
    private const val ADD_DEVICE: Byte = 0x05

    fun encrypt(token: ByteArray, deviceKey: String): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes(deviceKey), "AES"))
        return cipher.doFinal(token)
    }

    fun getOpenLockData(token: ByteArray): ByteArray = byteArrayOf(OPEN_LOCK) + token

    fun getToSetData(token: ByteArray): ByteArray = byteArrayOf(SET_DATA) + token

    /**
     * toByteArray uses UTF-8, so each non-ASCII character costs more than one of the ID's bytes.
     */
    fun getSetDeviceId(deviceId: String): ByteArray = byteArrayOf(SET_DEVICE_ID) + deviceId.toByteArray()

    fun getSetDeviceKey(deviceKey: String): ByteArray = byteArrayOf(SET_DEVICE_KEY) + keyBytes(deviceKey)

    fun getAddDevice(): ByteArray = byteArrayOf(ADD_DEVICE)

    /**
     * key-0001 is eight bytes, so eight zero bytes follow it.
     */
    private fun keyBytes(deviceKey: String): ByteArray = deviceKey.toByteArray().copyOf(16)
}
