/*
 * Runs one Bluetooth LE unlock session as a chain of callbacks: a successful connection starts
 * service discovery, then a read of the token characteristic. The token is encrypted with the
 * device key and written back as a command. On a successful write the unlock is reported and
 * recorded. For type "0601" devices, a second token read and write follows in READ_BATTERY state,
 * and then the battery characteristic is read, stored and checked against the low threshold. Each
 * non-success status closes the gatt and reports unlockDoneFailed with the status as text, and a
 * null gatt or an unknown device throws instead.
 */
package com.evvoro.slocksdk.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile

import com.evvoro.slocksdk.dal.DataStore2
import com.evvoro.slocksdk.until.AesEncryption
import com.evvoro.slocksdk.until.ConversionCharacter
import com.evvoro.slocksdk.until.LogUtil

import java.util.UUID

/**
 * One instance carries runningState across callbacks, so it should serve one connection at a time.
 */
internal class BleGattCallback(
    private val dataStore: DataStore2,
    private val unlockToolCallback: UnlockToolCallback
) : BluetoothGattCallback() {
    enum class RunningState {
        NORMAL,  // 正常执行开锁命令
        READ_BATTERY // 读取电量
    }

    /**
     * Shared by the read and write callbacks to pick which command goes to fff3 and what follows a
     * write. Closing the connection, after the fff5 read or on a failure, sets it back to NORMAL.
     */
    private var runningState = RunningState.NORMAL

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        if (gatt == null) {
            throw Exception("设备连接状态更新异常，gatt=null")
        }
        // The lookup uses the gatt device's name as the id and runs before the status check, so
        // even a disconnect event throws if that name is not in the store.
        val device = dataStore.findByDeviceId(gatt.device.name) ?: throw Exception("正在连接的设备无法在用户设备列表中找到")
        // 正常连接上设备，查找开锁服务
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "设备连接成功 ${gatt.device.name}, start discoverServices")
            gatt.discoverServices() //此方法会触发onServicesDiscovered
        } else {
            // 连接异常处理返回
            LogUtil.debug(msg = "onConnectionStateChange error, device=${device.deviceName}, status=$status, newState=$newState")
            // Closing first also resets runningState, so a failure in the middle of a battery
            // check leaves the next session in NORMAL.
            bleClose(gatt)
            // The raw status becomes the failure reason, so status 133 is reported as "133".
            unlockToolCallback.unlockDoneFailed(device.deviceId, device.deviceName, status.toString())
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        if (gatt == null) {
            throw Exception("发现服务状态异常，gatt=null")
        }
        val device = dataStore.findByDeviceId(gatt.device.name) ?: throw Exception("正在连接的设备无法在用户设备列表中找到")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "onServiceDiscovered error, device=${device.deviceName}, status=$status")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(
                device.deviceId,
                device.deviceName,
                status.toString()
            )
            return
        }
        LogUtil.debug(msg = "发现设备服务")
        // 获取开锁服务
        val service = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
            ?: throw Exception("onServicesDiscovered 获取开锁服务失败，service=null")
        // The read result arrives in onCharacteristicRead, which sends the unlock command.
        val characteristic = service.getCharacteristic(UUID.fromString(ConfigUtil.READ_TOKEN_UUID))
        gatt.readCharacteristic(characteristic)
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        LogUtil.debug(msg = "onCharacteristicRead")
        super.onCharacteristicRead(gatt, characteristic, status)
        if (gatt == null) {
            throw Exception("onCharacteristicRead, gatt=null")
        }
        if (characteristic == null) {
            throw Exception("onCharacteristicRead characteristic=null")
        }
        val device = dataStore.findByDeviceId(gatt.device.name) ?: throw Exception("onCharacteristicRead正在连接的设备无法在用户设备列表中找到")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "onCharacteristicRead status!=SUCCESS, device=${device.deviceName}, status=$status")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(
                device.deviceId,
                device.deviceName,
                status.toString()
            )
            return
        }
        // For "0601" devices the token branch runs twice, once per state, and a fresh token is
        // read before each command.
        if (characteristic.uuid == UUID.fromString(ConfigUtil.READ_TOKEN_UUID)) {
            LogUtil.debug(msg = "读取token，加密数据写开锁命令")
            // The command is built from the encrypted form of the token value just read, never
            // from a stored one.
            val encryptedToken = AesEncryption.encrypt(characteristic.value, device.deviceKey)
            val service = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
                ?: throw Exception("onCharacteristicRead 获取开锁服务失败，service=null")
            val commandCharacteristic = service.getCharacteristic(UUID.fromString(ConfigUtil.WRITE_UNLOCK_UUID))
            // 正常开锁和查询电量写同一个特征值，依赖runningState判断命令
            when (runningState) {
                RunningState.NORMAL -> {
                    //正常开锁
                    commandCharacteristic.value = AesEncryption.getOpenLockData(encryptedToken)
                }

                RunningState.READ_BATTERY -> {
                    commandCharacteristic.value = AesEncryption.getToSetData(encryptedToken)
                }
            }
            // The outcome arrives in onCharacteristicWrite, where runningState decides what
            // follows.
            gatt.writeCharacteristic(commandCharacteristic)
        } else if (characteristic.uuid == UUID.fromString(ConfigUtil.READ_BATT_UUID)) {
            // The hex text is parsed as one base-16 number, so a string "5A" gives a level of 90.
            val batteryHex = ConversionCharacter.bytesToHexString(characteristic.value)
            val batteryLevel = Integer.parseInt(batteryHex, 16)
            LogUtil.debug(msg = "读取电量, $batteryLevel")
            // This read ends the session, so the gatt is closed before the level is stored.
            bleClose(gatt)
            dataStore.pushBatteryLevel(device.deviceId, batteryLevel)
            // The comparison is strict, so a level equal to BATTERY_LOW_VALUE raises no alert.
            if (batteryLevel < ConfigUtil.BATTERY_LOW_VALUE) {
                unlockToolCallback.batteryLowAlert(device.deviceId)
            }
        }
    }

    // 写状态回调
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        LogUtil.debug(msg = "onCharacteristicWrite")
        super.onCharacteristicWrite(gatt, characteristic, status)
        if (gatt == null) {
            throw Exception("onCharacteristicWrite gatt=null")
        }
        if (characteristic == null) {
            throw Exception("onCharacteristicWrite characteristic=null")
        }
        val device = dataStore.findByDeviceId(gatt.device.name) ?: throw Exception("onCharacteristicWrite正在连接的设备无法在用户设备列表中找到")
        // In READ_BATTERY state a failed write still reports unlockDoneFailed, after
        // unlockDoneSucceeded has already fired for the same session.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "onCharacteristicWrite status!=SUCCESS, device=${device.deviceName}, status=$status")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(
                device.deviceId,
                device.deviceName,
                status.toString()
            )
            return
        }
        // 经过上面判断，命令已成功写入
        // 后续操作通过runningState变量控制
        when (runningState) {
            RunningState.NORMAL -> {
                // Success is reported as soon as the command write is acknowledged, before any
                // battery step.
                unlockToolCallback.unlockDoneSucceeded(device.deviceId, device.deviceName, 0.0)
                dataStore.pushRecord(device.deviceId, 1, 0.0)
                //查电提醒型设备继续读取电量
                LogUtil.debug(msg = "设备类型，${device.typeCode}")
                // With the literal on the left, a null typeCode compares false and takes the close
                // branch.
                if ("0601" == device.typeCode) {
                    LogUtil.debug(msg = "开锁读取电量")
                    // This has to be set before the read so that the token branch builds the
                    // battery command instead of a second unlock.
                    runningState = RunningState.READ_BATTERY
                    val service = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
                        ?: throw Exception("onCharacteristic 获取开锁服务失败，service=null")
                    val tokenCharacteristic = service.getCharacteristic(UUID.fromString(ConfigUtil.READ_TOKEN_UUID))
                    gatt.readCharacteristic(tokenCharacteristic)
                } else {
                    bleClose(gatt)
                }
            }

            // The battery command was accepted, so the level can now be read from its own
            // characteristic.
            RunningState.READ_BATTERY -> {
                val service = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
                    ?: throw Exception("onCharacteristic 获取开锁服务失败，service=null")
                val batteryCharacteristic = service.getCharacteristic(UUID.fromString(ConfigUtil.READ_BATT_UUID))
                gatt.readCharacteristic(batteryCharacteristic)
            }
        }
    }

    /**
     * Disconnects, then closes to release the client. A closed gatt cannot be reused, so the next
     * connection starts with an unlock again.
     */
    @Throws(Exception::class)
    fun bleClose(gatt: BluetoothGatt?) {
        if (gatt == null) {
            throw Exception("onCharacteristicWrite gatt=null")
        }
        gatt.disconnect()
        gatt.close()
        runningState = RunningState.NORMAL
    }
}
