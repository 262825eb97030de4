/*
 * Starts adding a lock. It checks that Bluetooth is on and that the ID and key are non-empty,
 * builds a new AddDeviceBleGattCallback holding them, and starts a BLE scan, requesting location
 * permission first if needed. The scan callback filters results by name and by advertised service
 * UUID count. The first match cancels the timeout, connects with that GATT callback, which
 * performs the pairing, and stops the scan. A main-looper handler posts a 15-second timeout that
 * reports addDeviceTimeOut and stops scanning if no match cancels it first.
 */
package com.evvoro.slocksdk.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.until.LogUtil

/**
 * The permission path casts context to Activity; if that cast fails, the exception is caught and
 * scanning still starts.
 */
class AddDeviceTool(private val context: Context, private val addDeviceCallback: AddDeviceToolCallback) {
    private val bluetoothManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bleAdapter: BluetoothAdapter = bluetoothManager.adapter
    // Read at first use, after the Bluetooth check: an adapter that is off hands out no scanner.
    private val bleScanner: BluetoothLeScanner by lazy { bleAdapter.bluetoothLeScanner }
    /**
     * Replaced on each addDevice call; the scan callback dereferences it with !!, so a scan must
     * only be started after it is set.
     */
    private var bleGattCallback: AddDeviceBleGattCallback? = null

    private var scanCount = 0
    private var scannedDevices = ArrayList<BLEPeripheralModel>()
    /**
     * removeCallbacksAndMessages(null) on this handler clears every pending post, which here is
     * only the scan timeout.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    private val bleScannerCallback = object : ScanCallback() {
        // A result connects only if it is non-null, has a device name, passes
        // DeviceKey.isValidEvvoroDevice and advertises exactly two service UUIDs.
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)

            LogUtil.debug(msg = "onScanResult, 找到设备 address=${result?.device?.address} name:${result?.device?.name} uuid: ${result?.scanRecord?.serviceUuids?.size}")
            if (result == null) {
                LogUtil.debug("onScanResult", "result=null")
                return
            }
            val rawDeviceName = result.device?.name

            // This is null when the result has no scan record or no UUID list, and null never
            // equals 2.
            val serviceUUIDSize = result.scanRecord?.serviceUuids?.size

            if (rawDeviceName == null) {
                LogUtil.debug(msg = "扫描到的设备名字为null")
                return
            }

            if (!DeviceKey.isValidEvvoroDevice(rawDeviceName)) {
                println("设备名字不符合规范: " + result.device)
                return
            }

            // An advertisement with 1 or 3 service UUIDs is ignored, and the scan keeps running
            // until a match or the timeout.
            if (serviceUUIDSize == 2) {
                // Cancels the pending 15 s timeout so that addDeviceTimeOut is not reported after
                // a match.
                mainLooperHandler.removeCallbacksAndMessages(null)
                LogUtil.debug("unlockTheDevice", "开始连接设备$rawDeviceName")
                // autoConnect is false, so this is a direct connection attempt; progress and
                // errors are reported through bleGattCallback, not through this class.
                result.device.connectGatt(context, false, bleGattCallback!!)
                stopScanning()
            }
        }


        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
            LogUtil.debug("onBatchScanResults", "results=" + results?.size)
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            LogUtil.debug("onScanFailed", "errorCode=$errorCode")
        }
    }

    /**
     * Checks run in order, so with Bluetooth off an empty ID or key gets bleIsNotReady rather than
     * addError.
     */
    fun addDevice(deviceId: String, deviceKey: String) {
        if (!isBleOpen()) {
            // 蓝牙未开启
            Log.i("addDevice", "当前蓝牙没有开启")
            addDeviceCallback.bleIsNotReady()
            return
        }
        if (deviceId.isEmpty() || deviceKey.isEmpty()) {
            // deviceId 和 deviceKey 不能为空
            Log.i("addDevice", "设备ID 和 KEY 不能为空")
            addDeviceCallback.addError(deviceId, "设备ID 和 KEY 不能为空")
            return
        }

        this.bleGattCallback = AddDeviceBleGattCallback(deviceId, deviceKey, addDeviceCallback)

        this.scannedDevices = ArrayList<BLEPeripheralModel>()
        this.scanCount = 0

        // stopScan
        bleScanner.stopScan(bleScannerCallback)


        // Below API 23 there are no runtime permissions, so the scan can start at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android6以下版本，无需获取权限，开始扫描
            LogUtil.debug(msg = "Android6以下版本，无需获取权限，开始扫描")
            this.startScanning()
        } else if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // 已经取得权限，开始扫描
            LogUtil.debug(msg = "已经获得权限，开始扫描")
            this.startScanning()
        } else {
            try {
                LogUtil.debug(msg = "没有位置获取权限，尝试获取权限")
                // Request code 1; the user's answer goes to the Activity's
                // onRequestPermissionsResult and is not seen here.
                ActivityCompat.requestPermissions(
                    context as Activity,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH
                    ),
                    1
                )
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.debug(msg = "获取权限异常：$e")
            }
            // The scan starts without waiting for the user's answer to the permission request.
            this.startScanning()
        }
    }

    /**
     * 扫描配对的设备
     *
     */
    private fun startScanning() {
        LogUtil.debug(msg = "开始扫描设备")
        bleScanner.startScan(bleScannerCallback)
        // Times out after 15 000 ms, then reports addDeviceTimeOut and stops the scan. A timeout
        // still pending from an earlier call is dropped first.
        mainLooperHandler.removeCallbacksAndMessages(null)
        // 1000 * 15 = 15000 ms.
        mainLooperHandler.postDelayed({ scanInterval() }, 1000 * 15)
    }

    /**
     * 到达间隔时间
     */
    private fun scanInterval() {
        // The timeout is reported first and the scan is stopped after it.
        addDeviceCallback.addDeviceTimeOut()
        stopScanning()
    }

    /**
     * 结束扫描设备
     */
    private fun stopScanning() {
        LogUtil.debug(msg = "结束扫描设备")
        bleScanner.stopScan(bleScannerCallback)
    }

    /**
     * 判断蓝牙是否已开启
     * @return 蓝牙已开启，返回true；蓝牙未开启，返回false
     */
    fun isBleOpen(): Boolean {
        // addDevice checks this before touching the scanner.
        return bleAdapter.isEnabled
    }

}
