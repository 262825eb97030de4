/*
 * Drives a Bluetooth LE unlock. It scans for peripherals whose names pass
 * DeviceKey.isValidEvvoroDevice, matches them against keys held in a DataStore2, and opens a GATT
 * connection to the chosen lock through a BleGattCallback built on the same store. Each start
 * method resets the per-run state, starts the scanner and begins a polling chain on the main
 * looper. The scan callback fills scannedDevices, and the poll then times out, reports the devices
 * through foundDevices, or unlocks the single match. Key data must be loaded first, by registerApp
 * or by the temporary-key overload, and initMatchInfo supplies the phone identity that the binding
 * check compares. A connectivity receiver registered in the constructor pushes stored history
 * records whenever a network type other than -1 is reported.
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
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.evvoro.slocksdk.dal.DataStore2
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.network.NetWorkReceiver
import com.evvoro.slocksdk.network.NetworkChange
import com.evvoro.slocksdk.until.LogUtil

import java.text.ParseException
import java.util.Date

import org.json.JSONObject

/**
 * 蓝牙设备开锁工具类，网络恢复后会自动上传开门记录到服务器
 */
class UnlockTool2 constructor(
    private val context: Context,
    private val unlockToolCallback: UnlockToolCallback
) {
    // 蓝牙相关工具类对象
    private val bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * The LE scanner is read at its first use, after the Bluetooth check, since an adapter that is
     * off hands out none.
     */
    private val bleAdapter: BluetoothAdapter = bluetoothManager.adapter
    private val bleScanner: BluetoothLeScanner by lazy { bleAdapter.bluetoothLeScanner }

    // 数据存取类
    private var dataStore: DataStore2? = null

    // 扫描到的名字符合的蓝牙设备列表
    private var scannedDevices: ArrayList<BLEPeripheralModel> = arrayListOf()

    // 扫描次数（超时后停止扫描并返回错误）
    private var scanCount = 0

    // 蓝牙连接回调
    private var bleGattCallback: BleGattCallback? = null

    // 主循环线程Handler
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    // 连接出现133错误的次数
    private var bleConnectionError133 = 0

    // 开始开锁的时间(用来计算开锁所用时间)
    private var startUnlockTime = Date()

    // 指定需要开锁的设备deviceId，如果是空，则记录扫描到的所有设备，如果有值，则只记录指定id的设备
    private var deviceIdToUnlock = ""

    // 手机身份信息，用于校验钥匙的绑定信息
    private var phoneId = ""
    /**
     * Both identity values stay empty until initMatchInfo is called; unlockTheDevice passes them
     * to isBindInfoMatch, so a key whose binding check needs them fails with infoMatchErr until
     * they are set.
     */
    private var phoneImsi = ""


    /**
     * Any type other than -1 counts as connected and triggers pushHistoryRecord. Before
     * registerApp, scanDevice or the temporary-key start has created a dataStore, the safe call
     * makes this a no-op.
     */
    private val netWorkReceiver: NetWorkReceiver = NetWorkReceiver(context,object : NetworkChange{
        override fun change(type: Int) {
            if(type != -1){
                LogUtil.debug("网络变化","有网")
                dataStore?.pushHistoryRecord()
            }
        }

    })

    // 注册网络变化的广播接收者
    init {
        // Registration happens once per instance, at construction, so unRegisterReceive must be
        // called exactly once to pair with it. Android's unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(netWorkReceiver, intentFilter)
    }


    /**
     * 解绑注册的广播
     * **/
    fun unRegisterReceive(){
        context.unregisterReceiver(netWorkReceiver)
    }


    /**
     * 注册应用，传入所需的相关应用信息
     * @param apiRoot 服务器授权地址
     * @param appId 服务器授权ID
     * @param appSecret 服务器授权Secret
     * @param userId 用户ID
     */
    fun registerApp(apiRoot: String, appId: String, appSecret: String, userId: String) {
        // 初始化数据存储
        this.dataStore = DataStore2(context, apiRoot, appId, appSecret, userId)
        // The gatt callback is rebuilt whenever dataStore is replaced, so the two always share the
        // same store. Every path that assigns dataStore in this class follows that pattern.
        this.bleGattCallback = BleGattCallback(dataStore!!, unlockToolCallback)
        this.dataStore!!.initData()
    }

    /**
     * 注册应用，传入所需的相关应用信息，数据初始化完成后回调
     * @param apiRoot 服务器授权地址
     * @param appId 服务器授权ID
     * @param appSecret 服务器授权Secret
     * @param userId 用户ID
     * @param cb 初始化完成回调
     */
    fun registerApp(apiRoot: String, appId: String, appSecret: String, userId: String, cb: RequestCallback) {
        // 初始化数据存储
        this.dataStore = DataStore2(context, apiRoot, appId, appSecret, userId)
        this.bleGattCallback = BleGattCallback(dataStore!!, unlockToolCallback)
        // cb.onSuccess is only called from initData's completion lambda; this method gives the
        // caller no separate failure callback.
        this.dataStore!!.initData { cb.onSuccess() }
    }

    /**
     *  使用临时钥匙开门
     *  @param deviceId 设备id
     *  @param deviceKey 设备密钥
     */
    fun startUnlocking(deviceId: String = "", deviceKey: String = "") {
        // 判断手机蓝牙是否打开，未打开不进行后续操作
        if (!isBleOpen()) {
            Log.i("startUnlocking", "当前蓝牙没有开启")
            unlockToolCallback.bleIsNotReady()
            return
        }
        // Both values are required. With the defaults, the error is reported through
        // unlockDoneFailed with an empty device name, and no scan starts.
        if (deviceId == "" || deviceKey == "") {
            Log.i("startUnlocking", "参数错误")
            unlockToolCallback.unlockDoneFailed(deviceId, "", "参数错误")
            return
        }
        // 初始化数据存储并添加临时钥匙
        this.dataStore = DataStore2(context, "", "", "", "")
        this.bleGattCallback = BleGattCallback(dataStore!!, unlockToolCallback)
        this.dataStore!!.addTempDeviceKey(deviceId, deviceKey)
        // 初始化某些状态参数
        this.bleConnectionError133 = 0 // 133错误次数清零
        this.deviceIdToUnlock = deviceId // 仅开启指定设备
        this.startUnlockTime = Date() // 开始开锁的时间(用来计算开锁所用时间)
        this.scannedDevices = arrayListOf() // 清空可用设备
        this.scanCount = 0 // 扫描次数清零
        // The scan is stopped before it is restarted with the same callback object. Android
        // reports SCAN_FAILED_ALREADY_STARTED when a callback that is already scanning is started
        // again.
        this.bleScanner.stopScan(this.bleScannerCallback) // 先停止扫描（如果有扫描）
        // 判断是否有位置权限（是否可扫描设备），拿不到位置权限无法正常扫描设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                try {
                    LogUtil.debug(msg = "没有位置获取权限，尝试获取权限")
                    // The permission request is asynchronous and its result is not awaited.
                    // startScanning runs straight after it, so the first scan may run without the
                    // permission.
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf<String>(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.BLUETOOTH
                        ),
                        1
                    )
                } catch (e: Exception) {
                    // Requesting permissions needs an Activity. Any other Context makes the cast
                    // throw, and the exception is caught and logged here, so scanning still
                    // starts.
                    LogUtil.debug(msg = "获取权限异常：${e.printStackTrace()}")
                }
                startScanning()
            } else {
                LogUtil.debug(msg = "已经获得权限，开始扫描")
                startScanning()
            }
        } else {
            LogUtil.debug(msg = "Android6以下版本，无需获取权限，开始扫描")
            startScanning()
        }
    }

    /**
     * 开始开锁流程
     * @param deviceId 如果传空，则开启扫描到的第一把可打开的锁；若传入特定id，则仅扫描特定id的设备开锁
     */
    fun startUnlocking(deviceId: String = "") {
        // 判断手机蓝牙是否打开，未打开不进行后续操作
        if (!isBleOpen()) {
            Log.i("startUnlocking", "当前蓝牙没有开启")
            unlockToolCallback.bleIsNotReady()
            return
        }

        // 初始化某些状态参数
        this.bleConnectionError133 = 0 // 133错误次数清零
        this.deviceIdToUnlock = deviceId // 扫描完成设置特定设备的情况
        this.startUnlockTime = Date() // 开始开锁的时间(用来计算开锁所用时间)
        this.scannedDevices = arrayListOf() // 清空可用设备
        this.scanCount = 0 // 扫描次数清零

        // 先停止扫描（如果有扫描）
        this.bleScanner.stopScan(this.bleScannerCallback)

        // 判断是否有位置权限（是否可扫描设备），拿不到位置权限无法正常扫描设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                try {
                    LogUtil.debug(msg = "没有位置获取权限，尝试获取权限")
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
                    LogUtil.debug(msg = "获取权限异常：${e.printStackTrace()}")
                };
                startScanning()
            } else {
                LogUtil.debug(msg = "已经获得权限，开始扫描")
                startScanning()
            }
        } else {
            LogUtil.debug(msg = "Android6以下版本，无需获取权限，开始扫描")
            startScanning()
        }
    }


    /**
     *扫描设备以备app使用通过设备ID开门方式来使用
     *
     */
    fun scanDevice(){
        // 判断手机蓝牙是否打开，未打开不进行后续操作
        if (!isBleOpen()) {
            Log.i("startUnlocking","当前蓝牙没有开启");
            unlockToolCallback.bleIsNotReady()
            return
        }

        // The flag is set before the scan starts, so the first results already skip the key
        // lookup.
        scanDevice = true

        // 初始化数据存储
        this.dataStore = DataStore2(context, "", "", "", "")
        this.bleGattCallback = BleGattCallback(dataStore!!, unlockToolCallback)

        // 初始化某些状态参数
        this.bleConnectionError133 = 0 // 133错误次数清零
        this.deviceIdToUnlock = ""// 扫描设备不需要指定设备ID
        this.startUnlockTime = Date() // 开始开锁的时间(用来计算开锁所用时间)
        this.scannedDevices = arrayListOf() // 清空可用设备
        this.scanCount = 0 // 扫描次数清零

        // 先停止扫描（如果有扫描）
        this.bleScanner.stopScan(this.bleScannerCallback)
        // 判断是否有位置权限（是否可扫描设备），拿不到位置权限无法正常扫描设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission =
                ContextCompat.checkSelfPermission(
                    this.context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            if (permission != PackageManager.PERMISSION_GRANTED) {
                try {
                    LogUtil.debug(msg = "没有位置获取权限，尝试获取权限")
                    ActivityCompat.requestPermissions(
                        this.context as Activity,
                        arrayOf<String>(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.BLUETOOTH
                        ),
                        1
                    )
                } catch (e: Exception) {
                    LogUtil.debug(msg = "获取权限异常：${e.printStackTrace()}")
                };
                startScanning();
            } else {
                LogUtil.debug(msg = "已经获得权限，开始扫描");
                startScanning();
            }
        } else {
            LogUtil.debug(msg = "Android6以下版本，无需获取权限，开始扫描");
            startScanning();
        }
    }


    /**
     * 正式开始扫描蓝牙设备
     */
    private fun startScanning() {
        LogUtil.debug(msg = "开始扫描设备")

        // 开启扫描
        bleScanner.startScan(this.bleScannerCallback)

        // 开启扫描结果轮询
        // A poll still pending from an earlier start is dropped first, so only one chain runs.
        this.mainLooperHandler.removeCallbacksAndMessages(null)
        // The first poll runs one SCAN_DURATION after the scan starts, and each later poll is
        // scheduled by scanInterval itself.
        this.mainLooperHandler.postDelayed({ scanInterval() }, ConfigUtil.SCAN_DURATION.toLong())
    }

    /**
     * 初始化手机身份信息
     * @param phoneId 手机唯一标识
     * @param phoneImsi 手机Imsi
     */
     fun initMatchInfo(phoneId: String, phoneImsi: String) {
        this.phoneId = phoneId
        this.phoneImsi = phoneImsi
    }

    /**
     * 扫描监听处理
     * scanDevice 是否为仅扫描设备模式; it ends when the scan reports foundDevices or times out.
     */
    private var scanDevice = false
    /**
     * Results are filtered in order: null result, null name, invalid name, key lookup or the
     * synthetic key, use permission, duplicate, target deviceId. A device only reaches
     * scannedDevices if it passes every filter.
     */
    private val bleScannerCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            LogUtil.debug(msg = "onScanResult, 找到设备 address=" + result?.device?.address + " name:" + result?.device?.name)

            // 为null的话，返回扫描失败
            if (result == null) {
                LogUtil.debug("onScanResult", "result=null")
                return
            }

            val deviceName: String? = result.device.name
            if (deviceName == null) {
                LogUtil.debug(msg = "扫描到的设备名字为null")
                return
            }

            // 只筛选名字符合规范的设备
            if (!DeviceKey.isValidEvvoroDevice(deviceName)) {
                println("设备名字不符合规范: " + result.device)
                return
            }

            // 设备必须在用户的绑定钥匙列表中能找到
            val matchedKey: DeviceKey
            //如果是扫描设备，直接按设备名字设置一个默认钥匙
            if (!scanDevice) {
                // The advertised name serves as the device id when looking up the user's keys, so
                // a lock whose name is not a key's deviceId is ignored.
                matchedKey = dataStore!!.findByDeviceId(deviceName) ?: run {
                    println("用户设备列表中无法找到该设备, $deviceName")
                    return
                }

                // 设备需要有使用权限
                if (!matchedKey.isEkeyHasUsePermission()) {
                    println("用户有该钥匙，但是没有使用权限, $deviceName")
                    return
                }
            } else {
                // In scan-only mode a bare DeviceKey is built whose id and name are both the
                // advertised name, with no permission check.
                matchedKey = DeviceKey()
                matchedKey.deviceId = deviceName
                matchedKey.deviceName = deviceName
            }


            // 已经添加过了
            if (scannedDevices.find { it.deviceKey.deviceId == deviceName } != null) {
                println("设备已经添加到扫描队列中, $deviceName")
                return
            }

            // 有指定id开锁的情况，仅添加指定设备
            deviceIdToUnlock.let {
                // With a target id, other valid devices are dropped silently. If the target never
                // appears, the poll runs out and reports unlockTimeout.
                if (it != "") {
                    if (it == deviceName) {
                        scannedDevices.add(
                            BLEPeripheralModel(
                                result.device,
                                result.rssi,
                                matchedKey
                            )
                        )
                    }
                } else {
                    // 普通场景下，记录扫描到的设备
                    scannedDevices.add(BLEPeripheralModel(result.device, result.rssi, matchedKey))
                }
            }
        }

        // Batch results are only logged and never added to scannedDevices.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
            LogUtil.debug("onBatchScanResults", "results=" + results?.size)
        }

        // A scan failure is only logged. The polling chain keeps running, so the run ends with
        // unlockTimeout unless devices were already found.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            LogUtil.debug("onScanFailed", "errorCode=$errorCode")
        }
    }

    /**
     * 每120毫秒一次，查看发现的设备个数，如果有设备，则进行下一步，
     * 如果没有，则继续计时，至40次后关闭扫描返回超时错误
     */
    private fun scanInterval() {
        // The count is checked before it is incremented. For example, with a maximum of 2, the
        // first poll raises the count from 0 to 1 and the second from 1 to 2. The third poll finds
        // 2 not below 2 and times out, so three SCAN_DURATION periods pass in total.
        if (this.scannedDevices.isEmpty()) {
            if (this.scanCount < ConfigUtil.MAX_SCAN_COUNT) {
                this.scanCount++
                this.mainLooperHandler.postDelayed({ scanInterval() }, ConfigUtil.SCAN_DURATION.toLong())
                LogUtil.debug("scanInterval", "scan count: $scanCount")
            } else {
                // 超过次数返回超时
                scanDevice = false
                // The timeout is reported before the scan is stopped, and the scanDevice flag is
                // cleared so that the next start runs in its own mode.
                unlockToolCallback.unlockTimeout()
                // 终止扫描
                bleScanner.stopScan(bleScannerCallback)
                Log.i("scanInterval", "scan timeout")
            }
        } else {
            // Once at least one device is present, polling stops with no further postDelayed call.
            // scannedDevices is kept afterwards, so unlockTheDevice can still find the listed
            // devices.
            LogUtil.debug("scanInterval", "找到" + this.scannedDevices.size + "个设备，停止扫描")
            // 停止扫描
            bleScanner.stopScan(bleScannerCallback)

            // 筛选要开锁的设备
            if (this.scannedDevices.size > 1) {
                // 找到多个可用设备
                LogUtil.debug("scanInterval", "找到" + this.scannedDevices.size + "个设备，弹出提示给用户选择设备开启")
                // Each entry carries only deviceId and deviceName. The caller picks one and passes
                // its deviceId to unlockTheDevice, which looks it up in the retained
                // scannedDevices.
                var dataArr = mutableListOf<JSONObject>()
                this.scannedDevices.forEach {
                    val json = JSONObject()
                    json.put("deviceId", it.deviceKey.deviceId)
                    json.put("deviceName", it.deviceKey.deviceName)
                    dataArr.add(json)
                }
                unlockToolCallback.foundDevices(dataArr)


                scanDevice = false
            } else {

                // With exactly one device, scan-only mode reports a one-element list. The normal
                // mode unlocks that device at once by its deviceId.
                if (scanDevice) {
                    scanDevice = false

                    var dataArr = mutableListOf<JSONObject>()
                    this.scannedDevices.forEach {
                        val json = JSONObject()
                        json.put("deviceId", it.deviceKey.deviceId)
                        json.put("deviceName", it.deviceKey.deviceName)
                        dataArr.add(json)
                    }
                    unlockToolCallback.foundDevices(dataArr)
                }else{
                    // 找到一个可用设备
                    this.unlockTheDevice(this.scannedDevices[0].deviceKey.deviceId)
                }
            }
        }
    }


    /**
     * 触发指定设备的开锁流程
     *
     * @param deviceId 需要开锁的设备id
     */
    @Throws(ParseException::class)
    fun unlockTheDevice(deviceId: String) {
        // 取指定deviceId的设备
        val model = this.scannedDevices.find { it.deviceKey.deviceId == deviceId } ?: return
        // 取model中的钥匙
        val openKey: DeviceKey = model.deviceKey
        
        // 检查钥匙是否还没到生效时间
        if (openKey.isEKeyBeforeEffectTime()) {
            // A deviceId that is not in scannedDevices returns above without any callback. The key
            // checks run in a fixed order, and the first one that fails reports its own callback
            // and stops the method: not yet effective, unavailable, binding mismatch, expired.
            unlockToolCallback.ekeyIsBeforeEffectTime(openKey.deviceId,openKey.deviceName)
            return
        }

        //检查钥匙是否可用
        if(!openKey.available){
            unlockToolCallback.ekeyIsUnavailable(openKey.deviceId,openKey.deviceName)
            return
        }

        // 检查信息是否符合
        if (!openKey.isBindInfoMatch(phoneId, phoneImsi)) {
            unlockToolCallback.infoMatchErr(openKey.deviceId,openKey.deviceName)
            return
        }

        // 检查钥匙是否已过期
        if (openKey.isEKeyAfterEffectTime()) {
            unlockToolCallback.ekeyIsAfterEffectTime(openKey.deviceId,openKey.deviceName)
            return
        }

        // 连接设备
        LogUtil.debug("unlockTheDevice", "开始连接设备" + openKey.deviceName)
        // autoConnect is false, so the connection is attempted directly. All further progress,
        // including the unlock result, is reported by the shared bleGattCallback, which must have
        // been created by one of the setup paths.
        model.blePeripheral.connectGatt(this.context, false, this.bleGattCallback!!)
    }


    /**
     * 检查蓝牙是否开启
     * @return Boolean
     */
    fun isBleOpen(): Boolean {
        // Reads the adapter's current state on each call, so a user toggling Bluetooth is seen at
        // the next start.
        return bleAdapter.isEnabled
    }

    /**
     * 清除数据，针对有些场景需要重新获取数据
     *
     */
     fun clearData(){
        // Does nothing before a dataStore exists. After the temporary-key or scan-only path, it
        // clears that path's store rather than the one made by registerApp.
        dataStore?.clearUserKeys()
    }
}
