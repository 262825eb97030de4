// Stand-in for a smart lock (a device that can't be had here), on Robolectric's Bluetooth shadows.
// While in range it advertises its name every 100 ms, with two 16-bit service UUIDs while it waits
// to be paired. It serves service fff0: fff1 (1 while new, else 0), fff4 (a fresh random token each
// read), fff5 (its battery level as two bytes, once a valid set-data command asked for it), and
// takes writes on fff3, fffa and fff6 in the frame format that AesEncryption's comment gives.
package stubs.lock

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.util.Random
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** A lock named [name]; [deviceKey] is null for a new lock, which gets its ID and key by pairing. */
class Lock(val name: String, address: String, deviceKey: String?, private val battery: Int) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device = adapter.getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(uuid(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private var key: ByteArray? = deviceKey?.let { keyBytes(it) }
    private var token = ByteArray(0)
    private var batteryAsked = false

    var isNew = deviceKey == null
        private set
    /** Whether it advertises the two pairing UUIDs: while new, or when set by hand. */
    var advertisesForPairing = isNew
    /** The device ID that it holds: its name, or what was written while pairing. */
    var deviceId: String? = if (isNew) null else name
        private set
    /** Whether the last open command on fff3 was made from its own token with its own key. */
    var isOpen = false
        private set
    /** Whether it answers a read of fff5 with a failure. */
    var failsBatteryRead = false
    val heldKey: String?
        get() = key?.let { String(it).trimEnd('\u0000') }

    private val advertising = object : Runnable {
        override fun run() {
            val record = ScanRecord.parseFromBytes(advertisement())
            val result = ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos())
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
                it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
            handler.postDelayed(this, 100)
        }
    }

    init {
        shadowOf(device).setName(name)
        for (id in listOf(0xfff1, 0xfff4, 0xfff5)) {
            val readable = BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
            readable.value = ByteArray(0) // Robolectric hands on no read of a characteristic without a value
            service.addCharacteristic(readable)
        }
        for (id in listOf(0xfff3, 0xfffa, 0xfff6)) {
            service.addCharacteristic(BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
        shadowOf(device).setGattConnectionInterceptor { connect(it) }
    }

    fun comeIntoRange() {
        handler.removeCallbacks(advertising)
        handler.post(advertising)
    }

    fun leaveRange() {
        handler.removeCallbacks(advertising)
    }

    private fun advertisement(): ByteArray {
        val nameBytes = name.toByteArray()
        val uuids = if (advertisesForPairing) byteArrayOf(5, 0x03, 0xf0.toByte(), 0xff.toByte(), 0xf6.toByte(), 0xff.toByte()) else ByteArray(0)
        return uuids + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    /** Answers the connection a moment later, and sees each read and write before the phone does. */
    private fun connect(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        val phone = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = phone.onServicesDiscovered(gatt, status)

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                phone.onConnectionStateChange(gatt, status, newState)

            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                characteristic.value = read(characteristic.uuid)
                phone.onCharacteristicRead(gatt, characteristic, if (failsBatteryRead && characteristic.uuid == uuid(0xfff5)) BluetoothGatt.GATT_FAILURE else status)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                write(characteristic.uuid, characteristic.value)
                phone.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        handler.post { shadow.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    private fun read(characteristic: UUID): ByteArray = when (characteristic) {
        uuid(0xfff1) -> byteArrayOf(if (isNew) 1 else 0)
        uuid(0xfff4) -> ByteArray(16).also { Random().nextBytes(it); token = it }
        else -> if (batteryAsked) byteArrayOf((battery shr 8).toByte(), battery.toByte()) else byteArrayOf(0, 0)
    }

    private fun write(characteristic: UUID, frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        when (characteristic) {
            uuid(0xfff3) -> {
                val valid = key != null && token.size == 16 && payload.contentEquals(aes(token, key!!))
                token = ByteArray(0)
                when (frame[0].toInt()) {
                    0x01 -> isOpen = valid
                    0x02 -> batteryAsked = valid
                }
            }
            uuid(0xfffa) -> if (isNew) when (frame[0].toInt()) {
                0x03 -> deviceId = String(payload)
                0x04 -> key = payload
            }
            uuid(0xfff6) -> if (isNew && frame[0].toInt() == 0x05 && deviceId != null && key != null) {
                isNew = false
                advertisesForPairing = false
            }
        }
    }

    private companion object {
        fun uuid(id: Int): UUID = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id))

        fun keyBytes(deviceKey: String) = deviceKey.toByteArray().copyOf(16)

        fun aes(block: ByteArray, key: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            return cipher.doFinal(block)
        }
    }
}
