/*
 * Runs the pairing sequence on one lock after the GATT connection is made. It discovers services,
 * reads the NEWDEVICE characteristic to learn whether the lock is new, and only if that value
 * parses to 1 does it issue three writes in a fixed order: device ID, then key, then the add
 * command. Each successful write's callback issues the next write. runningState records which
 * write is in flight, so onCharacteristicWrite knows what to send next. A non-success status
 * closes the connection and reports addError, a null gatt, characteristic or service throws, and
 * the last write reports addSuccess and closes.
 */
package com.evvoro.slocksdk.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile

import com.evvoro.slocksdk.until.AesEncryption
import com.evvoro.slocksdk.until.ConversionCharacter
import com.evvoro.slocksdk.until.LogUtil

import java.util.UUID

/**
 * 添加设备-BLE配对
 */
class AddDeviceBleGattCallback(
    private val deviceId: String,
    private val deviceKey: String,
    private val addDeviceToolCallback: AddDeviceToolCallback
) : BluetoothGattCallback() {

    /**
     * 运行状态
     */
    enum class RunningState {
        /**
         * 设置设备号
         */
        SET_DEVICE_ID,

        /**
         * 设置设备EncryptionKey
         */
        SET_DEVICE_KEY,

        /**
         * 添加设备
         */
        ADD_DEVICE
    }

    /**
     * 当前运行的状态
     */
    private var runningState: RunningState = RunningState.SET_DEVICE_ID


    /**
     * Only STATE_CONNECTED with GATT_SUCCESS moves on; every other pair goes to the else branch,
     * for example a disconnect (newState STATE_DISCONNECTED, status 0), which closes and reports
     * addError with the numeric status appended.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        if (gatt == null) {
            // gatt 为 null 一般是发生了异常,应该不会存在
            throw Exception("设备连接状态更新异常，gatt=null")
        } else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // 连接成功, 开始搜索服务
            LogUtil.debug(msg = "设备连接成功 ${gatt.device.name}, start discoverServices")
            // Nothing else runs until the stack calls onServicesDiscovered with the result.
            gatt.discoverServices()
        } else {
            // 连接状态不正确
            LogUtil.debug(msg = "onConnectionStateChange error, device=$deviceId, status=$status, newState=$newState")
            // The connection is released before the caller is told, so a caller that retries from
            // addError starts with this client already closed.
            bleClose(gatt)
            addDeviceToolCallback.addError(deviceId, "连接状态不对：" + status)
        }
    }

    /**
     * Second step of the chain: the read issued here is answered in onCharacteristicRead, which
     * starts the writes.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        if (gatt == null) {
            // gatt 为 null 一般是发生了异常,应该不会存在
            throw Exception("发现服务状态异常，gatt=null")
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            // 发现服务存在错误
            LogUtil.debug(msg = "onServiceDiscovered error, device=$deviceId, status=$status")
            bleClose(gatt)
            // This failure path reports an empty message, unlike the other error paths.
            addDeviceToolCallback.addError(deviceId, "")
        } else {
            // 开始设置设备ID，从读取Gatt Characteristic开始（0xfff1）
            LogUtil.debug(msg = "发现设备服务")
            val service = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
            if (service == null) {
                throw Exception("onServicesDiscovered 获取开锁服务失败，service=null")
            }
            val characteristic =
                service.getCharacteristic(UUID.fromString(ConfigUtil.NEWDEVICE))
            // The answer arrives in onCharacteristicRead, which branches on the characteristic
            // UUID.
            gatt.readCharacteristic(characteristic)
        }
    }

    /**
     * Only a read of NEWDEVICE is acted on; a successful read of any other characteristic matches
     * no branch and issues nothing further.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        LogUtil.debug(msg = "onCharacteristicRead")
        super.onCharacteristicRead(gatt, characteristic, status)
        if (gatt == null) {
            // gatt 为 null 一般是发生了异常,应该不会存在
            throw Exception("onCharacteristicRead, gatt=null")
        } else if (characteristic == null) {
            // characteristic 为 null 一般是发生了异常,应该不会存在
            throw Exception("onCharacteristicRead characteristic=null")
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            // 读取特征值失败
            LogUtil.debug(msg = "onCharacteristicRead status!=SUCCESS, device=$deviceId, status=$status")
            bleClose(gatt)
            addDeviceToolCallback.addError(deviceId, "读取特征值失败")
        } else if (characteristic.uuid == UUID.fromString(ConfigUtil.NEWDEVICE)) {
            // UUID 是 0xfff1 , 说明是 READ_IS_NEW 流程
            val originalValue = ConversionCharacter.bytesToHexString(characteristic.value)
            // Integer.parseInt  第二个参数radix表示十六进制
            val isNewDevice = Integer.parseInt(originalValue, 16)
            LogUtil.debug(msg = "是否是新设备: , $isNewDevice 原始： ${characteristic.value}")
            // Only exactly 1 counts as new; any other value ends the sequence without writing
            // anything.
            if (isNewDevice == 1) {
                // 是新设备
                // 是新设备则设置设备号
                // 设置设备号【0xfffa】
                val service = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
                if (service == null) {
                    throw Exception("onCharacteristicRead 获取开锁服务失败，service=null")
                }
                val characteristic =
                    service.getCharacteristic(UUID.fromString(ConfigUtil.SET_DEVICE_ID))
                // First of the three writes; runningState is still SET_DEVICE_ID here, so its
                // completion is handled by the SET_DEVICE_ID branch of onCharacteristicWrite.
                characteristic.value = AesEncryption.getSetDeviceId(deviceId)
                gatt.writeCharacteristic(characteristic)
            } else {
                // 不是新设备
                addDeviceToolCallback.addError(deviceId, "不是新设备")
                // On this path the error is reported before the connection is closed, the reverse
                // of the other failure paths.
                bleClose(gatt)
            }
        }
    }

    /**
     * Each completed write lands here, and a successful one either triggers the next write or
     * finishes the sequence.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        LogUtil.debug(msg = "onCharacteristicWrite")
        super.onCharacteristicWrite(gatt, characteristic, status)
        if (gatt == null) {
            // gatt 为 null 一般是发生了异常,应该不会存在
            throw Exception("onCharacteristicWrite gatt=null")
        } else if (characteristic == null) {
            // characteristic 为 null 一般是发生了异常,应该不会存在
            throw Exception("onCharacteristicWrite characteristic=null")
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            // 写入失败
            LogUtil.debug(msg = "onCharacteristicWrite status!=SUCCESS, device=$deviceId, status=$status")
            bleClose(gatt)
            addDeviceToolCallback.addError(deviceId, "写入失败")
        } else {
            // The state is advanced just before each write is issued, so when the callback arrives
            // it names the write that just completed.
            when (runningState) {
                RunningState.SET_DEVICE_ID -> {
                    // 设置设备号 特征值 0xfffa 写入成功，开始设置EncryptionKey
                    runningState = RunningState.SET_DEVICE_KEY
                    val service = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
                    if (service == null) {
                        throw Exception("onCharacteristic 获取开锁服务失败，service=null")
                    }
                    val characteristic =
                        service.getCharacteristic(UUID.fromString(ConfigUtil.SET_DEVICE_ID))
                    characteristic.value = AesEncryption.getSetDeviceKey(deviceKey)
                    gatt.writeCharacteristic(characteristic)
                }

                RunningState.SET_DEVICE_KEY -> {
                    // 设置EncryptionKey 特征值 0xfffa 写入成功，开始添加设备
                    runningState = RunningState.ADD_DEVICE
                    val service = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
                    if (service == null) {
                        throw Exception("onCharacteristic 获取开锁服务失败，service=null")
                    }
                    val characteristic =
                        service.getCharacteristic(UUID.fromString(ConfigUtil.ADD))
                    // Third and last write; its success is the only path that reports addSuccess.
                    characteristic.value = AesEncryption.getAddDevice()
                    gatt.writeCharacteristic(characteristic)
                }

                RunningState.ADD_DEVICE -> {
                    // 添加设备 写入成功，重置状态
                    runningState = RunningState.SET_DEVICE_ID
                    addDeviceToolCallback.addSuccess()
                    bleClose(gatt)
                }
            }
        }
    }

    /**
     * Shared by every terminal path; disconnect() is followed by close() to release the client.
     */
    fun bleClose(gatt: BluetoothGatt?) {
        if (gatt == null) {
            throw Exception("onCharacteristicWrite gatt=null")
        }
        gatt.disconnect()
        gatt.close()
    }
}
